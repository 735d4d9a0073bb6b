/*
 * Taps buttons on a connected MainActivity and checks the two-byte commands that reach the
 * ShirtController. It also checks that each button stays disabled while its write is pending and
 * is released by the next update or by a failure. Other tests show that service calls made without
 * an activity still reach the controller, and that calls made before any connection report failure
 * statuses. Connect sets a known starting status, so the first value each tap cycle sends is
 * predictable.
 */
package com.privizo.TruPosture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.privizo.TruPosture.Buttons.SleepMode;
import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    ShirtController mController = new ShirtController("TruPosture", "00:00:00:00:00:0A", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
    MainActivity mActivity;

    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    /** Connected, with the controller on training 1, relax 0, feedback on, level 4, no auto-off. */
    void Connect() {
        mActivity = AppRunner.Connect(mController, "0807060504030201");
        // Status fields: training 1, relax 0, feedback 1, level 4 and auto-off 0. The 500 ms run
        // lets the screen apply them.
        mController.notifyStatus(AppRunner.Status(0, 0, 1, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0));
        AppRunner.Run(500);
    }

    Button Tap(int tab, int id) {
        ((TabLayout) mActivity.findViewById(R.id.tabs)).getTabAt(tab).select();
        Button button = (Button) mActivity.findViewById(id);
        button.performClick();
        return button;
    }

    byte[] LastCommand() {
        List<byte[]> commands = mController.getCommands();
        // Returns null when nothing was sent.
        return commands.isEmpty() ? null : commands.get(commands.size() - 1);
    }

    @Test
    public void modeButtonsCycleTheirValuesAndShowWhatTheStatusReports() {
        Connect();
        // Each row holds the tab, the button, the command code, the values that successive taps
        // send starting from Connect's status, and the label expected after each tap.
        Object[][] cycles = {
                {0, R.id.btnTrainingMode, 4, new int[]{2, 3, 1}, new String[]{"Training Intensity\nIntermediate", "Training Intensity\nAdvanced", "Training Intensity\nBeginner"}},
                {0, R.id.btnRelaxMode, 5, new int[]{1, 2, 3, 0}, new String[]{"1 Min Relax Time\n(75% Training)", "2 Min Relax Time\n(50% Training)", "3 Min Relax Time\n(25% Training)", "No Relax Time\n(100% Training)"}},
                {1, R.id.btnSetVibrationMode, 2, new int[]{0, 1}, new String[]{"Vibe Feedback\nOff", "Vibe Feedback\nOn"}},
                {1, R.id.btnVibrationLevel, 3, new int[]{0, 1, 2, 3, 4}, new String[]{"Vibration Level\n20%", "Vibration Level\n40%", "Vibration Level\n60%", "Vibration Level\n80%", "Vibration Level\n100%"}},
                {1, R.id.btnSleepMode, 6, new int[]{1, 2, 3, 4, 0}, new String[]{"Auto-Off in\n15 Minutes", "Auto-Off in\n30 Minutes", "Auto-Off in\n45 Minutes", "Auto-Off in\n60 Minutes", "No Auto-Off "}}};
        for (Object[] cycle : cycles) {
            int[] values = (int[]) cycle[3];
            for (int i = 0; i < values.length; i++) {
                Button button = Tap((int) cycle[0], (int) cycle[1]);
                // The button is disabled straight after the click. It is enabled again once the
                // update arrives, together with the label for the new value.
                assertFalse(button.isEnabled());
                String label = ((String[]) cycle[4])[i];
                assertTrue(label, AppRunner.RunUntil(() -> button.isEnabled() && label.equals(button.getText().toString())));
                // Every command is a code followed by a value; for example, the first training tap
                // sends {4, 2}.
                assertArrayEquals(new byte[]{(byte) (int) cycle[2], (byte) values[i]}, LastCommand());
            }
        }
    }

    @Test
    public void referenceAndCalibrateAreReleasedBySuccess() {
        Connect();
        for (int id : new int[]{R.id.btnSetReference, R.id.btnCalibrate}) {
            Button button = Tap(0, id);
            assertFalse(button.isEnabled());
            assertTrue(AppRunner.RunUntil(button::isEnabled));
        }
        // Two commands are sent, reference then calibrate, and the last one is {7, 0}.
        assertEquals(2, mController.getCommands().size());
        assertArrayEquals(new byte[]{7, 0}, LastCommand());
    }

    @Test
    public void recordPlayStopAndSeekDriveTheRecordTab() {
        Connect();
        Tap(2, R.id.btnRecord);
        assertTrue(AppRunner.RunUntil(() -> "Recording   00:00:00".equals(AppRunner.Text(mActivity, R.id.txtHistoryStatus))));
        Tap(2, R.id.btnPause);
        assertTrue(AppRunner.RunUntil(() -> "".equals(AppRunner.Text(mActivity, R.id.txtHistoryStatus)) && mActivity.findViewById(R.id.btnPlay).isEnabled()));
        byte[] status = mController.getStatus();
        // Sets the low byte of the recording time to 100 s, so playback shows 00:01:40.
        status[8] = 100;
        mController.notifyStatus(status);
        Tap(2, R.id.btnPlay);
        assertTrue(AppRunner.RunUntil(() -> "Playback - 00:00:00 of 00:01:40".equals(AppRunner.Text(mActivity, R.id.txtHistoryStatus))));
        SeekBar seekBar = (SeekBar) mActivity.findViewById(R.id.seekBar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        seekBar.setProgress(40);
        // Calls the listener directly with fromUser true, as a user drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 40, true);
        assertTrue(AppRunner.RunUntil(() -> "Playback - 00:00:40 of 00:01:40".equals(AppRunner.Text(mActivity, R.id.txtHistoryStatus))));
        AppRunner.Run(500);
        List<byte[]> commands = mController.getCommands();
        // The commands are record {8,0}, pause {10,0}, play {9,0} and seek {12,40}. The pushed
        // status is a notification, so it does not appear here.
        assertArrayEquals(new byte[][]{{8, 0}, {10, 0}, {9, 0}, {12, 40}}, commands.toArray());
    }

    @Test
    public void aFailedWriteAbortsAndASecondTapWhileWaitingSendsNothing() {
        Connect();
        mController.failWrites(true);
        Button training = Tap(0, R.id.btnTrainingMode);
        // The second click lands while the first, failing write is still pending.
        training.performClick();
        assertTrue(AppRunner.RunUntil(() -> "Setting has failed".equals(AppRunner.Text(mActivity, R.id.Notification))));
        assertTrue(training.isEnabled() && mActivity.findViewById(R.id.btnCalibrate).isEnabled());
        // The label stays at the status value: Beginner, from training 1.
        assertEquals("Training Intensity\nBeginner", training.getText().toString());
        mController.failWrites(false);
        training.performClick();
        training.performClick();
        assertTrue(AppRunner.RunUntil(() -> training.isEnabled()));
        // Only one command is counted in the end, so the second click of this pair sent nothing.
        assertEquals(1, mController.getCommands().size());
    }

    @Test
    public void serviceCallsWithoutAScreenGoThroughTheQueue() {
        mController.setBatteryLevel(57);
        AppRunner.Recorder recorder = AppRunner.Service(mController, "0807060504030201");
        recorder.mService.Rewind();
        recorder.mService.SetLEDMode((byte) 3);
        recorder.mService.GetBatteryLevel();
        assertTrue(AppRunner.RunUntil(() -> recorder.mBattery != null));
        assertEquals(57, recorder.mBattery.getBatteryLevel());
        // Rewind and SetLEDMode are recorded as {11,0} and {13,3}. GetBatteryLevel answers through
        // batteryLevelReceived and adds nothing to this list.
        assertArrayEquals(new byte[][]{{11, 0}, {13, 3}}, mController.getCommands().toArray());
    }

    @Test
    public void commandsBeforeAConnectionReportTheirFailure() {
        AppRunner.Recorder recorder = new AppRunner.Recorder(AppRunner.Bind());
        // No controller is connected; each call reports a status through statusReceived (0xFF and
        // 0xC9).
        recorder.mService.SetReference();
        recorder.mService.SetOTA();
        assertTrue(AppRunner.RunUntil(() -> recorder.mStatuses.containsAll(Arrays.asList(0xFF, 0xC9))));
    }

    @Test
    public void releaseTakesModesUpToFourAndOnlyReleaseOrAbortEndTheWait() {
        Connect();
        SleepMode sleep = new SleepMode(mActivity);
        // Set succeeds once, then refuses while its wait is open.
        assertTrue(sleep.Set());
        assertFalse(sleep.Set());
        // 5 is out of range: the mode becomes 0, but the wait stays open and the button stays
        // disabled.
        sleep.Release(5);
        assertEquals(0, sleep.GetMode());
        assertFalse(sleep.Set());
        assertFalse(mActivity.findViewById(R.id.btnSleepMode).isEnabled());
        // 4 is accepted, shown as 60 minutes, and ends the wait.
        sleep.Release(4);
        assertEquals("Auto-Off in\n60 Minutes", AppRunner.Text(mActivity, R.id.btnSleepMode));
        assertTrue(sleep.Set());
        // Abort ends the wait and re-enables the button but keeps mode 4.
        sleep.Abort();
        assertTrue(mActivity.findViewById(R.id.btnSleepMode).isEnabled());
        assertEquals(4, sleep.GetMode());
    }
}
