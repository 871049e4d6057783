/*
 * Stand-in for the phone vendor's Sound, written for this project (no registry serves the
 * vendor API). It plays nothing: it keeps the tune it was given (the type is not needed)
 * and its state, which game.race reads with getState(): 1 = ready to play, 0 = playing
 * (from play() until stop()), 3 = released.
 */
package com.nokia.mid.sound;

public class Sound
{
	private byte[] data;
	private int state = 1;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public int getState()
	{
		return state;
	}

	public void play(int loops)
	{
		state = 0;
	}

	public void stop()
	{
		if (state == 0)
			state = 1;
	}

	public void release()
	{
		data = null;
		state = 3;
	}
}
