/*
 * Stand-in for the phone vendor's Light, written for this project (no registry serves the
 * vendor API). There is no backlight to switch: it only keeps whether the light is on.
 */
package com.siemens.mp.game;

public class Light
{
	private static boolean on;

	public static void setLightOn()
	{
		on = true;
	}

	public static void setLightOff()
	{
		on = false;
	}
}
