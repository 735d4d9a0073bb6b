/*
 * Relax-time button with modes 0 to 3. Each step adds one minute of relax time and lowers the
 * training share shown by 25 points, so mode 2 shows 2 minutes and 50%. All four modes use the
 * same icons.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class RelaxMode extends ButtonMode {

	public RelaxMode(Activity context) {
		super(context);
		buttonId = R.id.btnRelaxMode;
		buttonEnabled = new int[]{R.drawable.relax_button_enabled_1, R.drawable.relax_button_enabled_1, R.drawable.relax_button_enabled_1, R.drawable.relax_button_enabled_1};
		buttonDisabled = new int[]{R.drawable.relax_button_disabled_1, R.drawable.relax_button_disabled_1, R.drawable.relax_button_disabled_1, R.drawable.relax_button_disabled_1};
		buttonText = new String[] {"No Relax Time\n(100% Training)",  "1 Min Relax Time\n(75% Training)", "2 Min Relax Time\n(50% Training)", "3 Min Relax Time\n(25% Training)"};
		mMode = 0;
	}

}
