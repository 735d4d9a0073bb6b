/*
 * Bundles a characteristic UUID with two callbacks. Execute runs the action that starts the
 * operation and reports whether it began, and CompleteCommand later hands the outcome and any
 * returned bytes to the completion callback, tagged with the same UUID. The timeout is 2000 ms
 * unless the four-argument constructor sets another value.
 */
package com.privizo.TruPosture.Bluetooth;

import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.ICommandAction;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.IExecuteAction;

import java.util.UUID;

public class Command {
	private UUID mUUID;
	private IExecuteAction mExecuteAction;
	private ICommandAction mCompleteAction;
	private int mTimeoutMs = 2000;
	
	public Command(UUID uuid, IExecuteAction ExecuteMethod, ICommandAction CompleteAction) {
		mUUID = uuid;
		mExecuteAction = ExecuteMethod;
		mCompleteAction = CompleteAction;
	}
	
	public Command(UUID uuid, IExecuteAction ExecuteMethod, ICommandAction CompleteAction,int Timeout) {
		mUUID = uuid;
		mExecuteAction = ExecuteMethod;
		mCompleteAction = CompleteAction;
		setTimeoutMs(Timeout);
	}
	
	public UUID getUUID() {
		return mUUID;
	}

	/**
	 * With no execute action this returns false, so it reads the same as a failed start.
	 */
	public boolean Execute() {
		return mExecuteAction != null ? mExecuteAction.Action() : false;
	}
	
	public void CompleteCommand(boolean isSuccessful, byte[] data) {
		if (mCompleteAction != null) {
			mCompleteAction.Action(mUUID, isSuccessful, data);
		}
	}

	public int getTimeoutMs() {
		return mTimeoutMs;
	}

	public void setTimeoutMs(int mTimeoutMs) {
		this.mTimeoutMs = mTimeoutMs;
	}
}
