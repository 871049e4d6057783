/*
 * Stand-in for the phone vendor's Vibrator, written for this project (no registry serves
 * the vendor API). Nothing shakes: it only keeps how long the vibration asked for lasts
 * (0 when stopped).
 */
package com.siemens.mp.game;

public class Vibrator
{
	private static int duration;

	public static void triggerVibrator(int millis)
	{
		duration = millis;
	}

	public static void stopVibrator()
	{
		duration = 0;
	}
}
