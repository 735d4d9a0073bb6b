/*
 * Calibrate button with a single mode 0, which has one label and one enabled and one disabled
 * icon; these are the same drawables the reference button uses.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class CalibrateMode extends ButtonMode {

	public CalibrateMode(Activity context) {
		super(context);
		buttonId = R.id.btnCalibrate;
		buttonEnabled = new int[]{R.drawable.reference_button};
		buttonDisabled = new int[]{R.drawable.reference_button_disabled};
		buttonText = new String[] {"Calibrate"};
		mMode = 0;
	}

}
