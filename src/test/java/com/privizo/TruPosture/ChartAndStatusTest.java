/*
 * Sends status and sensor notifications from a ShirtController to a connected MainActivity and
 * checks what the chart view and the screen show. It also checks the byte decoding in DataChar,
 * StatusChar and TruPostureView.SendAlarm. Packet encodes angles the way DataChar decodes them, so
 * the sensor test can state its input in degrees. Each test waits with RunUntil before asserting.
 */
package com.privizo.TruPosture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DataChar;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.StatusChar;
import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ChartAndStatusTest {
    /**
     * bytesToHex writes serial bytes 1..8 last byte first, which gives the "0807060504030201" that
     * the tests store.
     */
    ShirtController mController = new ShirtController("TruPosture", "00:00:00:00:00:0A", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    /** Five groups of a data angle then a reference angle, as raw big-endian values. */
    static byte[] Packet(int[] data, int[] reference) {
        byte[] packet = new byte[20];
        for (int i = 0; i < 5; i++) {
            // Reverses DataChar's scale of 36 degrees per 142 raw units around 512. For example,
            // 36° gives 142 + 512 = 654 (0x028E). Integer division truncates, so 9° gives 35 + 512
            // and decodes back to about 8.87°.
            int[] raw = {data[i] * 142 / 36 + 512, reference[i] * 142 / 36 + 512};
            for (int j = 0; j < 2; j++) {
                // The high byte is written first.
                packet[4 * i + 2 * j] = (byte) (raw[j] >> 8);
                packet[4 * i + 2 * j + 1] = (byte) raw[j];
            }
        }
        return packet;
    }

    static int Icon(MainActivity activity, int id) {
        // Gives the resource id the icon's drawable was created from, so icons are compared by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sensorPacketsRedrawTheCurvesFromTheBottomCentreAndTheirAngles() {
        MainActivity activity = AppRunner.Connect(mController, "0807060504030201");
        TruPostureView chart = activity.mContentView;
        // Alarm byte 0x82 is level 3, so the wait below also confirms that the status was
        // processed.
        mController.notifyStatus(AppRunner.Status(0x82, 0, 1, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0));
        assertTrue(AppRunner.RunUntil(() -> chart.mCurrentAlarm == 3));
        View screen = activity.getWindow().getDecorView();
        // Draws the whole window once before any sensor packet arrives; both point lists must
        // still be empty after that draw.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(chart.pointsData.isEmpty());
        // Sends five groups: data angles 0, 36, 18, -36 and 0, and a reference angle of 36 in
        // group 2 only.
        mController.notifySensor(Packet(new int[]{0, 36, 18, -36, 0}, new int[]{0, 0, 36, 0, 0}));
        // Waits on the packet the chart kept, so the draw below uses this packet.
        assertTrue(AppRunner.RunUntil(() -> Math.abs(chart.oldDataChar.GetDataAngle(1) - 36) < 1e-9));
        TreeMap<Float, String> left = new TreeMap<>(), right = new TreeMap<>();
        int width = chart.getWidth();
        // This Canvas records each label by its y instead of drawing it: labels left of centre are
        // data angles and labels on the right are reference angles. The TreeMap orders each side
        // from top to bottom.
        chart.draw(new Canvas(Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                (x < width / 2 ? left : right).put(y, text);
            }
        });
        // Read from top to bottom, the labels are the groups in reverse order, so group 0 is drawn
        // lowest.
        assertEquals(Arrays.asList("0", "-36", "18", "36", "0"), new ArrayList<>(left.values()));
        assertEquals(Arrays.asList("0", "0", "36", "0", "0"), new ArrayList<>(right.values()));
        // For example, a width of 483 gives grid 483 - 20 - 3 = 460 and segment 92. Each curve
        // then starts at (240, 470), and its second point is at (240, 378).
        int grid = width - 20 - width % 5, segment = grid / 5;
        // Each curve has six points for five groups. It starts at the bottom centre, and its
        // second point sits one segment straight above.
        for (List<TruPostureView.ADPoint> curve : Arrays.asList(chart.pointsData, chart.pointsRef)) {
            assertEquals(6, curve.size());
            assertEquals(grid / 2 + 10, curve.get(0).x, 0);
            assertEquals(grid + 10, curve.get(0).y, 0);
            assertEquals(curve.get(0).x, curve.get(1).x, 0);
            assertEquals(grid + 10 - segment, curve.get(1).y, 0);
        }
        // A positive angle bends the curve right. Data group 1 (36°) puts point 2 right of point
        // 1, and reference group 2 (36°) puts reference point 3 right of point 2.
        assertTrue(chart.pointsData.get(2).x > chart.pointsData.get(1).x && chart.pointsRef.get(3).x > chart.pointsRef.get(2).x);

        // Keeps this object to tell whether the reference curve is rebuilt.
        TruPostureView.ADPoint reference = chart.pointsRef.get(3);
        mController.notifySensor(Packet(new int[]{9, 9, 9, 9, 9}, new int[]{0, 0, 36, 0, 0}));
        // Waits for a value above 8, not 9, because 9° encodes to raw 547 and decodes to about
        // 8.87°.
        assertTrue(AppRunner.RunUntil(() -> chart.oldDataChar.GetDataAngle(0) > 8));
        // Unchanged reference angles leave the reference curve's point objects in place.
        assertSame(reference, chart.pointsRef.get(3));
        mController.notifySensor(Packet(new int[]{9, 9, 9, 9, 9}, new int[]{0, 0, 18, 0, 0}));
        // 18° encodes exactly (71 raw units), so a value below 19 shows that the new reference has
        // arrived.
        assertTrue(AppRunner.RunUntil(() -> chart.oldDataChar.GetRefAngle(2) < 19));
        assertNotSame(reference, chart.pointsRef.get(3));
    }

    @Test
    public void statusNotificationsUpdateTheScreen() {
        MainActivity activity = AppRunner.Connect(mController, "0807060504030201");
        ((android.support.design.widget.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Fields: alarm 0x82, state 0x60, feedback on, relax 2, training 3, level 1, auto-off 2,
        // not recording, both times 0, charging 1, sleep minutes 25 and state minutes 7.
        mController.notifyStatus(AppRunner.Status(0x82, 0x60, 1, 2, 3, 1, 2, 0, 0, 0, 1, 25, 7));
        assertTrue(AppRunner.RunUntil(() -> activity.mContentView.mCurrentAlarm == 3));
        String[] labels = {"Training Intensity\nAdvanced", "2 Min Relax Time\n(50% Training)", "Vibe Feedback\nOn", "Vibration Level\n40%", "Auto-Off in\n30 Minutes"};
        int[] buttons = {R.id.btnTrainingMode, R.id.btnRelaxMode, R.id.btnSetVibrationMode, R.id.btnVibrationLevel, R.id.btnSleepMode};
        for (int i = 0; i < 5; i++)
            assertEquals(labels[i], AppRunner.Text(activity, buttons[i]));
        assertEquals("25m", AppRunner.Text(activity, R.id.sleepMinutes));
        // With no recording, the stateMinutes view shows the training level name.
        assertEquals("Advanced", AppRunner.Text(activity, R.id.stateMinutes));
        assertEquals("Vibration is Off Due To Excessive Posture Angles", AppRunner.Text(activity, R.id.txtDisplayMessage));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtDisplayMessage).getVisibility());
        assertEquals(R.drawable.ic_battery_charging, Icon(activity, R.id.battery_icon));
        assertEquals(R.drawable.ic_vibrate, Icon(activity, R.id.vibration_icon));

        // Alarm 0x10 lacks the high bit, so the alarm level drops to 0. Recording 2 is playback at
        // 30 of 120 seconds, with charging 2.
        mController.notifyStatus(AppRunner.Status(0x10, 0, 0, 2, 3, 1, 0, 2, 120, 30, 2, 25, 7));
        assertTrue(AppRunner.RunUntil(() -> "Playback".equals(AppRunner.Text(activity, R.id.stateMinutes))));
        assertEquals(0, activity.mContentView.mCurrentAlarm);
        assertEquals("Vibe Feedback\nOff", AppRunner.Text(activity, R.id.btnSetVibrationMode));
        assertEquals("No Auto-Off ", AppRunner.Text(activity, R.id.btnSleepMode));
        assertEquals("Playback - 00:00:30 of 00:02:00", AppRunner.Text(activity, R.id.txtHistoryStatus));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        assertEquals(25, seekBar.getProgress());
        assertEquals(R.drawable.ic_play_circle_outline, Icon(activity, R.id.status_icon));
        assertEquals(R.drawable.ic_battery_charging_20, Icon(activity, R.id.battery_icon));
        assertEquals(R.drawable.ic_vibrate_off, Icon(activity, R.id.vibration_icon));

        // Recording 1 with a time of 3725 s shows as 01:02:05 (3600 + 120 + 5). Charging 0 shows
        // the plain battery icon.
        mController.notifyStatus(AppRunner.Status(0x10, 0, 0, 2, 3, 1, 0, 1, 3725, 30, 0, 25, 7));
        assertTrue(AppRunner.RunUntil(() -> "Recording   01:02:05".equals(AppRunner.Text(activity, R.id.txtHistoryStatus))));
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
        assertEquals("Recording", AppRunner.Text(activity, R.id.stateMinutes));
        assertEquals(R.drawable.ic_battery, Icon(activity, R.id.battery_icon));
    }

    @Test
    public void anglesAreBigEndianRawValuesCentredOn512AndAlarmCodesMapToLevels() {
        // The groups decode as follows: data 0x028E = 654 gives +36°, ref 0x0200 = 512 gives 0°,
        // data 0x0172 = 370 gives -36°, ref 0x01FF = 511 is one raw unit below centre, and data
        // 0x0300 = 768 is 256 units above it.
        DataChar data = new DataChar(new byte[]{2, (byte) 0x8E, 2, 0, 1, 0x72, 1, (byte) 0xFF, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(36.0, data.GetDataAngle(0), 1e-9);
        assertEquals(0.0, data.GetRefAngle(0), 1e-9);
        assertEquals(-36.0, data.GetDataAngle(1), 1e-9);
        assertEquals(-0.4 * 90 / 142, data.GetRefAngle(1), 1e-9);
        assertEquals(256 * 0.4 * 90 / 142, data.GetDataAngle(2), 1e-9);

        TruPostureView chart = new TruPostureView(RuntimeEnvironment.getApplication(), null);
        // Each pair is an alarm byte and its expected level. With the high bit set, low bits 0–4
        // give levels 1–5 even when bit 0x20 is also set. 0x85, 0xA5 and 0x9F, and bytes without
        // the high bit, give 0.
        int[][] codes = {{0x80, 1}, {0x84, 5}, {0xA0, 1}, {0xA2, 3}, {0xA4, 5}, {0x85, 0}, {0xA5, 0}, {0x9F, 0}, {0x7F, 0}, {0, 0}};
        for (int[] code : codes) {
            chart.SendAlarm((byte) code[0]);
            assertEquals(code[1], chart.mCurrentAlarm);
        }
    }

    @Test
    public void statusFieldsSitAtTheirOffsetsAndWarningsFollowTheirOrder() {
        // Bytes 8–11 hold 0x2710 = 10000 little-endian. Bytes 12–15 (FF FF 00 01) must read as
        // 0x0100FFFF, with no sign extension from the 0xFF bytes.
        StatusChar status = new StatusChar(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 0x10, 0x27, 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 1, 17, 18, 19});
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 17, 18, 19), Arrays.asList((int) status.getAlarmMode(), (int) status.getStateMode(), (int) status.getVibrationMode(),
                (int) status.getRelaxMode(), (int) status.getTrainingMode(), (int) status.getVibrationIntensity(), (int) status.getSleepMode(), (int) status.getRecordingMode(),
                (int) status.getChargingMode(), (int) status.getSleepMinutes(), (int) status.getStateMinutes()));
        assertEquals(10000, status.getRecordingTime());
        assertEquals(0x0100FFFF, status.getPlaybackPosition());

        MainActivity activity = AppRunner.Connect(mController, "0807060504030201");
        // State bytes 0x20, 0x60 and 0xE0 each show a warning; 0 clears the text and hides it.
        int[] modes = {0x20, 0x60, 0xE0, 0};
        String[] messages = {"Vibration is Off Due To Excessive Movement", "Vibration is Off Due To Excessive Posture Angles", "Vibration Feedback Is Off, Its Time To Relax", ""};
        for (int i = 0; i < modes.length; i++) {
            mController.notifyStatus(AppRunner.Status(0, modes[i], 1, 0, 1, 4, 0, 0, 0, 0, 0, 0, 0));
            String message = messages[i];
            assertTrue(message, AppRunner.RunUntil(() -> message.equals(AppRunner.Text(activity, R.id.txtDisplayMessage))));
            assertEquals(i < 3 ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.txtDisplayMessage).getVisibility());
        }
        // Sleep minutes of 0 show as Off.
        assertEquals("Off", AppRunner.Text(activity, R.id.sleepMinutes));
    }
}
