/*
 * Loads a named image into an ARGB int array, one row of width pixels after another, and sets kind
 * to 3, the value renderStrip checks before drawing sky.
 */
package world;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
	public byte kind;
	public int width; public int height; public int pixelCount;
	public int[] pixels;
	
	public void load (String name) throws Exception {
		kind = 3;
		Image image = Image.createImage(name);
		width = image.getWidth(); height = image.getHeight();
		pixelCount = width * height;
		if (pixels == null || pixels.length != (width * height)) {
			pixels = null; pixels = new int[width * height];
		}
		image.getRGB(pixels, 0, width, 0, 0, width, height); image = null;
		System.gc();
	}
}
