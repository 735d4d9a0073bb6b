/*
 * Opens Settings from the main activity's menu once a controller's device information is stored,
 * and checks each preference summary. It then returns to confirm the main activity kept its single
 * service binding and its connection.
 */
package com.privizo.TruPosture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    @Test
    public void menuSettingsShowsTheStoredValuesAndBackKeepsTheConnection() {
        ShirtController controller = new ShirtController("TruPosture", "00:00:00:00:00:0A", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        controller.setDeviceInformation("Privi", "Shirt-1", "SN42", "H3", "2.4.0");
        MainActivity activity = AppRunner.Connect(controller, "0807060504030201");
        assertTrue(AppRunner.RunUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).contains("pref_model")));
        // Removing pref_hardware shows how a missing value appears: its summary must be the empty
        // string.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("pref_hardware").commit();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses and stops the main activity as starting another activity would, since Robolectric
        // only records the intent and launches nothing.
        AppRunner.sActivity.pause().stop();
        PreferenceScreen screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get().getPreferenceScreen();
        String[] keys = {"pref_software", "pref_softwareserial", "pref_firmware", "pref_hardware", "pref_manufacturer", "pref_model", "pref_serial_number"};
        String[] values = {"1.0", "Send Log For UNKNOWN", "2.4.0", "", "Privi", "Shirt-1", "SN42"};
        // The screen holds exactly these seven preferences. keys[i] pairs with values[i], and the
        // firmware summary is the 2.4.0 given to the controller.
        assertEquals(keys.length, screen.getPreferenceCount());
        for (int i = 0; i < keys.length; i++)
            assertEquals(values[i], screen.findPreference(keys[i]).getSummary().toString());

        // Back on the main activity after it restarts and resumes, exactly one binding and no
        // unbinding must be recorded, and the notification still reads Connected.
        AppRunner.sActivity.restart().resume();
        AppRunner.Run(1000);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        assertTrue(activity.isConnected && activity.mBound && !activity.isFinishing());
        assertEquals("Connected", AppRunner.Text(activity, R.id.Notification));
    }
}
