/*
 * Stand-in for the phone vendor's color_game Layer, written for this project (no registry
 * serves the vendor API). rennera only moves its layers through this type; the Sprite and
 * TiledLayer stand-ins are MIDP 2.0 layers, whose setPosition serves it.
 */
package com.siemens.mp.color_game;

public interface Layer
{
	void setPosition(int x, int y);
}
