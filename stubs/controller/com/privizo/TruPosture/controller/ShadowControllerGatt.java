// Stand-in's half inside the app: Robolectric's shadow of BluetoothGatt, registered in
// src/test/resources/robolectric.properties. It hands each GATT call to the ShirtController that
// the connection was made to, which answers later through the app's BluetoothGattCallback.
package com.privizo.TruPosture.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowControllerGatt extends ShadowBluetoothGatt {
    @RealObject BluetoothGatt mGatt;
    volatile ShirtController mController;
    volatile List<BluetoothGattService> mServices = new ArrayList<>();

    @Implementation
    protected boolean discoverServices() {
        mController.discoverServices(mGatt, this);
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return mServices;
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : mServices)
            if (service.getUuid().equals(uuid)) return service;
        return null;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // This stub always returns true and registers nothing, unlike Android, where this call is
        // what lets notifications reach the callback. Here only the descriptor write decides what
        // ShirtController notifies.
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        mController.writeDescriptor(mGatt, descriptor);
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        mController.readCharacteristic(mGatt, characteristic);
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        mController.writeCharacteristic(mGatt, characteristic);
        return true;
    }

    @Implementation
    protected void disconnect() {
        mController.disconnect(mGatt);
    }

    @Implementation
    protected void close() {
        mController.close(mGatt);
    }
}
