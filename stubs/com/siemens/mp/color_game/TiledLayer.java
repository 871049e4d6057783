/*
 * Stand-in for the phone vendor's color_game TiledLayer, written for this project (no
 * registry serves the vendor API). It is the MIDP 2.0 TiledLayer: a grid of cells, each
 * showing a tile of one image (tile 0 is empty).
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

public class TiledLayer extends javax.microedition.lcdui.game.TiledLayer implements Layer
{
	public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight)
	{
		super(columns, rows, image, tileWidth, tileHeight);
	}
}
