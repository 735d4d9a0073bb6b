/*
 * Training intensity button with modes 1 to 3 (beginner, intermediate, advanced), each with its
 * own icons. Slot 0 holds no icon and no label, and the constructor starts at mode 1.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class TrainingMode extends ButtonMode {

	public TrainingMode(Activity context) {
		super(context);
		buttonId = R.id.btnTrainingMode;
		buttonEnabled = new int[]{0, R.drawable.training_button_enabled_1, R.drawable.training_button_enabled_2, R.drawable.training_button_enabled_3};
		buttonDisabled = new int[]{0, R.drawable.training_button_disabled_1, R.drawable.training_button_disabled_2, R.drawable.training_button_disabled_3};
		buttonText = new String[] {null, "Training Intensity\nBeginner",  "Training Intensity\nIntermediate", "Training Intensity\nAdvanced"};
		mMode = 1;
	}

}
