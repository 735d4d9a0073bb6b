/*
 * Holds the latest level read from the standard Bluetooth Battery Service: Process stores the
 * first byte of a Battery Level value and returns true, and it ignores any other characteristic.
 */
package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

import java.util.UUID;

public class Battery {
	//Battery Service
	public final static UUID SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public final static UUID CHAR_MEASUREMENT = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	private byte mBatteryLevel;
	public boolean Process(UUID charUUID,byte[] value)
	{
		boolean result = false;
		if (CHAR_MEASUREMENT.equals(charUUID))
		{
			mBatteryLevel = value[0];
			result = true;
		}
		return result;
	}
	public byte getBatteryLevel() {
		return mBatteryLevel;
	}
	
	
}
