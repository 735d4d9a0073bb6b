/*
 * Popup that binds to BluetoothLeService and calls the service's SetOTA when its update button is
 * pressed. Like the controller picker, it registers itself as the found-controller callback once
 * bound, adds each new hex serial from the scan record to a static list shown in its list view,
 * and resizes the window as rows arrive; its rows have no click handler. onDestroy unregisters the
 * callback and unbinds.
 */
package com.privizo.TruPosture;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privizo.TruPosture.Bluetooth.BluetoothLeService;
import com.privizo.TruPosture.Bluetooth.IControllerFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class OTAUpdatePopup extends Activity implements IControllerFound {

    BluetoothLeService mBluetooth;
    /**
     * Serials seen by this instance only; starts empty for every new popup.
     */
    HashMap<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    /**
     * Static and not cleared in onCreate, so rows added by an earlier instance still show when a
     * new popup opens.
     */
    static public List<String> mylist = new ArrayList<String>();
    public static ArrayAdapter adapter;
    private static OTAUpdatePopup instance;

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    protected ServiceConnection mServerConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetooth = binder.getService();
            // Enables OnFoundController; until this runs mBluetooth is null.
            mBluetooth.RegisterControllerFoundCallback(instance);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }
    };

    /**
     * Same reversed-byte hex encoding as the controller picker: {0x12, 0xAB} gives "AB12".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[bytes.length-(j+1)] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void OnFoundController(BluetoothDevice device, byte[] scanBytes) {

        // The serial is bytes 23-30 of the scan record, 16 hex characters once encoded.
        byte[] bytes = Arrays.copyOfRange(scanBytes, 23, 31);
        String serialValue = bytesToHex(bytes);

        if (!devices.containsKey(serialValue)) {
            // If the list is currently empty and we are discovering devices,
            // then
            // remove the default first item before adding a new item
            if (devices.isEmpty()) {
                if (!mylist.isEmpty())
                    mylist.clear();
            }

            devices.put(serialValue, device);
            mylist.add(serialValue);
            adapter.notifyDataSetChanged();

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int newWidth = dm.widthPixels;
            TextView header = (TextView)findViewById(R.id.txtHeader);
            TextView footer = (TextView)findViewById(R.id.txtFooter);
            ListView listView = (ListView) findViewById(R.id.mobile_list);
            int offset = header.getLayout().getHeight() + footer.getLayout().getHeight();
            // Window height tracks rows at 110 px each plus header and footer text, up to five
            // rows.
            if (listView.getAdapter().getCount()<6)
                getWindow().setLayout((int) (newWidth * .8), offset+listView.getAdapter().getCount()*110);
        }
    }

    /**
     * Back is ignored; the code's own exit is finish() on a lost service connection.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Releases what onCreate bound: the service connection and this popup as its found-controller
     * callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the service never connected, in which case there is no callback to clear.
        if (mBluetooth != null)
            mBluetooth.RegisterControllerFoundCallback(null);
        unbindService(mServerConn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ota_update_popup);

        TextView textView = (TextView)findViewById(R.id.txtOTA);
        Button btnOTA = (Button)findViewById(R.id.btnUpdate);
        btnOTA.setOnClickListener(btnListener);
        // The adapter reads mylist directly, so rows left in it appear immediately.
        adapter = new ArrayAdapter<String>(this, R.layout.activity_adapter, mylist);
        ((ListView) findViewById(R.id.mobile_list)).setAdapter(adapter);

        Intent server = new Intent(this, BluetoothLeService.class);
        // Set before bindService so onServiceConnected can register this instance.
        instance = this;
        bindService(server, mServerConn, Context.BIND_AUTO_CREATE);
     }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs the service to have connected, since mBluetooth is assigned only in
            // onServiceConnected.
            mBluetooth.SetOTA();
        }
    };
}
