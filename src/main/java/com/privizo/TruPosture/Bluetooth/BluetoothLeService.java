/*
 * Runs a bound Android service that finds a posture controller over Bluetooth LE, keeps a GATT
 * connection to it, and relays its notifications, reads and command results to one registered
 * IReceiveCommunication listener as numeric status codes and parsed objects. The scan callback
 * picks a device by advertised name and by the serial in its scan record, then Connect opens GATT,
 * and gattCallback discovers services and enables notifications. Every GATT read or write is
 * queued as a Command on CommandHandler's background thread, which runs one at a time and blocks
 * until the matching GATT callback or a timeout. Disconnects and errors schedule a reconnect 1500
 * ms later. The OTA flags send a firmware image from a raw resource instead.
 */
package com.privizo.TruPosture.Bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.PopupWindow;

import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.Battery;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DataChar;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DeviceInformation;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.ICommandAction;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.IExecuteAction;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.StatusChar;
import com.privizo.TruPosture.IReceiveCommunication;
import com.privizo.TruPosture.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothLeService extends Service {

    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Application context, used for system services and as the context passed to connectGatt.
     */
    private Context mContext;
    /**
     * Parses battery reads; ReadCharacteristic offers every successful read to it.
     */
    private Battery mBatteryProfile;
    /**
     * Collects device-information reads; DelayedConnect replaces it, so each connection starts
     * with empty values.
     */
    private DeviceInformation mDeviceInformationProfile;
    private PopupWindow mPopupWindow;
    /**
     * The single listener for all results; SendStatusResult and the notification paths skip it
     * when null, but ReadCharacteristic's completion calls it without a check.
     */
    private IReceiveCommunication mResultCallback;
    BluetoothManager mManager;
    /**
     * Set only by Connect; methods that queue GATT commands expect it to be non-null by the time
     * their action runs.
     */
    BluetoothGatt mBluetoothGatt;
    /**
     * Created in onCreate on the thread that runs it, and used for delayed reconnects and scan
     * restarts; clearing it cancels both at once.
     */
    Handler mHandler;

    /**
     * True from connectGatt until the first onConnectionStateChange, so Connect does not open a
     * second GATT while one attempt is pending.
     */
    boolean isConnecting = false;
    /**
     * The scan callback acts on results only while this is true, so advertisements delivered after
     * scanLeDevice(false) are ignored.
     */
    boolean isScanning = false;
    /**
     * Set only in onDestroy; after that Connect does nothing, so pending reconnect timers cannot
     * reopen a link.
     */
    boolean isTerminatingConnection = false;

    /**
     * Hex-encodes the bytes in reverse order with upper-case digits, two characters per byte. For
     * example, {0x01, 0xAB} is read from the last byte first, giving "AB01". An empty array gives
     * an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for( int j = 0; j < bytes.length; j++ ) {
            // Index from the end, so the first output pair comes from the last input byte; the
            // mask turns a negative byte such as -85 into 171 (0xAB).
            int v = bytes[bytes.length - (j+1)] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Device the next Connect will use; null makes Connect start a scan instead.
     */
    BluetoothDevice mFoundDevice;
    /**
     * Hardware address of mFoundDevice, stored when a device is chosen.
     */
    String mMacId;
    /**
     * Delay after which scanLeDevice restarts a scan that has not led to a connection.
     */
    final int SCAN_WAIT_PERIOD_MS = 5000;
    /**
     * Timeout each queued Command waits for its GATT callback before it completes as failed.
     */
    final int COMMAND_WAIT_PERIOD_MS = 3000;
    final UUID SERVICE_CONTROLLER = UUID.fromString("0000180b-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor; SetNotification writes it to turn
     * on remote notifications.
     */
    final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_CONTROLLER_STATUS = UUID.fromString("00002a55-0000-1000-8000-00805f9b34fb");
    final UUID CHAR_CONTROLLER_SENSOR = UUID.fromString("00002a56-0000-1000-8000-00805f9b34fb");
    /**
     * Every WriteCommand goes to this characteristic as a two-byte value.
     */
    final UUID CHAR_CONTROLLER_COMMAND_POINT = UUID.fromString("00002a58-0000-1000-8000-00805f9b34fb");

    /**
     * Service and characteristics used only while the device is in OTA mode: control for command
     * bytes, data for image packets.
     */
    final UUID OTA_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    final UUID CHAR_OTA_CONTROL = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    final UUID CHAR_OTA_DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    /**
     * isGoingOTA makes failed or dropped links rescan instead of reconnecting. isOTA says the
     * linked device is in OTA mode. isLeavingOTA marks that the next OTA control completion ends
     * the update.
     */
    boolean isGoingOTA = false;
    boolean isLeavingOTA = false;
    boolean isOTA = false;

    /**
     * Receives each matching advertisement while no controller is saved in preferences.
     */
    IControllerFound mControllerFoundCallback;

    /**
     * Created in onCreate on its own HandlerThread; every GATT read and write in this class is
     * queued through it.
     */
    CommandHandler mCommandHandler;

    /**
     * Handles each scan result. A device named "OTA" is taken at once for a firmware update. One
     * of the two controller names is either offered to mControllerFoundCallback or, when a serial
     * is saved, connected to when its serial matches.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord) {


                // getName can return null for devices without a cached name, so it is checked
                // before any comparison.
                String deviceName = device.getName();

                if ( isScanning && deviceName != null && device.getName().equals( "OTA" ) ) {
                    // Both flags are set before connecting, so onServicesDiscovered checks for the
                    // OTA service and a dropped link triggers a rescan.
                    isGoingOTA = true;
                    isOTA = true;
                    SendStatusResult(45);
                    SelectController(device);
                    FirebaseCrash.log("Selecting Controller For OTA " + device.getName());
                }
                else if ( isScanning && deviceName != null && ( device.getName().equals( "TruPosture" ) || device.getName().equals("Adela TruPosture") ) ) {
                    // A normal controller clears the OTA flags left by an earlier update.
                    isGoingOTA = false;
                    isOTA = false;
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The saved serial under "connected_id", or "none" when no controller has been
                    // chosen yet.
                    String selectedController = sharedPref.getString("connected_id", "none");

                    if (selectedController.contentEquals("none")) {
                        if ( mControllerFoundCallback != null ) {
                            // Called for every advertisement received while scanning, so the
                            // listener may get the same device many times.
                            mControllerFoundCallback.OnFoundController(device, scanRecord);
                        }
                    }
                    else {
                        // Takes scan-record bytes 23 through 30, 8 bytes, which bytesToHex turns
                        // into 16 hex characters to compare with the saved serial.
                        byte[] bytes = Arrays.copyOfRange(scanRecord, 23, 31);

                        String serialValue = bytesToHex(bytes);

                        if ( serialValue.contentEquals(selectedController) ) {
                            // Stops scanning before connecting so later advertisements of the same
                            // device do not start more connects.
                            scanLeDevice(false);
                            mFoundDevice = device;
                            mMacId = mFoundDevice.getAddress();
                            FirebaseCrash.log("Connecting To Controller " + device.getName());
                            Connect(false);
                        }

                    }
                }

            }
        };

    /**
     * Handed to clients in onBind.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Upper-case digit table used by bytesToHex; index 10 gives 'A'.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * GATT callbacks arrive on a binder thread, separate from both mHandler and CommandHandler.
     * Results of queued commands go to CommandHandler.Received, and notifications go straight to
     * mResultCallback.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status,
                int newState) {
            Log.d("BLE", "Conn State Change. Status:" + status );
            // Cleared on every state change, success or failure, so a later Connect is allowed
            // again.
            isConnecting = false;
            if ( status != BluetoothGatt.GATT_SUCCESS ) {
                FirebaseCrash.log("Connection Status Not Zero");
                Log.d("BLE", "Status Not Zero");

                gatt.disconnect();
                gatt.close();
                gatt.close();
                gatt.close();
                gatt.close();
                gatt.close();
                gatt.close();
                // Cancels any pending reconnect or scan restart so only the one scheduled below
                // stays active.
                mHandler.removeCallbacksAndMessages(null);

                if ( ! isGoingOTA ) {
                    FirebaseCrash.log("Delay Connect Started");
                    Log.d("BLE", "Delay Connect");
                    DelayedConnect();
                }
                else {
                    FirebaseCrash.log("Going OTA Scan Device");
                    Log.d("BLE", "Going OTA Scan Device");
                    // With no device stored, the new scan must find the device again by its name
                    // before connecting.
                    mFoundDevice = null;
                    scanLeDevice( true );
                }
            }
            else {
                if ( newState == BluetoothProfile.STATE_CONNECTED ) {
                    FirebaseCrash.log("BLE Connected");
                    Log.d( TAG, "BLE Connected" );
                    // Uses the stored mBluetoothGatt, which is the object connectGatt returned for
                    // this callback; services are needed before any command can run.
                    mBluetoothGatt.discoverServices();
                }
                else if ( newState == BluetoothProfile.STATE_DISCONNECTED  ) {
                    FirebaseCrash.log("BLE Disconnected");
                    Log.d( TAG,"BLE Disconnected" );

                    // Status 0 is sent on every orderly disconnect, before the GATT is closed and
                    // a reconnect is scheduled.
                    SendStatusResult(0);

                    gatt.disconnect();
                    gatt.close();

                    // Drops pending timers so the reconnect below is the only one queued.
                    mHandler.removeCallbacksAndMessages(null);
                    if ( ! isGoingOTA ) {
                        DelayedConnect();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered( BluetoothGatt gatt, int status ) {
            if ( status == BluetoothGatt.GATT_SUCCESS) {
                Log.d( TAG,"BLE Services Discovered" );
                FirebaseCrash.log("BLE Services Discovered");

                // In OTA mode the link is kept only if the OTA service and its data characteristic
                // exist; otherwise it is closed and retried after 1500 ms.
                if ( isOTA ) {
                    BluetoothGattService otaControlService = mBluetoothGatt.getService(OTA_SERVICE);
                    if (  otaControlService == null ) {
                        gatt.disconnect();
                        gatt.close();

                        DelayedConnect();
                        FirebaseCrash.log("Service is NULL on Discovery");
                        return;
                    }
                    BluetoothGattCharacteristic writeCharacteristic = otaControlService.getCharacteristic(CHAR_OTA_DATA);
                    if ( writeCharacteristic == null ) {
                        gatt.disconnect();
                        gatt.close();

                        DelayedConnect();
                        FirebaseCrash.log("Char is NULL on Discovery");
                        return;
                    }
                }

                if ( isOTA ) {
                    SendStatusResult(55);
                }
                else {
                    // Both are queued on CommandHandler and run in this order. The sensor one
                    // completes last, and its success is what sends status 1.
                    SetNotificationCommand(CHAR_CONTROLLER_STATUS);
                    SetNotificationCommand(CHAR_CONTROLLER_SENSOR);

                }
            }
            else {
                // A failed discovery is only logged; the link stays open without notifications or
                // a retry.
                Log.w( TAG, "onServicesDiscovered received: " + status);
                FirebaseCrash.log("Service Discovered " + status);
            }
        }

        @Override
        // Result of a characteristic read operation
        public void onCharacteristicRead( BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) {
            // Passes the value and success to the waiting command; the read command matches on the
            // characteristic UUID.
            super.onCharacteristicRead(gatt, characteristic, status);
            mCommandHandler.Received(characteristic.getUuid(), characteristic.getValue(),
                    status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite (BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status)  {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.w( TAG, "onCharacteristicWrite received: " + status);
            // Writes carry no data back, so only success is reported to the waiting command.
            mCommandHandler.Received(characteristic.getUuid(), null,
                    status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged( BluetoothGatt gatt, BluetoothGattCharacteristic characteristic  ) {
            // Notifications are not queued commands, so they never wake CommandHandler and can
            // arrive while a command is waiting.
            super.onCharacteristicChanged( gatt, characteristic );

            Log.w( TAG, "onCharacteristicChanged received: " + characteristic.getUuid().toString() );
            if ( characteristic.getUuid().equals( CHAR_CONTROLLER_SENSOR ) ) {
                if ( mResultCallback != null ) {
                    // Each sensor notification value is wrapped in a new DataChar for the
                    // listener.
                    mResultCallback.dataReceived( new DataChar( characteristic.getValue() ) );
                }
            }
            else if ( characteristic.getUuid().equals( CHAR_CONTROLLER_STATUS ) ) {
                if ( mResultCallback != null ) {
                    mResultCallback.controllerStatusReceived( new StatusChar( characteristic.getValue() ) );
                }
            }
        };

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor,
                int status)  {
            // Completes SetNotificationCommand. The key is the owning characteristic's UUID,
            // because that is the UUID the notification Command was built with.
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.w( TAG, "onDescriptorWrite received: " + status);
            mCommandHandler.Received(descriptor.getCharacteristic().getUuid(), null,
                    status == BluetoothGatt.GATT_SUCCESS);

        }

    };

    /**
     * Lets a client in the same process get this service object and call its methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mManager = ( BluetoothManager ) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // Background thread whose looper runs CommandHandler, so commands that block in wait do
        // not block the thread that created mHandler.
        HandlerThread thread = new HandlerThread("Thread name", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        mCommandHandler = new CommandHandler(looper);
        // Bound to the thread running onCreate; delayed connects and scan restarts run there.
        mHandler = new Handler();

        mDeviceInformationProfile = new DeviceInformation();
        mBatteryProfile = new Battery();

        // mFoundDevice is still null, so 1500 ms later Connect starts the first scan.
        DelayedConnect();
    }

    public void RegisterControllerFoundCallback( IControllerFound callback ) {
        // Replaces any earlier listener; only one is kept.
        mControllerFoundCallback = callback;
    }

    public void RegisterResultCallback( IReceiveCommunication callback ) {
        mResultCallback = callback;
    }

    /**
     * Forwards a numeric code to the listener, on whichever thread calls it, often the
     * CommandHandler thread; nothing happens without a listener.
     */
    public void SendStatusResult( int result ) {
        if ( mResultCallback != null ) {
            mResultCallback.statusReceived(result);
        }
    }

    /**
     * The setters below each queue one WriteCommand with a fixed command number and one parameter
     * byte. For example, SetTrainingLevel(3) writes {4, 3}.
     */
    public void SetTrainingLevel( byte level ) {
        WriteCommand(4, level);
    }

    /**
     * Queues two OTA control writes. isGoingOTA is set on the caller's thread before either write
     * runs, so a link drop caused by them rescans instead of reconnecting.
     */
    public void SetOTA() {

        byte[] param1 = new byte[4];
        param1[0] = 0x04;
        param1[1] = 0x01;
        param1[2] = 0x02;
        param1[3] = 0x04;

        WriteOTACommand(param1);

        isGoingOTA = true;

        byte[] param2 = new byte[1];
        param2[0] = 0x01;
        WriteOTACommand(param2);



    }

    /**
     * Queues the start command, every image packet and the end command in order. Because commands
     * run one at a time, each packet waits for the previous write to complete or time out.
     */
    public void BeginOTA() {

        byte[] param1 = new byte[1];
        param1[0] = 0x00;

        WriteOTACommand(param1);

        Environment.getExternalStorageDirectory();
        byte[] buffer = new byte[20];
        DataInputStream dis;
        int bytesRead = 0;

        try {
            // Reads the firmware image from the app's raw resources.
            InputStream image = getResources().openRawResource(R.raw.app);
            dis = new DataInputStream(image);

            // Packets are at most 20 bytes. For a 45-byte image this sends 20 bytes, then 20, then
            // a copied 5-byte packet, and stops.
            bytesRead = dis.read( buffer );
            while ( bytesRead > 0 ) {

                WriteOTAData(buffer);

                // A new array per packet, because each queued command keeps the array it was given
                // until it runs.
                buffer = new byte[20];

                bytesRead = dis.read( buffer );
                // A short read is the last packet of the image
                if ( bytesRead > 0 && bytesRead < 20 ) {
                    byte[] finalBytes = new byte[bytesRead];

                    System.arraycopy(buffer, 0, finalBytes, 0, bytesRead);

                    WriteOTAData(finalBytes);

                    break;
                }

            }

            // The stream is closed only on this path; an exception skips straight to the catch.
            dis.close();

            // Set from the command queue after the last packet, so that only the end command
            // completes the update
            mCommandHandler.post(new Runnable() {
                @Override
                public void run() {
                    isLeavingOTA = true;
                }
            });

            // Queued after the flag Runnable, so its completion sends status 56 and clears the OTA
            // state.
            byte[] packetEndBytes = new byte[1];
            packetEndBytes[0] = 0x03;

            WriteOTACommand(packetEndBytes);

        } catch(Exception e) {
            // Any failure reading the image is logged, and the end command is not queued.
            FirebaseCrash.log("OTA Exception");
            e.printStackTrace();
        }

    }

    /**
     * Sends command 1 with a zero parameter, as do Calibrate, Record, Play, Pause and Rewind with
     * their own command numbers.
     */
    public void SetReference() {
        WriteCommand(1, (byte) 0 );
    }

    public void Calibrate() {
         WriteCommand(7, (byte) 0 );
    }

    public void Record() {
        WriteCommand(8, (byte) 0 );
    }

    public void Play() {
        WriteCommand(9, (byte) 0 );
    }

    public void Pause() {
        WriteCommand(10, (byte) 0 );
    }

    public void Rewind() {
        WriteCommand(11, (byte) 0 );
    }

    /**
     * The byte is passed to the controller as is; no range check is made here.
     */
    public void Seek( byte percentage ) {
        WriteCommand(12, percentage );
    }

    public void SetVibrationMode( byte vibrationMode ) {
        WriteCommand(2, vibrationMode );
    }

    public void SetVibrationLevel( byte vibrationLevel ) {
        WriteCommand(3, vibrationLevel );
    }

    public void SetRelaxMode( byte value ) {
        WriteCommand(5, value);
    }

    public void SetSleepMode( byte value ) {
        WriteCommand(6, value);
    }

    public void SetLEDMode( byte value ) {
        WriteCommand(13, value);
    }



    /**
     * Does nothing before the first Connect. The result arrives later through batteryLevelReceived
     * if Battery.Process accepts the read.
     */
    public void GetBatteryLevel() {
        if ( mBluetoothGatt != null ) {

            ReadCharacteristic(Battery.SERVICE, Battery.CHAR_MEASUREMENT);

        }
    }

    /**
     * Starts or stops the LE scan and reports status 4 or 5. Starting also schedules one restart
     * after SCAN_WAIT_PERIOD_MS, which stops and starts the scan only while mBluetoothGatt is
     * still null, that is, before any Connect has opened a GATT.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            SendStatusResult(4);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( mBluetoothGatt == null && mManager != null && mManager.getAdapter() != null ) {
                        mManager.getAdapter().stopLeScan(mLeScanCallback);
                        mManager.getAdapter().startLeScan(mLeScanCallback);
                        FirebaseCrash.log("Restarting Scan");
                    }
                }
            }, SCAN_WAIT_PERIOD_MS);
            // Set before startLeScan so the first results are not ignored by the scan callback.
            isScanning = true;

            if ( mManager != null && mManager.getAdapter() != null ) {
                FirebaseCrash.log("Starting Scan");
                mManager.getAdapter().startLeScan( mLeScanCallback );
            }

        }
        else {
            // Cleared first so results already in flight are ignored.
            isScanning = false;
            SendStatusResult(5);

            if ( mManager != null && mManager.getAdapter() != null ) {
                FirebaseCrash.log("Stopping Scan");
                mManager.getAdapter().stopLeScan( mLeScanCallback );
            }

        }
    }

    /**
     * Public way for a client, such as the mControllerFoundCallback receiver, to choose a device;
     * it stops scanning, cancels classic discovery and connects.
     */
    public void SelectController( BluetoothDevice device ) {
        scanLeDevice( false );
        mFoundDevice = device;
        mMacId = mFoundDevice.getAddress();
        mManager.getAdapter().cancelDiscovery();
        FirebaseCrash.log("Connecting To Controller " + device.getName());
        Connect(false);
    }

    /**
     * Reports status 51, resets collected device information and tries Connect after 1500 ms. With
     * no device stored, that attempt becomes a new scan.
     */
    public void DelayedConnect() {
        SendStatusResult( 51 );
        mDeviceInformationProfile = new DeviceInformation();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Connect( false );
            }
        }, 1000 + 500);
    }

    /**
     * Returns true only when a GATT connection was started. It does nothing while a connect is
     * pending or the service is being destroyed, and it scans when no device is stored.
     */
    public boolean Connect( boolean autoConnect ) {

        boolean result = false;
        if ( ! isConnecting && ! isTerminatingConnection ) {
            SendStatusResult( 3 );

            if ( mFoundDevice == null ) {
                FirebaseCrash.log("Connect Device Not Found.  Restarting Scan ");
                scanLeDevice(true);
            }
            else {
                isConnecting = true;
                FirebaseCrash.log("Connecting To Gatt");
                // Passes false for auto-connect, so the attempt fails rather than waits if the
                // device is out of range; the failure comes back through onConnectionStateChange.
                mBluetoothGatt = mFoundDevice.connectGatt(mContext, false, gattCallback);
                // Clears the GATT's cached service table so the discovery that follows reads fresh
                // services.
                refreshDeviceCache();
                result = true;
            }
        }
        return result;
    }

    /**
     * Queues five reads that run one after another. Each completion goes through
     * DeviceInformation.Process, which decides when deviceInfoReceived is called.
     */
    public void ReadDeviceInformation() {
        if ( mBluetoothGatt != null ) {
            ReadCharacteristic(DeviceInformation.SERVICE,
                    DeviceInformation.CHAR_MANUFACTURER_NAME);
            ReadCharacteristic(DeviceInformation.SERVICE,
                    DeviceInformation.CHAR_SERIAL_NUMBER);
            ReadCharacteristic(DeviceInformation.SERVICE,
                    DeviceInformation.CHAR_FIRMWARE_REVISION);
            ReadCharacteristic(DeviceInformation.SERVICE,
                    DeviceInformation.CHAR_HARDWARE_REVISION);
            ReadCharacteristic(DeviceInformation.SERVICE, DeviceInformation.CHAR_MODEL_NUMBER);
        }
    }

    /**
     * Calls the hidden BluetoothGatt "refresh" method by reflection. getMethod throws, rather than
     * returning null, when it is absent, so that case ends in the catch and returns false.
     */
    public boolean refreshDeviceCache(){
        try {
            Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean isRefreshed = (Boolean) refreshMethod.invoke(mBluetoothGatt);
                if ( isRefreshed ) {
                    Log.d(TAG, "Bluetooth refresh cache");
                }
                return isRefreshed;
            }
        }
        catch (Exception e) {
            FirebaseCrash.log("Refresh exception");
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Drops queued commands, though not the one running, and asks for a disconnect.
     * onConnectionStateChange then closes the GATT and schedules a reconnect.
     */
    public void Close() {
        if (mBluetoothGatt != null) {
            mCommandHandler.removeCallbacksAndMessages(null);
            mBluetoothGatt.disconnect();
        }

    }

    /**
     * Enables notifications for a controller-service characteristic both locally and on the
     * device, by writing the client-config descriptor. It returns whether the write was accepted,
     * and onDescriptorWrite completes it.
     */
    public boolean SetNotification( UUID characteristicId ) {

        boolean bResult = false;

        // Get the controller service from the Bluetooth GATT instance
        BluetoothGattService controllerService = mBluetoothGatt.getService(SERVICE_CONTROLLER);

        if (controllerService != null) {

            // Select the correct characteristic
            BluetoothGattCharacteristic controllerChar = controllerService.getCharacteristic( characteristicId );

            // Enable characteristic notification
            mBluetoothGatt.setCharacteristicNotification(controllerChar, true );
            // Set the BluetoothGattDescriptor Value to ENABLE_NOTIFICATION_VALUE
            BluetoothGattDescriptor desc = controllerChar.getDescriptor(CLIENT_CONFIG);

            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Returns false when the stack refuses the write, for example while another GATT
            // operation is in progress, which the one-at-a-time queue avoids.
            bResult = mBluetoothGatt.writeDescriptor(desc);

        }

        return bResult;
    }

    /**
     * Runs one queued Command at a time on its looper thread. handleMessage holds the monitor from
     * Execute until wait releases it, so Received, called from a GATT callback, cannot run before
     * the wait begins and its notify is never lost.
     */
    class CommandHandler extends Handler {

        /**
         * The data, success flag and current command are shared by the two synchronized methods
         * and reset for each new command.
         */
        byte[] mCurrentData = null;
        Command mCurrentCommand = null;
        boolean isExecutionSuccessful = false;

        public CommandHandler ( Looper looper ) {
            super( looper );
        }


        /**
         * Called from GATT callbacks. Only a callback whose UUID equals the running command's
         * wakes it, and a failed status wakes it with isExecutionSuccessful still false. Returns
         * whether the UUID matched.
         */
        public synchronized boolean Received( UUID commandId, byte[] data, boolean isSuccessful ) {

            boolean isMatchingCommand = false;
            mCurrentData = null;
            if ( mCurrentCommand != null ) {
                if (mCurrentCommand.getUUID().compareTo(commandId) == 0) {
                    isMatchingCommand = true;
                    if  ( isSuccessful ) {
                        Log.d("BLE", "Command Received");
                        mCurrentData = data;
                        isExecutionSuccessful = true;
                    }
                    notify();
                }
            }

            return isMatchingCommand;
        }


        @Override
        public synchronized void handleMessage(Message msg)
        {
            // Messages sent by this class always carry a Command; posted Runnables run directly
            // and never reach this method.
            mCurrentCommand = ( Command ) msg.obj;
            mCurrentData = null;
            isExecutionSuccessful = false;

            // When the action cannot start, completion is reported at once as failed, with no
            // wait.
            if ( ! mCurrentCommand.Execute() ) {
                Log.d("BLE", "Command Failed Executing");
                mCurrentCommand.CompleteCommand(false, null);
            }
            else {
                Log.d("BLE", "Command Executed");
                // Wait for call back
                try {
                    // Wakes on notify from Received or after getTimeoutMs; a timeout leaves
                    // isExecutionSuccessful false, so the command completes as failed.
                    this.wait(mCurrentCommand.getTimeoutMs());
                } catch (Exception e) {
                    FirebaseCrash.log("Waiting on command failed");
                    Log.d("BLE", "Waiting on command failed");
                }

                // Completion callbacks run on this thread before the next queued message starts.
                mCurrentCommand.CompleteCommand(isExecutionSuccessful, mCurrentData);
            }
        }
    }

    /**
     * Queues a notification enable. The action always reports success, so a refused descriptor
     * write shows up as a timeout after 3000 ms. Any failure closes the link, and the sensor
     * characteristic's success sends status 1.
     */
    public boolean SetNotificationCommand ( final UUID characteristicId ) {

        Message m = mCommandHandler.obtainMessage(0, new Command(characteristicId,
                new IExecuteAction() {
                    public boolean Action() {
                        Log.d(TAG, "Setting Notification For UUID " + characteristicId.toString());

                        SetNotification(characteristicId);
                        return true;
                    }
                }, new ICommandAction() {

            public void Action( UUID commandId, boolean isSuccessful, byte[] data ) {
                FirebaseCrash.log("Notification of Char " + commandId.toString() + " is " + isSuccessful);
                if (isSuccessful == false) {
                    Log.d(TAG, "Setting Notification For UUID " + commandId.toString() + " failed.");
                    Close();
                }
                else {

                    if ( commandId.equals(CHAR_CONTROLLER_SENSOR)) {
                        SendStatusResult(1);
                        FirebaseCrash.log("Connection Complete");
                    }
                }
            }
        }, COMMAND_WAIT_PERIOD_MS));

        mCommandHandler.sendMessage(m);

        return true;
    }

    /**
     * Queues a write of {command, param} to the command point, then reports 0xFE on success or
     * 0xFF on failure or timeout.
     */
    public boolean WriteCommand( final int command, final byte param ) {

        Message m = mCommandHandler.obtainMessage(0, new Command(CHAR_CONTROLLER_COMMAND_POINT,
                new IExecuteAction() {
                    public boolean Action() {
                        // Fails, as a refused write does, until a controller is connected and its services found
                        BluetoothGattService controllerService = mBluetoothGatt != null ? mBluetoothGatt.getService(SERVICE_CONTROLLER) : null;
                        if ( controllerService == null ) {
                            return false;
                        }
                        BluetoothGattCharacteristic commandPointCharacteristic = controllerService.getCharacteristic( CHAR_CONTROLLER_COMMAND_POINT );

                        // The command number is cast to a byte, so values above 255 keep only
                        // their low 8 bits.
                        byte[] byteArray = new byte[] { ( byte ) command, param };

                        commandPointCharacteristic.setValue(byteArray);

                        return mBluetoothGatt.writeCharacteristic(commandPointCharacteristic);
                    }
                }, new ICommandAction() {

            public void Action( UUID commandId, boolean isSuccessful, byte[] data ) {
                FirebaseCrash.log("Wrote of command " + command + " is " + isSuccessful);
                SendStatusResult(isSuccessful ? 0xFE : 0xFF );
            }
        }, COMMAND_WAIT_PERIOD_MS));

        mCommandHandler.sendMessage(m);

        return true;
    }

    /**
     * Queues a write of the given bytes to the OTA control characteristic. Completion reports 0xC8
     * on success or 0xC9 otherwise, and when isLeavingOTA is set it first clears the OTA state and
     * reports 56.
     */
    public boolean WriteOTACommand( final byte[] data ) {

        Message m = mCommandHandler.obtainMessage(0, new Command(CHAR_OTA_CONTROL,
                new IExecuteAction() {
                    public boolean Action() {
                        BluetoothGattService otaService = mBluetoothGatt != null ? mBluetoothGatt.getService(OTA_SERVICE) : null;
                        if ( otaService == null ) {
                            return false;
                        }
                        BluetoothGattCharacteristic otaCharacteristic = otaService.getCharacteristic( CHAR_OTA_CONTROL );

                        otaCharacteristic.setValue(data);

                        return mBluetoothGatt.writeCharacteristic(otaCharacteristic);
                    }
                }, new ICommandAction() {

            public void Action( UUID commandId, boolean isSuccessful, byte[] data ) {
                if ( isLeavingOTA ) {
                    // Clearing the device makes the next Connect scan again. Clearing the flags
                    // lets later disconnects reconnect normally.
                    mFoundDevice = null;
                    isLeavingOTA = false;
                    isGoingOTA = false;
                    isOTA = false;


                    SendStatusResult( 56 );
                }

                Log.d( TAG, "Write OTA " + isSuccessful );
                SendStatusResult(isSuccessful ? 0xC8 : 0xC9 );
            }
        }, COMMAND_WAIT_PERIOD_MS));

        mCommandHandler.sendMessage(m);

        return true;
    }

    /**
     * Queues one image packet to the OTA data characteristic and reports 0xCA on success or 0xCB
     * otherwise. The action expects both mBluetoothGatt and the OTA service to exist.
     */
    public boolean WriteOTAData( final byte[] data ) {

        Message m = mCommandHandler.obtainMessage(0, new Command(CHAR_OTA_DATA,
                new IExecuteAction() {
                    public boolean Action() {
                        BluetoothGattService otaService = mBluetoothGatt.getService(OTA_SERVICE);
                        BluetoothGattCharacteristic otaCharacteristic = otaService.getCharacteristic( CHAR_OTA_DATA );

                        boolean success = false;
                        if ( otaCharacteristic != null ) {
                            otaCharacteristic.setValue(data);
                            success = mBluetoothGatt.writeCharacteristic(otaCharacteristic);
                        }
                        return success;
                    }
                }, new ICommandAction() {

            public void Action( UUID commandId, boolean isSuccessful, byte[] data ) {

                SendStatusResult(isSuccessful ? 0xCA : 0xCB );
            }
        }, COMMAND_WAIT_PERIOD_MS));

        mCommandHandler.sendMessage(m);

        return true;
    }


    /**
     * Queues a read of one characteristic; the Command is keyed by the characteristic UUID so
     * onCharacteristicRead can wake it.
     */
    public boolean ReadCharacteristic( final UUID serviceUUID, final UUID characteristicUUID) {

        Message m = mCommandHandler.obtainMessage(0, new Command( characteristicUUID ,
                    new IExecuteAction() {
                            public boolean Action() {
                                boolean result = false;
                                BluetoothGattService controllerService = mBluetoothGatt.getService(serviceUUID);
                                if ( controllerService != null ) {
                                    BluetoothGattCharacteristic deviceInformationChar = controllerService.getCharacteristic(characteristicUUID);
                                    if (deviceInformationChar != null) {
                                        Log.d("BLE", "Sending Read Characteristics" + String.valueOf( characteristicUUID) );
                                        result = mBluetoothGatt.readCharacteristic(deviceInformationChar);
                                    } else {
                                        Log.d("BLE", "Characteristic Is Null");
                                    }
                                }
                                else {
                                    Log.d("BLE", "Service Is Null");
                                }
                                return result;
                            }
                        }, new ICommandAction() {

                            public void Action(UUID commandId, boolean isSuccessful, byte[] data) {

                                FirebaseCrash.log("Read of Char " + characteristicUUID.toString() + " is " + isSuccessful + " with value of " + ( data != null ? new String( data ) : "null" ) );
                                if ( isSuccessful ) {
                                    // Every successful read is offered to both profiles; each
                                    // Process decides whether the UUID is its own and whether to
                                    // notify the listener.
                                    if (mDeviceInformationProfile.Process(commandId, data)) {
                                        mResultCallback.deviceInfoReceived(mDeviceInformationProfile);
                                    }
                                    if (mBatteryProfile.Process(commandId, data)) {
                                        mResultCallback.batteryLevelReceived(mBatteryProfile);
                                    }
                                }
                            }
                        }, COMMAND_WAIT_PERIOD_MS));

        mCommandHandler.sendMessage(m);

        return true;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Asks the system to recreate the service if its process is killed while started.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set first so that callbacks or timers that fire during teardown cannot start a new
        // connection.
        isTerminatingConnection = true;
        if ( mBluetoothGatt != null ) {
            mBluetoothGatt.disconnect();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // Cancels scheduled reconnects and scan restarts before stopping the scan.
        mHandler.removeCallbacksAndMessages(null);
        scanLeDevice(false);
        // Ends the command thread; commands still queued are dropped without completion.
        mCommandHandler.getLooper().quit();
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Return the communication channel to the service.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


}
