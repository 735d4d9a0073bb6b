package com.privizo.TruPosture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DeviceInformation;
import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    static final byte[] SERIAL = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * The eight SERIAL bytes in reverse order, two hex digits each: {1, ..., 8} gives
     * 0807060504030201, the text under which the tests expect the app to list and store this
     * controller.
     */
    static final String ID = "0807060504030201";
    ShirtController mController = new ShirtController("TruPosture", "00:00:00:00:00:0A", SERIAL);

    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    static String Text(PopupWindow popup, int id) {
        return ((android.widget.TextView) popup.getContentView().findViewById(id)).getText().toString();
    }

    /**
     * Only pref_model is waited for, so the other four keys must already be stored when it
     * appears. The values then match the setDeviceInformation arguments in order; for example, the
     * fifth argument, the firmware revision, is stored under pref_firmware.
     */
    MainActivity ConnectOn(String firmware) {
        mController.setDeviceInformation("Privi", "Shirt-1", "SN42", "H3", firmware);
        MainActivity activity = AppRunner.Connect(mController, ID);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(AppRunner.RunUntil(() -> preferences.contains("pref_model")));
        assertEquals("Privi", preferences.getString("pref_manufacturer", null));
        assertEquals("SN42", preferences.getString("pref_serial_number", null));
        assertEquals(firmware, preferences.getString("pref_firmware", null));
        assertEquals("H3", preferences.getString("pref_hardware", null));
        assertEquals("Shirt-1", preferences.getString("pref_model", null));
        return activity;
    }

    @Test
    public void olderFirmwareIsOfferedTheUpdate() {
        ConnectOn("2.3.9");
        assertTrue(AppRunner.RunUntil(() -> AppRunner.Popup() != null));
        // 2.3.9 is below 2.4.0 part by part, so the popup must name 2.4.0 as the target and its
        // button must be enabled.
        assertTrue(Text(AppRunner.Popup(), R.id.txtOTA).startsWith("Updating Firmware 2.3.9 to Firmware 2.4.0. "));
        assertTrue(AppRunner.Popup().getContentView().findViewById(R.id.btnUpdate).isEnabled());
    }

    @Test
    public void currentOrNewerFirmwareIsNotOffered() {
        // Neither 2.10.0 nor the later 2.4.0 report may bring an offer. Parts compare as numbers,
        // so 10 beats 4, though 2.10.0 would sort below 2.4.0 as text, and the trailing NUL is
        // skipped.
        MainActivity activity = ConnectOn("2.10.0");
        DeviceInformation information = new DeviceInformation();
        information.Process(DeviceInformation.CHAR_FIRMWARE_REVISION, "2.4.0\0".getBytes());
        activity.deviceInfoReceived(information);
        AppRunner.Run(1000);
        assertNull(AppRunner.Popup());
    }

    @Test
    public void updateStreamsTheImageThenClosesAndReconnects() throws Exception {
        MainActivity activity = ConnectOn("2.3.9");
        assertTrue(AppRunner.RunUntil(() -> AppRunner.Popup() != null));
        PopupWindow popup = AppRunner.Popup();
        Button button = (Button) popup.getContentView().findViewById(R.id.btnUpdate);
        button.performClick();
        assertEquals("Updating...", Text(popup, R.id.txtOTA));
        assertFalse(button.isEnabled());
        assertTrue(AppRunner.RunUntil(() -> "Firmware Update Complete.".equals(Text(popup, R.id.txtOTA))));
        ProgressBar progress = (ProgressBar) popup.getContentView().findViewById(R.id.prgOTA);
        // The maximum is the packet count: the 310-byte image cut into 20-byte packets is fifteen
        // full packets and one of 10, so 16.
        assertEquals(16, progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        assertArrayEquals(Image(), mController.getFirmware());
        assertEquals("Close", button.getText().toString());
        assertTrue(button.isEnabled());

        // The update cleared every stored preference, connected_id too: the controller, back as itself, is picked again.
        assertTrue(AppRunner.RunUntil(() -> AppRunner.Popup() != popup && MainActivity.mylist.contains(ID)));
        // Close is pressed only once the picker popup has replaced the update popup and lists ID.
        // From then on AppRunner.Popup() returns that picker, whose first row is the only
        // controller in this test.
        button.performClick();
        assertFalse(popup.isShowing());
        shadowOf((ListView) AppRunner.Popup().getContentView().findViewById(R.id.mobile_list)).performItemClick(0);
        assertTrue(AppRunner.RunUntil(() -> "Connected".equals(AppRunner.Text(activity, R.id.Notification))));
        assertEquals(ID, PreferenceManager.getDefaultSharedPreferences(activity).getString("connected_id", null));
    }

    @Test
    public void controllerFoundInOTAModeOpensTheWindowAndUpdatesByItself() throws Exception {
        // 2.4.0 brings no offer, so the window that appears can only come from SetOTA restarting
        // the controller in OTA mode. Its button stays disabled while the app sends the image by
        // itself.
        MainActivity activity = ConnectOn("2.4.0");
        activity.mService.SetOTA();
        assertTrue(AppRunner.RunUntil(() -> AppRunner.Popup() != null));
        Button button = (Button) AppRunner.Popup().getContentView().findViewById(R.id.btnUpdate);
        assertFalse(button.isEnabled());
        assertTrue(AppRunner.RunUntil(() -> "Firmware Update Complete.".equals(Text(AppRunner.Popup(), R.id.txtOTA))));
        assertTrue(button.isEnabled());
        assertArrayEquals(Image(), mController.getFirmware());
    }

    @Test
    public void imageGoesInTwentyBytePacketsAndTheUpdateEndsAfterTheLast() throws Exception {
        AppRunner.Recorder recorder = AppRunner.Service(mController, ID);
        List<Integer> statuses = recorder.mStatuses;
        recorder.mService.SetOTA();
        assertTrue(AppRunner.RunUntil(() -> statuses.contains(56)));
        // The sublist below runs one entry past 56, so the app keeps running long enough to record
        // the 200 that follows it.
        AppRunner.Run(500);
        List<Integer> expected = new ArrayList<>(Arrays.asList(55, 200));
        // Sixteen 202 entries, one per 20-byte packet of the 310-byte image, must sit between the
        // 55, 200 pair and the 56, 200 pair, with nothing else in between.
        expected.addAll(Collections.nCopies(16, 202));
        expected.addAll(Arrays.asList(56, 200));
        assertEquals(expected, statuses.subList(statuses.indexOf(55), statuses.indexOf(56) + 2));
        byte[] image = Image();
        assertEquals(310, image.length);
        assertArrayEquals(image, mController.getFirmware());
    }

    static byte[] Image() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.app)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
