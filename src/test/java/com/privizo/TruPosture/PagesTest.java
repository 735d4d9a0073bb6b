package com.privizo.TruPosture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    @Test
    public void eachTabShowsItsPageWhoseButtonsSendTheirCommands() {
        ShirtController controller = new ShirtController("TruPosture", "00:00:00:00:00:0A", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        MainActivity activity = AppRunner.Connect(controller, "0807060504030201");
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // Rows are pages in tab order, and labels has the same layout, so labels[page][i] is the
        // text of pages[page][i], including the trailing space in No Auto-Off.
        int[][] pages = {{R.id.btnTrainingMode, R.id.btnRelaxMode, R.id.btnSetReference, R.id.btnCalibrate},
                {R.id.btnSetVibrationMode, R.id.btnVibrationLevel, R.id.btnSleepMode}, {R.id.btnRecord, R.id.btnPlay, R.id.btnPause}};
        String[][] labels = {{"Training Intensity\nBeginner", "No Relax Time\n(100% Training)", "Set Reference", "Calibrate"},
                {"Vibe Feedback\nOn", "Vibration Level\n100%", "No Auto-Off "}, {"Record", "Play", "Stop"}};
        for (int page = 0; page < 3; page++) {
            tabs.getTabAt(page).select();
            assertEquals(page, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
            for (int i = 0; i < pages[page].length; i++) {
                Button button = (Button) activity.findViewById(pages[page][i]);
                assertTrue(button.isShown() && button.isEnabled());
                assertEquals(labels[page][i], button.getText().toString());
                button.performClick();
            }
        }
        // Ten clicks (four, three and three) must give ten two-byte commands. The controller keeps
        // them in arrival order, so the first, {4, 2}, comes from btnTrainingMode and the last,
        // {10, 0}, from btnPause.
        assertTrue(AppRunner.RunUntil(() -> controller.getCommands().size() == 10));
        byte[][] commands = {{4, 2}, {5, 1}, {1, 0}, {7, 0}, {2, 0}, {3, 0}, {6, 1}, {8, 0}, {9, 0}, {10, 0}};
        assertArrayEquals(commands, controller.getCommands().toArray());
    }
}
