/*
 * Unpacks a device status packet into fixed fields. Single bytes at indices 0 to 7 and 16 to 18
 * become mode and minute values, and bytes 8 to 15 form two 32-bit integers. The constructor reads
 * every field at once, so the array must hold at least 19 bytes. The getters only return those
 * stored values.
 */
package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

public class StatusChar {
	/**
	 * These are byte offsets into the status array, not mode values; offsets 8 to 15 are read
	 * directly in the constructor.
	 */
	private final byte ALARM_MODE = 0;
	private final byte STATE_MODE = 1;
	private final byte VIBRATION_MODE = 2;
	private final byte RELAX_MODE = 3;
	private final byte TRAINING_MODE = 4;
	private final byte VIBRATION_INTENSITY = 5;
	private final byte SLEEP_MODE = 6;
	private final byte RECORDING_MODE = 7;
	private final byte CHARGING_MODE = 16;
	private final byte SLEEP_MINUTES = 17;
	private final byte STATE_MINUTES = 18;

	private byte mAlarmMode;
	private byte mVibrationMode;
	private byte mTrainingMode;
	private byte mStateMode;
	private byte mRelaxMode;
	private byte mVibrationIntensity;
	private byte mSleepMode;
	private byte mRecordingMode;
	private int  mRecordingTime;
	private int  mPlaybackPosition;
	private byte mChargingMode;
	private byte mSleepMinutes;
	private byte mStateMinutes;
	
	public StatusChar(byte status[]) {
		this.mAlarmMode = status[ALARM_MODE];
		this.mVibrationMode = status[VIBRATION_MODE];
		this.mTrainingMode = status[TRAINING_MODE];
		this.mStateMode = status[STATE_MODE];
		this.mRelaxMode = status[RELAX_MODE];
		this.mVibrationIntensity = status[VIBRATION_INTENSITY];
		this.mSleepMode = status[SLEEP_MODE];
		this.mRecordingMode = status[RECORDING_MODE];
		// Little-endian, with byte 8 least significant: bytes 8 to 11 of 0x10,0x01,0x00,0x00 give
		// 16 + 256 = 272. Masking each byte with 0xFF stops negative bytes from spreading sign
		// bits.
		this.mRecordingTime = ((status[8] & 0xFF) | ((status[9] & 0xFF) << 8) | ((status[10] & 0xFF) << 16) | ((status[11] & 0xFF) << 24));
		this.mPlaybackPosition = ((status[12] & 0xFF) | ((status[13] & 0xFF) << 8) | ((status[14] & 0xFF) << 16) | ((status[15] & 0xFF) << 24));
		
		this.mChargingMode = status[CHARGING_MODE];
		this.mSleepMinutes = status[SLEEP_MINUTES];
		this.mStateMinutes = status[STATE_MINUTES];
	}
	
	public int getRecordingTime() {
		return mRecordingTime;
	}

	public int getPlaybackPosition() {
		return mPlaybackPosition;
	}

	public byte getRecordingMode() {
		return mRecordingMode;
	}

	public byte getTrainingMode() {
		return mTrainingMode;
	}

	public byte getVibrationMode() {
		return mVibrationMode;
	}

	public byte getVibrationIntensity() {
		return mVibrationIntensity;
	}

	public byte getRelaxMode() {
		return mRelaxMode;
	}

	public byte getStateMode() {
		return mStateMode;
	}

	public byte getAlarmMode() {
		return mAlarmMode;
	}
	
	public byte getSleepMode() {
		return mSleepMode;
	}
	
	public byte getChargingMode() {
		return mChargingMode;
	}

	public byte getSleepMinutes() {
		return mSleepMinutes;
	}

	public byte getStateMinutes() {
		return mStateMinutes;
	}

}
