/*
 * Drives one on-screen Button from a mode index and two flags. Subclasses choose the button id and
 * fill per-mode arrays of enabled icons, disabled icons and labels. Update indexes all three
 * arrays by mMode, so each mode in use needs an entry in each of them. Set locks the button while
 * a request is pending, and Release or Abort unlock it.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.Button;

public class ButtonMode {
	protected int[] buttonEnabled;
	protected int[] buttonDisabled;
	protected String[] buttonText;
	protected int buttonId;
	protected int mMode = 0;
	private boolean mIsWaiting = false;
	private boolean mIsEnabled = false;
	Activity mActivity;

	public ButtonMode(Activity context) {
		mActivity = context;
	}
	protected void Update()
	{
		Button btn = (Button)mActivity.findViewById(buttonId);
		if (btn != null) {
			btn.setClickable(mIsEnabled);
			btn.setEnabled(mIsEnabled);
			btn.setText(buttonText[mMode]);
			btn.setTextColor(mIsEnabled?0xFF00AECD:Color.GRAY);
			btn.setCompoundDrawablesWithIntrinsicBounds(0, mIsEnabled ? buttonEnabled[mMode]:buttonDisabled[mMode], 0, 0);
			btn.invalidate();
		}
	}
	
	public int GetMode() {
		return mMode;
	}
	
	/**
	 * Returns false without touching the button when a request is already pending, so callers can
	 * tell that a second Set was refused.
	 */
	public boolean Set() {
		boolean bSet = false;
		if (!mIsWaiting) {
			mIsWaiting = true;
			mIsEnabled = false;
			this.Update();
			bSet = true;
			Log.d("TruPosture", "Button Is Set");
		}
		return bSet;
	}
	
	public void Release(int mode)
	{
		// Modes above 4 only reset mMode to 0; the button stays locked and is not redrawn.
		if (mode > 4) mMode = 0;
		else
		{
			mIsWaiting = false;
			mIsEnabled = true;
			mMode = mode;
			this.Update();
			Log.d("TruPosture", "Button Is Released");
		}
	}
	
	public void Abort() {
		mIsWaiting = false;
		mIsEnabled = true;
		this.Update();
		Log.d("TruPosture", "Button Is Aborted");
	}
	
	public void Enable(boolean newState) {
		Log.d("TruPosture", "Button Is " + (newState?"Enabled":"Disabled"));
		mIsEnabled = newState;
		this.Update();
	}
}
