/*
 * Vibration level button with six slots labelled 20% to 100% in 20-point steps; the last two slots
 * both read 100%. It starts at mode 4, showing 100%. Release(5) sets mode 0 without redrawing, so
 * slot 5 is never shown through Release.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class VibrationStrength extends ButtonMode {

	public VibrationStrength(Activity context) {
		super(context);
		buttonId = R.id.btnVibrationLevel;
		buttonEnabled = new int[]{R.drawable.vibration_button_enabled, R.drawable.vibration_button_enabled, R.drawable.vibration_button_enabled, R.drawable.vibration_button_enabled, R.drawable.vibration_button_enabled,R.drawable.vibration_button_enabled};
		buttonDisabled = new int[]{R.drawable.vibration_button_disabled, R.drawable.vibration_button_disabled, R.drawable.vibration_button_disabled, R.drawable.vibration_button_disabled, R.drawable.vibration_button_disabled,R.drawable.vibration_button_disabled};
		buttonText = new String[] {"Vibration Level\n20%", "Vibration Level\n40%",  "Vibration Level\n60%", "Vibration Level\n80%", "Vibration Level\n100%", "Vibration Level\n100%"};
		mMode = 4;
	}

}
