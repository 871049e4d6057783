/*
 * Stand-in for the phone vendor's color_game Sprite, written for this project (no registry
 * serves the vendor API). It is the MIDP 2.0 Sprite: an image cut into frames that paints
 * the current frame at its position.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class Sprite extends javax.microedition.lcdui.game.Sprite implements Layer
{
	public Sprite(Image image, int frameWidth, int frameHeight)
	{
		super(image, frameWidth, frameHeight);
	}
}
