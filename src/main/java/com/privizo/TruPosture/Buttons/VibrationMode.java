/*
 * Vibration feedback toggle: mode 0 labels it off and mode 1 labels it on, with the same icons for
 * both. A new button starts at mode 1, showing feedback on.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class VibrationMode extends ButtonMode {

	public VibrationMode(Activity context) {
		super(context);
		buttonId = R.id.btnSetVibrationMode;
		buttonEnabled = new int[]{R.drawable.vibration_button_enabled, R.drawable.vibration_button_enabled};
		buttonDisabled = new int[]{R.drawable.vibration_button_disabled, R.drawable.vibration_button_disabled};
		buttonText = new String[] {"Vibe Feedback\nOff","Vibe Feedback\nOn"};
		mMode = 1;
	}

}
