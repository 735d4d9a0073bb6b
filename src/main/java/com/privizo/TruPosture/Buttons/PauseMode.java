/*
 * Stop button for btnPause. It has two mode slots holding the same stop icons but only one "Stop"
 * label, so only mode 0 has text for Update to show.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class PauseMode extends ButtonMode {

	public PauseMode(Activity context) {
		super(context);
		buttonId = R.id.btnPause;
		buttonEnabled = new int[]{R.drawable.stop_button_enabled,R.drawable.stop_button_enabled};
		buttonDisabled = new int[]{R.drawable.stop_button_disabled,R.drawable.stop_button_disabled};
		buttonText = new String[] {"Stop"};
		mMode = 0;
	}

}
