/*
 * Record button whose two modes share the same icons and the same "Record" label, so switching
 * between them changes nothing visible.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class RecordMode extends ButtonMode {

	public RecordMode(Activity context) {
		super(context);
		buttonId = R.id.btnRecord;
		buttonEnabled = new int[]{R.drawable.record_button_enabled,R.drawable.record_button_enabled};
		buttonDisabled = new int[]{R.drawable.record_button_disabled,R.drawable.record_button_disabled};
		buttonText = new String[] {"Record","Record"};
		mMode = 0;
	}
	protected void Update()
	{
		super.Update();
	}

}
