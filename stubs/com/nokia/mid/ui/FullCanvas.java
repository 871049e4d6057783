/*
 * Stand-in for the phone vendor's FullCanvas, written for this project (no registry serves
 * the vendor API). It is a MIDP 2.0 Canvas that switches itself to full-screen mode, so
 * game.race.RaceCanvas gets the whole display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
