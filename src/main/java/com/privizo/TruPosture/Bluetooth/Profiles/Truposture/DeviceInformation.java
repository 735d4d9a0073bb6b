/*
 * Caches the text fields of the standard Bluetooth Device Information service. Process checks the
 * characteristic UUID against the five known ones. On a match it stores the value as a string in
 * that field and returns true; for any other UUID it returns false and changes nothing. Each
 * getter returns null until its characteristic has been processed.
 */
package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

import java.util.UUID;

public class DeviceInformation {
	//Device Information
	public final static UUID SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public final static UUID CHAR_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public final static UUID CHAR_MODEL_NUMBER = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public final static UUID CHAR_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	public final static UUID CHAR_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	public final static UUID CHAR_FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	
	/**
	 * Each field keeps only the latest value, because a later Process call for the same UUID
	 * overwrites it.
	 */
	private String mFirmwareRevision;
	private String mHardwareRevision;
	private String mManufacturerName;
	private String mModelNumber;
	private String mSerialNumber;
	
	
	public boolean Process(UUID charUUID, byte[] value)
	{
		boolean result = false;
		// The bytes are decoded with the platform default charset before the UUID is checked, so
		// this conversion also runs for UUIDs that match nothing.
		String data = new String(value);
		if (CHAR_FIRMWARE_REVISION.equals(charUUID))
		{
			mFirmwareRevision = data;
			result = true;
		}
		else if (CHAR_HARDWARE_REVISION.equals(charUUID))
		{
			mHardwareRevision = data;
			result = true;
		}
		else if (CHAR_SERIAL_NUMBER.equals(charUUID))
		{
			mSerialNumber = data;
			result = true;
		}
		else if (CHAR_MODEL_NUMBER.equals(charUUID))
		{
			mModelNumber = data;
			result = true;
		}
		else if (CHAR_MANUFACTURER_NAME.equals(charUUID))
		{
			mManufacturerName = data;
			result = true;
		}
		return result;
	}
	
	
	public String getFirmwareRevision() {
		return mFirmwareRevision;
	}

	public String getModelNumber() {
		return mModelNumber;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public String getHardwareRevision() {
		return mHardwareRevision;

	}
	
	public String getManufacturerName() {
		return mManufacturerName;

	}
}
