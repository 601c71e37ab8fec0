/*
 * Holds a color array and a byte array of equal size, both row-major with width entries per row,
 * plus a clip rectangle whose right and bottom edges are exclusive. fill prepares one reusable row
 * per array, and flushPixels or flushIndices then copy that row into every row, so a flush before
 * any matching fill does nothing.
 */
package fenvaTor;

public class PixelBuffer {
	public int[] pixels;
	public byte[] indices;
	public int  width, height, halfWidth;
 	public int  clipX, clipY, clipRight, clipBottom;
 	
 	//private data
 	private int[] fillPixels;
 	private byte[] fillIndices;

	
	public PixelBuffer(int w, int h)  {
		pixels=new int[w*h];
		indices=new byte[w*h];
		
		width=w;
		height=h;
		halfWidth=w>>1;
		setClip(0,0,w,h);
	}
	
	/**
	 * A negative width or height is turned into low and high edges before clamping to the buffer,
	 * so setClip(10,5,-4,3) gives clipX 6 and clipRight 10.
	 */
	public void setClip(int aX, int aY, int aWidth, int aHeight) {
	 	if (aWidth>=0) {
			clipX=aX;
			clipRight=aX+aWidth;
		}else{
			clipRight=aX;		
			clipX=aX+aWidth;
		} 	
	 	if (aHeight>=0) {
			clipY=aY;
			clipBottom=aY+aHeight;
		}else{
			clipBottom=aY;		
			clipY=aY+aHeight;
		} 
		if (clipX<0) clipX=0;
		if (clipY<0) clipY=0;
		if (clipRight >=width) clipRight =width;  
		if (clipBottom>=height) clipBottom=height;
	}
	
	

	public void fill(int aPixelColor, byte aIndexZ) {
		//a negative value leaves that fill line unchanged; flushPixels() and flushIndices() copy the lines to the buffers
		if (aPixelColor>=0) {
			// The row is allocated once and reused by later fills.
			if (fillPixels==null) fillPixels=new int[width];
			for (int t=0;t<width;t++) fillPixels[t]=aPixelColor;
		}		
		if (aIndexZ>=0) {
			if (fillIndices==null) fillIndices=new byte[width];
			for (int t=0;t<width;t++) fillIndices[t]=aIndexZ;
		}		
	}		
		
	public void flushPixels() {
		if (fillPixels==null) return;
		int tTargetOffset=0;
		for (int t=0;t<height;t++) {
			System.arraycopy(fillPixels, 0, pixels, tTargetOffset, width);
			tTargetOffset+=width;
		}		
	}
	
	public void flushIndices() {
		if (fillIndices==null) return;
		int tTargetOffset=0;
		for (int t=0;t<height;t++) {
			System.arraycopy(fillIndices, 0, indices, tTargetOffset, width);
			tTargetOffset+=width;
		}		
	}
}
