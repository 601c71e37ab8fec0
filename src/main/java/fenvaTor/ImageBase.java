/*
 * Abstract base holding the public width and height that subclasses inherit.
 */
package fenvaTor;

public abstract class ImageBase {
	public int width, height;
}
