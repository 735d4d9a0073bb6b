/*
 * Shows a popup list of Bluetooth controllers reported by BluetoothLeService and passes the one
 * the user taps back to that service. onCreate resets the shared row list to one blank row,
 * installs the adapter and click handler, then binds the service; once bound, the connection
 * registers this activity as the found-controller callback. Each OnFoundController call turns part
 * of the scan record into a hex serial, skips serials already seen, appends new ones and regrows
 * the window. A tap on a known serial calls SelectController, sets RESULT_OK and finishes;
 * onDestroy unregisters and unbinds.
 */
package com.privizo.TruPosture;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privizo.TruPosture.Bluetooth.BluetoothLeService;
import com.privizo.TruPosture.Bluetooth.IControllerFound;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ControllerSelectPopup extends Activity implements IControllerFound {

    /**
     * Null until onServiceConnected runs; the click handler and onDestroy both go through it.
     */
    BluetoothLeService mBluetooth;
    /**
     * Controllers seen in this popup, keyed by the hex serial shown in each row; a repeated serial
     * is ignored.
     */
    HashMap<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    /**
     * Static backing list of the adapter, shared by every instance of this class; onCreate seeds
     * it with one empty row.
     */
    static public List<String> mylist = new ArrayList<String>();
    public static ArrayAdapter adapter;
    private static ControllerSelectPopup instance;

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    protected ServiceConnection mServerConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mBluetooth = binder.getService();
            // From here on the service delivers scan results to OnFoundController.
            mBluetooth.RegisterControllerFoundCallback(instance);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            finish();
        }
    };

    /**
     * Hex-encodes the bytes in reverse order, two upper-case digits per byte, e.g. {0x12, 0xAB}
     * gives "AB12".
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

        // Bytes 23 to 30 of the scan record give an 8-byte value, so the serial is 16 hex
        // characters; copyOfRange zero-pads if the record ends before index 31.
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
            // The window grows by 110 px per row up to five rows, e.g. 3 rows with 60 px of header
            // and footer text gives 390 px; from six rows on the height stays where it was.
            if (listView.getAdapter().getCount()<6)
                getWindow().setLayout((int) (newWidth * .8), offset+listView.getAdapter().getCount()*110);
        }
    }

    /**
     * Back is ignored; the code's own exits are a selection and a lost service connection.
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
        if (mBluetooth != null)
            mBluetooth.RegisterControllerFoundCallback(null);
        unbindService(mServerConn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.controller_select_popup);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The blank row keeps one visible entry until the first controller arrives.
        mylist.clear();
        mylist.add(0, "");
        devices.clear();
        adapter = new ArrayAdapter<String>(this, R.layout.activity_adapter, mylist);

        int newWidth = dm.widthPixels;
        TextView header = (TextView)findViewById(R.id.txtHeader);
        TextView footer = (TextView)findViewById(R.id.txtFooter);
        ListView listView = (ListView) findViewById(R.id.mobile_list);

        // Starts at 80% of the screen width and 280 px high; OnFoundController resizes it as rows
        // arrive.
        getWindow().setLayout((int) (newWidth * .8), 280);

        listView.setAdapter(adapter);

        listView.setFocusableInTouchMode(true);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long arg3) {
                // The row text is the serial, which is the key into devices. The placeholder row
                // has no controller, so tapping it does nothing.
                if (!devices.containsKey(((TextView) view).getText().toString()))
                    return;
                mBluetooth.SelectController(devices.get(((TextView) view).getText().toString()));

                // The caller receives RESULT_OK with an intent whose action is the Bluetooth
                // enable request and whose "result" extra is 0.
                Intent returnIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                returnIntent.putExtra("result", 0);
                setResult(Activity.RESULT_OK, returnIntent);

                finish();
            }
        });

        // Bind to the Bluetooth service; found controllers are reported via OnFoundController
        Intent server = new Intent(this, BluetoothLeService.class);

        // Must be set before bindService, since onServiceConnected registers this static reference
        // as the callback.
        instance = this;

        bindService(server, mServerConn, Context.BIND_AUTO_CREATE);

    }
}
