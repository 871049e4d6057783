/*
 * Stand-in for the phone vendor's color_game LayerManager, written for this project (no
 * registry serves the vendor API). It is the MIDP 2.0 LayerManager: it paints the layers
 * appended to it, the first appended on top.
 */
package com.siemens.mp.color_game;

public class LayerManager extends javax.microedition.lcdui.game.LayerManager
{
}
