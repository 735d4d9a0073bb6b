/*
 * Helpers shared by the Robolectric tests. They register a real BluetoothLeService for binding,
 * launch MainActivity or a bare Recorder client, wait for a ShirtController to connect, and pump
 * the main looper. Store and Bind must run before the activity starts, so that connected_id and
 * the binder are in place when it binds. Tests poll with RunUntil, build status notifications with
 * Status, and must call Stop afterwards.
 */
package com.privizo.TruPosture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privizo.TruPosture.Bluetooth.BluetoothLeService;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.Battery;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DataChar;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DeviceInformation;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.StatusChar;
import com.privizo.TruPosture.controller.ShirtController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the app as Android would under Robolectric and runs it: the main looper on its clock, the controller stand-in's thread in real time. */
public class AppRunner {
    /**
     * Holds the activity built by the last Start call; each Start overwrites it.
     */
    static ActivityController<MainActivity> sActivity;

    /** The host's part: BluetoothLeService created, and its binder handed to bindService. */
    public static BluetoothLeService Bind() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Without this mapping the shadow application has no binder to hand back when the app
        // binds to BluetoothLeService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent(app, BluetoothLeService.class)));
        return service;
    }

    public static MainActivity Start() {
        Bind();
        // setup() moves the activity through create, start, resume and visible, so its bindService
        // call happens here, after Bind.
        sActivity = Robolectric.buildActivity(MainActivity.class).setup();
        return sActivity.get();
    }

    static void Store(String connectedId) {
        // commit writes synchronously, so the key is stored before the activity or service reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("connected_id", connectedId).commit();
    }

    /** Starts the app with this controller's serial stored as connected_id and runs it until it is connected. */
    public static MainActivity Connect(ShirtController controller, String serial) {
        // Storing the serial first makes the app connect to this controller directly instead of
        // opening the picker.
        Store(serial);
        controller.powerOn();
        MainActivity activity = Start();
        // On failure the message carries the Notification text, to show how far the connection
        // got.
        if (!RunUntil(() -> Connected(activity)))
            throw new AssertionError("not connected: " + Text(activity, R.id.Notification));
        return activity;
    }

    /** The service alone, connected to this controller, with a Recorder as its result callback. */
    public static Recorder Service(ShirtController controller, String serial) {
        Store(serial);
        controller.powerOn();
        // No activity is started here, so statuses reach the test only through this Recorder.
        Recorder recorder = new Recorder(Bind());
        // Status 1 in the recorded list is taken as the sign of a connection.
        if (!RunUntil(() -> recorder.mStatuses.contains(1)))
            throw new AssertionError("not connected: " + recorder.mStatuses);
        return recorder;
    }

    /** Records what the service reports; like MainActivity, it begins the transfer on status 55. */
    public static class Recorder implements IReceiveCommunication {
        /**
         * Callbacks add to this list while the test thread polls it, so a copy-on-write list
         * avoids concurrent-modification errors.
         */
        final List<Integer> mStatuses = new CopyOnWriteArrayList<>();
        final BluetoothLeService mService;
        /**
         * volatile, so the polling thread sees the value the callback writes.
         */
        volatile Battery mBattery;

        Recorder(BluetoothLeService service) {
            mService = service;
            service.RegisterResultCallback(this);
        }

        public void statusReceived(int status) {
            mStatuses.add(status);
            if (status == 55)
                mService.BeginOTA();
        }

        public void batteryLevelReceived(Battery battery) {
            mBattery = battery;
        }

        public void dataReceived(DataChar data) {
        }

        public void deviceInfoReceived(DeviceInformation info) {
        }

        public void controllerStatusReceived(StatusChar status) {
        }
    }

    /** Runs the app in 50 ms steps until the condition holds; false after 20 s of real time. */
    public static boolean RunUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time. The condition is checked before each
        // step, so a condition that already holds costs no step.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            Run(50);
        }
        return true;
    }

    public static void Run(long ms) {
        // Runs in steps of 50 ms, rounding up: Run(120) runs three steps, which is 150 ms of
        // looper time.
        for (long step = 0; step < ms; step += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                // The short real sleep lets the controller's and the service's threads run between
                // looper steps.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A 19-byte status: alarm, state, vibration, relax, training, intensity, sleep and recording modes, then the recording time and playback position (little-endian), charging, sleep and state minutes. */
    public static byte[] Status(int... fields) {
        // fields needs at least 13 values; fewer throw ArrayIndexOutOfBoundsException. Bytes 0–7
        // take the low byte of fields 0–7.
        byte[] status = new byte[19];
        for (int i = 0; i < 8; i++)
            status[i] = (byte) fields[i];
        for (int i = 0; i < 4; i++) {
            // Little-endian order: 3725 (0x0E8D) gives the bytes 0x8D, 0x0E, 0, 0.
            status[8 + i] = (byte) (fields[8] >> (8 * i));
            status[12 + i] = (byte) (fields[9] >> (8 * i));
        }
        for (int i = 16; i < 19; i++)
            status[i] = (byte) fields[i - 6];
        return status;
    }

    public static boolean Connected(MainActivity activity) {
        // Requires both the flag and the notification text, so a test does not go on with only one
        // of them updated.
        return activity.isConnected && "Connected".equals(Text(activity, R.id.Notification));
    }

    /** The window the app opened last with a PopupWindow: the picker or the update window. */
    public static PopupWindow Popup() {
        // Returns null when no popup was opened, which the reconnect tests assert.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static String Text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The controllers' and the service's threads outlive a test unless they are ended. */
    public static void Stop() throws InterruptedException {
        // Quits every HandlerThread in the process, not only the ones this test started.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof HandlerThread)
                ((HandlerThread) thread).quit();
        ShirtController.RemoveAll();
    }
}
