/*
 * Callback contract for a receiver of decoded controller traffic, with one method each for data
 * samples, an integer status, device information, battery level and controller status.
 */
package com.privizo.TruPosture;

import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.Battery;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DataChar;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.DeviceInformation;
import com.privizo.TruPosture.Bluetooth.Profiles.Truposture.StatusChar;

public interface IReceiveCommunication {
	abstract void dataReceived(DataChar data);
	abstract void statusReceived(int status);
	abstract void deviceInfoReceived(DeviceInformation info);
	abstract void batteryLevelReceived(Battery battery);
    abstract void controllerStatusReceived(StatusChar status);
}
