/*
 * Callback that receives a found Bluetooth device together with its signal strength as raw bytes.
 */
package com.privizo.TruPosture.Bluetooth;

import android.bluetooth.BluetoothDevice;

public interface IControllerFound {
	 public void OnFoundController(BluetoothDevice device, byte[] rssi);
}
