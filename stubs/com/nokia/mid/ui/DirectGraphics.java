/*
 * Stand-in for the phone vendor's DirectGraphics, written for this project (no registry
 * serves the vendor API). It draws through the MIDP 2.0 Graphics it wraps:
 * - drawPixels turns ARGB 4444 shorts (format 4444) into an ARGB image and draws it with
 *   drawRegion; with transparency false the pixels are drawn opaque.
 * - getPixels reads back, as ARGB 4444, what MicroEmulator's Graphics has drawn into its
 *   target image (the screen while a Canvas paints), which its public getImage() hands out
 *   (called by reflection: see DirectUtils for why).
 * - drawImage draws a whole image flipped or turned.
 * - fillPolygon fills with an ARGB colour whose alpha blends with what lies below.
 * Manipulations (the values in game.race.RaceCanvas.rotationAngles): 8192 flips left-right,
 * 16384 flips top-bottom, 90/180/270 turn counter-clockwise, and a flip with 90 flips first
 * and then turns.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation)
	{
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y, anchor);
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		checkFormat(format);
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int p = pixels[offset + row * scanlength + col];
				int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
				argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 17 << 16 | (p >> 4 & 15) * 17 << 8 | (p & 15) * 17;
			}
		}
		graphics.drawRegion(Image.createRGBImage(argb, width, height, true), 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
	{
		checkFormat(format);
		Image target;
		try
		{
			target = (Image)graphics.getClass().getMethod("getImage").invoke(graphics);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("no image behind this Graphics: " + e);
		}
		int[] argb = new int[width * height];
		target.getRGB(argb, 0, width, x + graphics.getTranslateX(), y + graphics.getTranslateY(), width, height);
		for (int row = 0; row < height; row++)
		{
			for (int col = 0; col < width; col++)
			{
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short)((c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15));
			}
		}
	}

	/** Fills the pixels whose centres lie inside the polygon (even-odd rule). */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++)
		{
			minX = Math.min(minX, xPoints[xOffset + i]);
			maxX = Math.max(maxX, xPoints[xOffset + i]);
			minY = Math.min(minY, yPoints[yOffset + i]);
			maxY = Math.max(maxY, yPoints[yOffset + i]);
		}
		int width = maxX - minX, height = maxY - minY;
		if (width <= 0 || height <= 0)
			return;
		int[] argb = new int[width * height];
		double[] crossings = new double[nPoints];
		for (int row = 0; row < height; row++)
		{
			double yc = minY + row + 0.5;
			int count = 0;
			for (int i = 0, j = nPoints - 1; i < nPoints; j = i++)
			{
				double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
				double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
				if ((yi <= yc) != (yj <= yc))
				{
					double xc = xi + (yc - yi) * (xj - xi) / (yj - yi);
					int k = count++;
					for (; k > 0 && crossings[k - 1] > xc; k--)
						crossings[k] = crossings[k - 1];
					crossings[k] = xc;
				}
			}
			for (int k = 0; k + 1 < count; k += 2)
			{
				int from = (int)Math.ceil(crossings[k] - 0.5) - minX;
				int to = (int)Math.ceil(crossings[k + 1] - 0.5) - minX;
				for (int col = from; col < to; col++)
					argb[row * width + col] = argbColor;
			}
		}
		graphics.drawImage(Image.createRGBImage(argb, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
	}

	private static void checkFormat(int format)
	{
		if (format != 4444)
			throw new IllegalArgumentException("only ARGB 4444 pixels: " + format);
	}

	/** The MIDP 2.0 Sprite transform for a manipulation. */
	private static int transform(int manipulation)
	{
		switch (manipulation)
		{
			case 0: return Sprite.TRANS_NONE;
			case 8192: return Sprite.TRANS_MIRROR;
			case 16384: return Sprite.TRANS_MIRROR_ROT180;
			case 90: return Sprite.TRANS_ROT270;
			case 180: return Sprite.TRANS_ROT180;
			case 270: return Sprite.TRANS_ROT90;
			case 8192 + 90: return Sprite.TRANS_MIRROR_ROT270;
			case 16384 + 90: return Sprite.TRANS_MIRROR_ROT90;
			default: throw new IllegalArgumentException("manipulation " + manipulation);
		}
	}
}
