package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

/**
 * The constants are byte offsets into the status array. Bytes 8 to 15 hold two 32-bit values that
 * have no named offset.
 */
public class StatusChar {
	private final byte ALARM_MODE = 0;
	private final byte STATE_MODE = 1;
	private final byte VIBRATION_MODE = 2;
	private final byte RELAX_MODE = 3;
	private final byte TRAINING_MODE = 4;;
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
	
	/**
	 * The array must hold at least 19 bytes because index 18 is read. Shorter input throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public StatusChar(byte mStatus[]) {
		this.mAlarmMode = mStatus[ALARM_MODE];
		this.mVibrationMode = mStatus[VIBRATION_MODE];
		this.mTrainingMode = mStatus[TRAINING_MODE];
		this.mStateMode = mStatus[STATE_MODE];
		this.mRelaxMode = mStatus[RELAX_MODE];
		this.mVibrationIntensity = mStatus[VIBRATION_INTENSITY];
		this.mSleepMode = mStatus[SLEEP_MODE];
		this.mRecordingMode = mStatus[RECORDING_MODE];
		// Little-endian: bytes 8..11 of 0x10,0x27,0,0 give 10000. Each byte is masked first so
		// negative bytes do not sign-extend.
		this.mRecordingTime = ((mStatus[8] & 0xFF) | ((mStatus[9] & 0xFF) << 8) | ((mStatus[10] & 0xFF) << 16) | ((mStatus[11] & 0xFF) << 24));
		// Same little-endian layout as the recording time, read from bytes 12 to 15.
		this.mPlaybackPosition = ((mStatus[12] & 0xFF) | ((mStatus[13] & 0xFF) << 8) | ((mStatus[14] & 0xFF) << 16) | ((mStatus[15] & 0xFF) << 24));
		
		this.mChargingMode = mStatus[CHARGING_MODE];
		this.mSleepMinutes = mStatus[SLEEP_MINUTES];
		this.mStateMinutes = mStatus[STATE_MINUTES];
	}
	
	public int getRecordingTime() {
		return mRecordingTime;
	}

	public int getmPlaybackPosition() {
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
