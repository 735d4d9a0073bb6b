package com.privizo.TruPosture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with one stand-in controller powered on, runs it for some
 * seconds, prints what the Notification line showed and the picker's rows, and saves a screenshot
 * to target/start.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    @Test
    public void start() throws Exception {
        new ShirtController("TruPosture", "00:11:22:33:44:55", new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}).powerOn();
        MainActivity activity = AppRunner.Start();
        ((TextView) activity.findViewById(R.id.Notification)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                System.out.println("Notification: " + s);
            }
        });
        AppRunner.Run(4000);

        View popup = null;
        PopupWindow picker = AppRunner.Popup();
        if (picker != null) {
            popup = picker.getContentView().getRootView();
            for (String row : MainActivity.mylist)
                System.out.println("Picker row: " + row);
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw() put
        // real pixels into it, where Robolectric's legacy mode would leave the picture blank.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (popup != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
            Rect place = new Rect();
            // Gravity.apply places a popup-sized rectangle within the screen using the popup
            // window's gravity and x, y offsets. The rectangle's left and top give the
            // translation.
            Gravity.apply(params.gravity, popup.getWidth(), popup.getHeight(), new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, place);
            canvas.translate(place.left, place.top);
            popup.draw(canvas);
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
