/*
 * Stand-in for the phone vendor's Melody, written for this project (no registry serves the
 * vendor API). It plays nothing: it keeps its notes and tempo, and the class keeps which
 * melody is playing (from play() until stop()).
 */
package com.siemens.mp.game;

public class Melody
{
	private static Melody playing;

	private final int[] notes;
	private final int bpm;

	Melody(int[] notes, int bpm)
	{
		this.notes = notes;
		this.bpm = bpm;
	}

	public void play()
	{
		playing = this;
	}

	public static void stop()
	{
		playing = null;
	}
}
