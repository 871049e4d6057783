/*
 * Stand-in for the phone vendor's DirectUtils, written for this project (no registry serves
 * the vendor API). It hands out a DirectGraphics for a Graphics, and makes images that keep
 * an alpha channel.
 *
 * MicroEmulator 2.0.4 backs a mutable Image with an RGB java.awt BufferedImage (private field
 * "img" of its J2SEMutableImage), so alpha is lost there. createImage makes a mutable Image and
 * puts an ARGB BufferedImage in that field: its Graphics then draws into the ARGB pixels, and
 * MicroEmulator's drawImage/drawRegion draw them with the transparent parts left out. This is
 * done by reflection because the emulator loads the MIDlet's classes (these stand-ins among
 * them) with a class loader of its own, which shares only java.* and javax.* with the host.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics graphics)
	{
		return new DirectGraphics(graphics);
	}

	/** A mutable width x height image filled with argb (0 is fully transparent). */
	public static Image createImage(int width, int height, int argb)
	{
		Image image = Image.createImage(width, height);
		BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] fill = new int[width * height];
		Arrays.fill(fill, argb);
		pixels.setRGB(0, 0, width, height, fill, 0, width);
		try
		{
			Field field = image.getClass().getDeclaredField("img");
			field.setAccessible(true);
			field.set(image, pixels);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("no ARGB image in this emulator: " + e);
		}
		return image;
	}
}
