/*
 * Starts a command's operation and returns whether it began; Command.Execute passes this result
 * on.
 */
package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

public interface IExecuteAction {
	public boolean Action();
}
