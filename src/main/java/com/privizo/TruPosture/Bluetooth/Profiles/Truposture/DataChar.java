/*
 * Decodes a packet into five data angles and five reference angles, using four bytes per point (20
 * in all). Each point is a big-endian 16-bit raw data value followed by a reference value, and
 * ConvertData maps both to degrees.
 */
package com.privizo.TruPosture.Bluetooth.Profiles.Truposture;

public class DataChar {
	private final byte NUMBER_OF_POINTS = 5;
	private double[] RefAngle = new double[NUMBER_OF_POINTS]; 	// The line we compare the data with, reference value from the device
	private double[] DataAngle = new double[NUMBER_OF_POINTS];	// Angle from raw data
	
	public int getPoints() {
		return NUMBER_OF_POINTS;
	}
	
	public DataChar(byte[] Datapack) {
		int index = 0;

		for (int i = 0; i < NUMBER_OF_POINTS*4; i+=4) {
			int data;
			// Masking with 0xff00 and 0xff stops the signed bytes from sign-extending; bytes
			// 0x03,0x63 give 867.
			data = (Datapack[i] << 8) & 0xff00 | (Datapack[i+1] & 0xff);
			DataAngle[index] = ConvertData(data);
			data = (Datapack[i+2] << 8) & 0xff00 | (Datapack[i+3] & 0xff);
			RefAngle[index++] = ConvertData(data);
		}
	}
	public double GetRefAngle(int index) {
		return RefAngle[index];
	}
	
	/**
	 * True only when all five reference angles are exactly equal; data angles are not compared.
	 */
	public boolean CompareRef(DataChar compare) {
		boolean result = true;
		for (int i=0;i<NUMBER_OF_POINTS;i++)
		{
			if (compare.GetRefAngle(i) != GetRefAngle(i))
			{
				result = false;
				break;
			}
		}
		return result;
	}
	
	public double GetDataAngle(int index) {
		return DataAngle[index];
	}

	/**
	 * Linear map centred on raw 512: 512 gives 0.0, 867 gives 355*0.4*90/142 = 90.0, and 157 gives
	 * -90.0.
	 */
	private double ConvertData(int inputData) {
		double dataFlsVolt = 0.4;
		double angFactor = 90;
		double sensorFlsBins = 1024/2;
		return (inputData-sensorFlsBins)*dataFlsVolt*angFactor/142.0;
	}
}
