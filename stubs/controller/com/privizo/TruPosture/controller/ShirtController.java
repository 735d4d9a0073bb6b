// Stand-in for the posture shirt's Bluetooth LE controller, a device that can't be had here.
// It advertises to the app's LE scans on the main looper, as a phone's scanner reports, and answers
// every GATT call of ShadowControllerGatt later, from a thread of its own, as a phone's Bluetooth
// stack does. Each answer is computed from what it was given or sent.
package com.privizo.TruPosture.controller;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ShirtController {
    public static final UUID CONTROLLER = uuid("180b"), STATUS = uuid("2a55"), SENSOR = uuid("2a56"),
            COMMAND_POINT = uuid("2a58"), CLIENT_CONFIG = uuid("2902"), DEVICE_INFORMATION = uuid("180a"),
            BATTERY = uuid("180f"), BATTERY_LEVEL = uuid("2a19");
    public static final UUID OTA = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    public static final UUID OTA_CONTROL = UUID.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    public static final UUID OTA_DATA = UUID.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");
    // manufacturer, model, serial number, hardware and firmware revision, in this order
    static final UUID[] INFORMATION = {uuid("2a29"), uuid("2a24"), uuid("2a25"), uuid("2a27"), uuid("2a26")};
    static final int ADVERTISING_INTERVAL_MS = 250, CONNECT_MS = 100, RESTART_MS = 200, REMOTE_DISCONNECT = 19;

    static final List<ShirtController> sControllers = new CopyOnWriteArrayList<>();
    final BluetoothDevice mDevice;
    final String mName;
    final byte[] mSerial;
    final Map<UUID, byte[]> mValues = new HashMap<>();
    final List<byte[]> mCommands = new ArrayList<>();
    final List<UUID> mNotifying = new ArrayList<>();
    final ByteArrayOutputStream mFirmware = new ByteArrayOutputStream();
    final ScheduledExecutorService mRadio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "controller");
        thread.setDaemon(true);
        return thread;
    });
    final Handler mAdvertiser = new Handler(Looper.getMainLooper());
    byte[] mStatus = new byte[19];
    BluetoothGatt mGatt;
    volatile boolean mPowered, mConnected;
    boolean mOTA, mOTAArmed, mReceivingImage, mFailWrites;

    public ShirtController(String name, String address, byte[] serial) {
        mName = name;
        mSerial = serial;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            ((ShadowControllerGatt) Shadow.extract(gatt)).mController = this;
            later(0, () -> mGatt = gatt);
            later(CONNECT_MS, () -> {
                if (mPowered && gatt == mGatt) connected();
            });
        });
        mValues.put(BATTERY_LEVEL, new byte[]{100});
        sControllers.add(this);
    }

    /** Ends every controller's thread and advertising, so that nothing of one test reaches the next. */
    public static void RemoveAll() throws InterruptedException {
        for (ShirtController controller : sControllers) {
            controller.mAdvertiser.removeCallbacks(controller.mAdvertise);
            controller.mRadio.shutdownNow();
            controller.mRadio.awaitTermination(1, TimeUnit.SECONDS);
        }
        sControllers.clear();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDeviceInformation(String manufacturer, String model, String serialNumber, String hardware, String firmware) {
        String[] values = {manufacturer, model, serialNumber, hardware, firmware};
        later(0, () -> {
            for (int i = 0; i < values.length; i++) mValues.put(INFORMATION[i], values[i].getBytes());
        });
    }

    public void setBatteryLevel(int level) {
        later(0, () -> mValues.put(BATTERY_LEVEL, new byte[]{(byte) level}));
    }

    public void powerOn() {
        later(0, () -> {
            mPowered = true;
            if (mGatt != null) connected();
        });
        mAdvertiser.post(mAdvertise);
    }

    public void powerOff() {
        mAdvertiser.removeCallbacks(mAdvertise);
        later(0, () -> {
            mPowered = false;
            drop(8);
        });
    }

    public void failWrites(boolean fail) {
        later(0, () -> mFailWrites = fail);
    }

    /** Keeps these 19 bytes as its status and notifies them. */
    public void notifyStatus(byte[] status) {
        later(0, () -> {
            mStatus = status.clone();
            notify(STATUS, mStatus);
        });
    }

    /** Notifies a 20-byte sensor packet. */
    public void notifySensor(byte[] packet) {
        later(0, () -> notify(SENSOR, packet.clone()));
    }

    /** The commands written to the command point and the OTA control, in order. */
    public List<byte[]> getCommands() {
        return call(() -> new ArrayList<>(mCommands));
    }

    public byte[] getFirmware() {
        return call(mFirmware::toByteArray);
    }

    public byte[] getStatus() {
        return call(() -> mStatus.clone());
    }

    final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (!mConnected) {
                // Only callbacks passed to startLeScan get these reports, each with a fixed RSSI
                // of -60. On Android, a BluetoothLeScanner ScanCallback also receives
                // advertisements, and the RSSI is measured.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()))
                    callback.onLeScan(mDevice, -60, scanRecord());
            }
            mAdvertiser.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, the device name, then manufacturer data that ends with the 8 serial bytes at 23..30. */
    byte[] scanRecord() {
        byte[] record = new byte[31];
        byte[] name = mDevice.getName().getBytes();
        int length = Math.min(name.length, 16);
        System.arraycopy(new byte[]{2, 1, 6, (byte) (length + 1), (byte) (length < name.length ? 8 : 9)}, 0, record, 0, 5);
        System.arraycopy(name, 0, record, 5, length);
        record[5 + length] = (byte) (25 - length);
        record[6 + length] = (byte) 0xFF;
        System.arraycopy(mSerial, 0, record, 23, 8);
        return record;
    }

    BluetoothGattCallback callback() {
        return ((ShadowControllerGatt) Shadow.extract(mGatt)).getGattCallback();
    }

    void connected() {
        mConnected = true;
        mNotifying.clear();
        callback().onConnectionStateChange(mGatt, 0, BluetoothProfile.STATE_CONNECTED);
    }

    void drop(int status) {
        if (mGatt != null && mConnected) {
            mConnected = false;
            callback().onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED);
        }
        mGatt = null;
    }

    void restart(boolean ota) {
        later(RESTART_MS, () -> {
            drop(REMOTE_DISCONNECT);
            mOTA = ota;
            shadowOf(mDevice).setName(ota ? "OTA" : mName);
        });
    }

    /** Runs on the controller's thread after this many real milliseconds; what the app throws there is printed, as a phone's log would show its crash. */
    void later(long ms, Runnable runnable) {
        if (!mRadio.isShutdown()) mRadio.schedule(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        BluetoothGattService ota = service(OTA);
        write(ota, OTA_CONTROL);
        services.add(ota);
        if (mOTA) {
            write(ota, OTA_DATA);
            return services;
        }
        BluetoothGattService controller = service(CONTROLLER);
        for (UUID id : new UUID[]{STATUS, SENSOR}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            controller.addCharacteristic(characteristic);
        }
        write(controller, COMMAND_POINT);
        BluetoothGattService information = service(DEVICE_INFORMATION);
        for (UUID id : INFORMATION) read(information, id);
        BluetoothGattService battery = service(BATTERY);
        read(battery, BATTERY_LEVEL);
        services.addAll(Arrays.asList(controller, information, battery));
        return services;
    }

    static BluetoothGattService service(UUID id) {
        return new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    static void write(BluetoothGattService service, UUID id) {
        service.addCharacteristic(new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    static void read(BluetoothGattService service, UUID id) {
        service.addCharacteristic(new BluetoothGattCharacteristic(id, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
    }

    // The calls of ShadowControllerGatt; each answers on the controller's thread, after the call.

    void discoverServices(BluetoothGatt gatt, ShadowControllerGatt shadow) {
        later(0, () -> {
            if (gatt != mGatt || !mConnected) return;
            shadow.mServices = services();
            callback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        byte[] value = descriptor.getValue().clone();
        later(0, () -> {
            if (gatt != mGatt || !mConnected) return;
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                mNotifying.add(descriptor.getCharacteristic().getUuid());
            callback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
    }

    void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        later(0, () -> {
            if (gatt != mGatt || !mConnected) return;
            byte[] value = mValues.get(characteristic.getUuid());
            characteristic.setValue(value);
            callback().onCharacteristicRead(gatt, characteristic, value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
        });
    }

    void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        UUID id = characteristic.getUuid();
        later(0, () -> {
            if (gatt != mGatt || !mConnected) return;
            callback().onCharacteristicWrite(gatt, characteristic, mFailWrites ? BluetoothGatt.GATT_FAILURE : BluetoothGatt.GATT_SUCCESS);
            if (mFailWrites) return;
            if (id.equals(OTA_DATA)) {
                if (mReceivingImage) mFirmware.write(value, 0, value.length);
                return;
            }
            mCommands.add(value);
            if (id.equals(OTA_CONTROL)) control(value);
            else command(value[0], value[1]);
        });
    }

    void disconnect(BluetoothGatt gatt) {
        later(0, () -> {
            if (gatt == mGatt) drop(BluetoothGatt.GATT_SUCCESS);
        });
    }

    void close(BluetoothGatt gatt) {
        later(0, () -> {
            // In this stub, closing a gatt while connected leaves it connected and its callback
            // still called. On Android, close() unregisters the callback, so no further events
            // arrive.
            if (gatt == mGatt && !mConnected) mGatt = null;
        });
    }

    void control(byte[] value) {
        if (!mOTA) {
            if (Arrays.equals(value, new byte[]{4, 1, 2, 4})) mOTAArmed = true;
            else if (mOTAArmed && Arrays.equals(value, new byte[]{1})) {
                mOTAArmed = false;
                restart(true);
            }
        } else if (value[0] == 0) {
            mFirmware.reset();
            mReceivingImage = true;
        } else if (value[0] == 3 && mReceivingImage) {
            mReceivingImage = false;
            restart(false);
        }
    }

    void command(byte command, byte param) {
        int[] offsets = {-1, -1, 2, 5, 4, 3, 6};
        if (command >= 2 && command <= 6) mStatus[offsets[command]] = param;
        else if (command >= 8 && command <= 10) mStatus[7] = (byte) ((command - 7) % 3);
        else if (command == 11 || command == 12) {
            long recording = (mStatus[8] & 0xFFL) | (mStatus[9] & 0xFFL) << 8 | (mStatus[10] & 0xFFL) << 16 | (mStatus[11] & 0xFFL) << 24;
            long position = command == 11 ? 0 : recording * param / 100;
            for (int i = 0; i < 4; i++) mStatus[12 + i] = (byte) (position >> (8 * i));
        } else return;
        notify(STATUS, mStatus.clone());
    }

    void notify(UUID id, byte[] value) {
        if (!mConnected || !mNotifying.contains(id)) return;
        BluetoothGattCharacteristic characteristic = ((ShadowControllerGatt) Shadow.extract(mGatt)).getService(CONTROLLER).getCharacteristic(id);
        characteristic.setValue(value);
        callback().onCharacteristicChanged(mGatt, characteristic);
    }

    <T> T call(java.util.concurrent.Callable<T> callable) {
        try {
            return mRadio.submit(callable).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
