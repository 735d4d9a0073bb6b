/*
 * Checks how MainActivity finds and connects to ShirtController instances. The cases are the
 * picker on first start, direct reconnection to the stored connected_id, ignoring devices with
 * other names, recovery after a lost link or a local Close, and the picker's list limits.
 * Controllers are powered on before the app starts, and each test waits with AppRunner.RunUntil.
 */
package com.privizo.TruPosture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.privizo.TruPosture.Bluetooth.BluetoothLeService;
import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * SERIAL_B has different first and last bytes, so its hex form shows the byte order.
     */
    static final byte[] SERIAL_A = {1, 2, 3, 4, 5, 6, 7, 8}, SERIAL_B = {(byte) 0xF0, 0x0D, 0, 0, 0, 0, 0, 0x2A};
    /**
     * The hex is written last byte first: for B, 0x2A then six zero bytes, then 0x0D and 0xF0.
     */
    static final String A = "0807060504030201", B = "2A0000000000" + "0DF0";

    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    @Test
    public void firstPickListsEachControllerOnceAndConnectsTheTappedOne() {
        ShirtController a = new ShirtController("TruPosture", "00:00:00:00:00:0A", SERIAL_A);
        ShirtController b = new ShirtController("Adela TruPosture", "00:00:00:00:00:0B", SERIAL_B);
        a.setDeviceInformation("Maker", "M1", "SN-B", "H1", "2.4.0");
        b.setDeviceInformation("Maker", "M1", "SN-B", "H1", "2.4.0");
        a.powerOn();
        b.powerOn();
        MainActivity activity = AppRunner.Start();
        assertTrue(AppRunner.RunUntil(() -> MainActivity.mylist.size() == 2));
        // Two more seconds of scanning must not add a controller a second time.
        AppRunner.Run(2000);
        assertEquals(new HashSet<>(Arrays.asList(A, B)), new HashSet<>(MainActivity.mylist));
        assertEquals(2, MainActivity.mylist.size());
        View screen = activity.findViewById(R.id.coordinatorLayout);
        // The screen behind the open picker is dimmed to 0.2 alpha.
        assertEquals(0.2f, screen.getAlpha(), 0.01f);

        PopupWindow picker = AppRunner.Popup();
        ListView list = (ListView) picker.getContentView().findViewById(R.id.mobile_list);
        // Taps B's row by its index in the list, since the scan may list the controllers in either
        // order.
        shadowOf(list).performItemClick(MainActivity.mylist.indexOf(B));
        assertFalse(picker.isShowing());
        assertEquals(1.0f, screen.getAlpha(), 0.01f);
        // The pick is stored under connected_id, the same key Store sets for reconnects.
        assertEquals(B, PreferenceManager.getDefaultSharedPreferences(activity).getString("connected_id", null));
        assertTrue(AppRunner.RunUntil(() -> AppRunner.Connected(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertTrue(activity.findViewById(R.id.btnTrainingMode).isEnabled());
        // Device information arrives after the connection, so the stored model needs its own wait.
        assertTrue(AppRunner.RunUntil(() -> "M1".equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_model", null))));
        assertEquals("SN-B", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_serial_number", null));
    }

    @Test
    public void reconnectConnectsTheStoredControllerWithoutThePicker() {
        ShirtController a = new ShirtController("TruPosture", "00:00:00:00:00:0A", SERIAL_A);
        ShirtController b = new ShirtController("TruPosture", "00:00:00:00:00:0B", SERIAL_B);
        a.setDeviceInformation("Maker", "MA", "SN-A", "H1", "2.4.0");
        b.setDeviceInformation("Maker", "MB", "SN-B", "H1", "2.4.0");
        a.powerOn();
        // B's serial is stored, so the app connects to B even though A is also powered on.
        MainActivity activity = AppRunner.Connect(b, B);
        AppRunner.RunUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("pref_model"));
        assertEquals("MB", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_model", null));
        assertEquals(null, AppRunner.Popup());
        // A received no command.
        assertTrue(a.getCommands().isEmpty());
    }

    @Test
    public void otherDevicesAreNeverListed() {
        new ShirtController("Other", "00:00:00:00:00:0C", SERIAL_A).powerOn();
        AppRunner.Start();
        // Eight seconds of running with only the "Other" controller must not open the picker.
        AppRunner.Run(8000);
        assertEquals(null, AppRunner.Popup());
    }

    @Test
    public void lostLinkShowsDisconnectedAndReconnectsWithoutAPick() {
        ShirtController a = new ShirtController("TruPosture", "00:00:00:00:00:0A", SERIAL_A);
        MainActivity activity = AppRunner.Connect(a, A);
        a.powerOff();
        assertTrue(AppRunner.RunUntil(() -> "Disconnected".equals(AppRunner.Text(activity, R.id.Notification))));
        // Losing the link also shows the message that training has ended.
        assertTrue(AppRunner.Text(activity, R.id.txtDisplayMessage).startsWith("Your posture training has ended."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtDisplayMessage).getVisibility());
        a.powerOn();
        assertTrue(AppRunner.RunUntil(() -> "Connected".equals(AppRunner.Text(activity, R.id.Notification))));
        assertEquals(null, AppRunner.Popup());
    }

    @Test
    public void localCloseHidesTheControlsThenReconnects() {
        ShirtController a = new ShirtController("TruPosture", "00:00:00:00:00:0A", SERIAL_A);
        MainActivity activity = AppRunner.Connect(a, A);
        // The link is closed from the app's side, not by the controller.
        activity.mService.Close();
        assertTrue(AppRunner.RunUntil(() -> !activity.isConnected));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutControls).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertFalse(activity.findViewById(R.id.btnTrainingMode).isEnabled());
        // While reconnecting, the controls are hidden and disabled, and the progress bar and the
        // animated connect icon are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.customprogressbar).getVisibility());
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.connect_icon).getBackground()).isRunning());
        assertTrue(AppRunner.RunUntil(() -> AppRunner.Connected(activity)));
    }

    @Test
    public void pickerListsSerialsLastByteFirstWithoutRepeatsUpToSixRows() {
        // bytesToHex in both classes writes the last byte first: {1, 0xAB} gives "AB01".
        assertEquals("AB01", MainActivity.bytesToHex(new byte[]{1, (byte) 0xAB}));
        assertEquals("AB01", BluetoothLeService.bytesToHex(new byte[]{1, (byte) 0xAB}));
        for (int i = 0; i < 7; i++)
            new ShirtController("TruPosture", "00:00:00:00:00:1" + i, new byte[]{(byte) i, 0, 0, 0, 0, 0, 0, (byte) 0xC0}).powerOn();
        AppRunner.Start();
        // The list stops at six rows with seven controllers, and three more seconds of scanning
        // add neither a repeat nor a seventh row.
        assertTrue(AppRunner.RunUntil(() -> MainActivity.mylist.size() == 6));
        AppRunner.Run(3000);
        assertEquals(6, new HashSet<>(MainActivity.mylist).size());
        assertEquals(6, MainActivity.mylist.size());
        assertTrue(MainActivity.mylist.contains("C000000000000000"));
    }
}
