/*
 * Play button for btnPlay. It has two identical icon slots and a single "Play" label, which is
 * used at mode 0.
 */
package com.privizo.TruPosture.Buttons;

import android.app.Activity;

import com.privizo.TruPosture.R;

public class PlayMode extends ButtonMode {

	public PlayMode(Activity context) {
		super(context);
		buttonId = R.id.btnPlay;
		buttonEnabled = new int[]{R.drawable.play_button_enabled,R.drawable.play_button_enabled};
		buttonDisabled = new int[]{R.drawable.play_button_disabled,R.drawable.play_button_disabled};
		buttonText = new String[] {"Play"};
		mMode = 0;
	}

}
