package com.privizo.TruPosture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.privizo.TruPosture.controller.ShirtController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PopupActivitiesTest {
    @After
    public void tearDown() throws Exception {
        AppRunner.Stop();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void controllerSelectPopupListsEachFoundControllerOnceAndSelectsTheTappedOne() {
        ShirtController a = new ShirtController("TruPosture", "00:00:00:00:00:0A", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        ShirtController b = new ShirtController("TruPosture", "00:00:00:00:00:0B", new byte[]{9, 2, 3, 4, 5, 6, 7, 8});
        AppRunner.Bind();
        ActivityController<ControllerSelectPopup> started = Robolectric.buildActivity(ControllerSelectPopup.class).setup();
        ControllerSelectPopup popup = started.get();
        shadowOf((ListView) popup.findViewById(R.id.mobile_list)).performItemClick(0);
        // A tap on the empty list, before any controller advertises, must not end the popup.
        assertFalse(popup.isFinishing());
        a.powerOn();
        assertTrue(AppRunner.RunUntil(() -> ControllerSelectPopup.mylist.contains("0807060504030201")));
        int offset = ((TextView) popup.findViewById(R.id.txtHeader)).getLayout().getHeight() + ((TextView) popup.findViewById(R.id.txtFooter)).getLayout().getHeight();
        // The window height is the header and footer text heights plus 110 per row: offset + 110
        // for one row here, offset + 220 for two.
        assertEquals(offset + 110, popup.getWindow().getAttributes().height);
        b.powerOn();
        // Both controllers keep advertising every 250 ms during this run, yet each must be listed
        // once.
        AppRunner.Run(2000);
        assertEquals(2, ControllerSelectPopup.mylist.size());
        assertEquals(offset + 220, popup.getWindow().getAttributes().height);
        ListView list = (ListView) popup.findViewById(R.id.mobile_list);
        assertEquals(2, list.getChildCount());
        assertTrue(list.getChildAt(1).getBottom() <= list.getHeight());

        popup.onBackPressed();
        assertFalse(popup.isFinishing());
        // b's serial {9, 2, ..., 8} read backwards gives 0807060504030209. Its index is looked up
        // so the test does not rely on row order.
        shadowOf((ListView) popup.findViewById(R.id.mobile_list)).performItemClick(ControllerSelectPopup.mylist.indexOf("0807060504030209"));
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // Only the tapped controller gets a GATT connection; a, which was found first, has none.
        assertTrue(AppRunner.RunUntil(() -> !shadowOf(b.getDevice()).getBluetoothGatts().isEmpty()));
        assertTrue(shadowOf(a.getDevice()).getBluetoothGatts().isEmpty());
        started.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(popup.mServerConn));
    }

    @Test
    public void otaUpdatePopupListsFoundControllersAndItsButtonSendsTheOTACommands() {
        ShirtController controller = new ShirtController("TruPosture", "00:00:00:00:00:0A", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        ShirtController other = new ShirtController("TruPosture", "00:00:00:00:00:0B", new byte[]{9, 2, 3, 4, 5, 6, 7, 8});
        AppRunner.Recorder recorder = new AppRunner.Recorder(AppRunner.Bind());
        ActivityController<OTAUpdatePopup> started = Robolectric.buildActivity(OTAUpdatePopup.class).setup();
        OTAUpdatePopup popup = started.get();
        controller.powerOn();
        other.powerOn();
        ListView list = (ListView) popup.findViewById(R.id.mobile_list);
        assertTrue(AppRunner.RunUntil(() -> list.getCount() == 2));
        // The rows are compared as sets, since the two controllers may be listed in either order.
        assertEquals(new HashSet<>(Arrays.asList("0807060504030201", "0807060504030209")), new HashSet<>(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1))));

        AppRunner.Store("0807060504030201");
        assertTrue(AppRunner.RunUntil(() -> recorder.mStatuses.contains(1)));
        popup.findViewById(R.id.btnUpdate).performClick();
        assertTrue(AppRunner.RunUntil(() -> "OTA".equals(controller.getDevice().getName())));
        // In ShirtController.control, {4, 1, 2, 4} arms OTA and the following {1} restarts the
        // controller under the name OTA, which is what the wait above sees.
        assertArrayEquals(new byte[][]{{4, 1, 2, 4}, {1}}, controller.getCommands().toArray());
        started.destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(popup.mServerConn));
    }
}
