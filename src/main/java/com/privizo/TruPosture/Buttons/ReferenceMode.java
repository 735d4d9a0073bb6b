/*
 * Set Reference button with one mode; its icons are the same drawables the calibrate button uses.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class ReferenceMode extends ButtonMode {

	public ReferenceMode(Activity context) {
		super(context);
		buttonId = R.id.btnSetReference;
		buttonEnabled = new int[]{R.drawable.reference_button};
		buttonDisabled = new int[]{R.drawable.reference_button_disabled};
		buttonText = new String[] {"Set Reference"};
		mMode = 0;
	}

}
