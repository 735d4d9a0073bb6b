/*
 * Auto-off button with modes 0 to 4, which is the range Release accepts. Mode 0 means no auto-off
 * and each later mode adds 15 minutes, so mode 4 shows 60 minutes. Every mode shares one icon
 * pair.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class SleepMode extends ButtonMode {

	public SleepMode(Activity context) {
		super(context);
		buttonId = R.id.btnSleepMode;
		buttonEnabled = new int[]{R.drawable.sleep_button_enabled, R.drawable.sleep_button_enabled, R.drawable.sleep_button_enabled, R.drawable.sleep_button_enabled,R.drawable.sleep_button_enabled};
		buttonDisabled = new int[]{R.drawable.sleep_button_disabled, R.drawable.sleep_button_disabled, R.drawable.sleep_button_disabled,R.drawable.sleep_button_disabled, R.drawable.sleep_button_disabled};
		buttonText = new String[] {"No Auto-Off ", "Auto-Off in\n15 Minutes", "Auto-Off in\n30 Minutes", "Auto-Off in\n45 Minutes", "Auto-Off in\n60 Minutes"};
		mMode = 0;
	}

}
