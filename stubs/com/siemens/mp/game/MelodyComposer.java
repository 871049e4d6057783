/*
 * Stand-in for the phone vendor's MelodyComposer, written for this project (no registry
 * serves the vendor API). It keeps the tune rennera builds, (note, length) pairs at a tempo
 * in beats per minute, and hands it out as a Melody.
 */
package com.siemens.mp.game;

public class MelodyComposer
{
	private final Melody melody;

	public MelodyComposer(int[] notes, int bpm)
	{
		melody = new Melody(notes, bpm);
	}

	public Melody getMelody()
	{
		return melody;
	}
}
