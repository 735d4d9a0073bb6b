/*
 * Starts the app with no controller and checks the first screen: the custom TruPosture title on
 * the toolbar, the status views visible with the connect animation running, and the tabs and pager
 * hidden. It then checks the scanning message and the requests for coarse location and for
 * enabling Bluetooth.
 */
package com.privizo.TruPosture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    @Test
    public void startShowsTheMainScreenAndAsksForLocationAndBluetooth() {
        MainActivity activity = AppRunner.Start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("TruPosture", ((TextView) activity.getSupportActionBar().getCustomView()).getText().toString());
        // The title is a custom view placed inside the toolbar, not the action bar's own title.
        assertEquals(toolbar, activity.getSupportActionBar().getCustomView().getParent());
        assertTrue(activity.findViewById(R.id.ViewID) instanceof TruPostureView);
        for (int id : new int[]{R.id.ViewID, R.id.status_icon, R.id.stateMinutes, R.id.sleepMinutes, R.id.battery_icon, R.id.vibration_icon, R.id.connect_icon, R.id.customprogressbar, R.id.Notification})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertTrue(((AnimationDrawable) activity.findViewById(R.id.connect_icon).getBackground()).isRunning());
        // Tabs and pager start hidden while no controller is connected.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());

        assertTrue(AppRunner.RunUntil(() -> "Scanning for TruPosture shirts".equals(AppRunner.Text(activity, R.id.Notification))));
        // The last permission request holds only coarse location, and the next activity started
        // for a result asks to enable Bluetooth.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The permission result is delivered by hand with request code 1234. The granted and
        // denied answers must each set their own message.
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Code Accepted", AppRunner.Text(activity, R.id.Notification));
        activity.onRequestPermissionsResult(1234, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Code Rejected", AppRunner.Text(activity, R.id.Notification));
        // A denied location permission leaves the app's service bound.
        assertTrue(activity.mBound);
    }
}
