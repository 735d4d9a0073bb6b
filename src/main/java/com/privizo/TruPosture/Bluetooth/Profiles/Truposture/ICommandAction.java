/*
 * Completion callback that receives the command's UUID, its success flag and any returned bytes.
 */
package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

import java.util.UUID;

public interface ICommandAction {
	public void Action(UUID uuid, boolean isSuccessful, byte[] returnData);
}
