package fenvaTor;

import java.io.DataInputStream;

import root.Utils;

// Sprite stream layout, as read through DataInputStream:
//   short width, short height
//   byte  runBits (only when the caller passes -1)
//   short codeCount, short extraRunCount
//   byte[codeCount] codes: the high runBits hold the run length, the low bits the color index;
//                          a zero high part takes the run length from the extra runs
//   byte[extraRunCount] extra run lengths
//   optional palette: byte size, then size shorts of 4-bit r-g-b


public class RleSprite extends ImageBase {
	public byte[] colorIndices;
	public byte[] runLengths;
	public byte paletteSize;
    public int[] palette;

	/**
	 * A run-bits value of -1 means the value is read from the stream; scene objects also carry
	 * their own palette.
	 */
	public RleSprite(DataInputStream aSceneStream, boolean aIsSceneObject, int aRunLengthsBits) {
		loadRuns(aSceneStream, aRunLengthsBits);
		if (aIsSceneObject) loadPalette(aSceneStream);
	}
	
	private void loadRuns(DataInputStream aSceneStream, int aRunLengthsBits) {
		int i, t, tBitsExcess;
		try{ 
			width= aSceneStream.readShort();
			height=aSceneStream.readShort();
			if (aRunLengthsBits==-1)
				aRunLengthsBits= aSceneStream.readByte();
            tBitsExcess=8-aRunLengthsBits;
        
			// With 3 run bits, tMask1 is 0x1F for the color index and tMask2 is 0xE0 for the run
			// length.
			int tMask1=(1<<tBitsExcess)-1;
			int tMask2=((1<<aRunLengthsBits)-1)<<tBitsExcess;
			int tRange = 1<<aRunLengthsBits;
        
			short tCodeCount=aSceneStream.readShort();
        	short tRunsCount=aSceneStream.readShort();
			colorIndices = new byte[tCodeCount];
			runLengths = new byte[tCodeCount];
            // Extra run lengths sit in the last tRunsCount slots of runLengths; this is the first
            // of them.
            int tSearchingIndex=tCodeCount-tRunsCount;
			// read() may return fewer bytes than asked, so the loops repeat until every byte has
			// arrived.
			i=tCodeCount;
			for(; tCodeCount > 0;) 
				tCodeCount -= aSceneStream.read( colorIndices, i-tCodeCount, tCodeCount);
			//extra run lengths go to the tail of runLengths
			for(; tRunsCount > 0;) 
				tRunsCount -= aSceneStream.read( runLengths, runLengths.length-tRunsCount, tRunsCount);

			// Each decoded length is written back at index i, which never passes tSearchingIndex,
			// so no unread extra run is overwritten.
			for (i=0;i<colorIndices.length;i++) {
				if ((colorIndices[i]&tMask2)!=0) {
					// The shift is signed, so a set top bit gives a negative value; with 3 bits,
					// 0xE0 gives -1 and then 8+(-1)=7.
					t=colorIndices[i]>>tBitsExcess;
					if (t<0) t=(byte)(tRange+t);
					colorIndices[i]&=tMask1;
				}else{
					t=runLengths[tSearchingIndex++];
				}
				runLengths[i]=(byte)t;
			}
		}catch(Exception e) {
			Utils.reportError(e,"rleLoading");
		}
	}

	private void loadPalette(DataInputStream aSceneStream) {
        //load image palette
        int tShort;

		try {
			paletteSize=aSceneStream.readByte();
			palette=new int[paletteSize];
        	for (int t=0;t<paletteSize;t++) {
            	tShort=aSceneStream.readShort();
            	// Each 4-bit channel goes to the top nibble of its 8-bit byte, so 0xF84 becomes
            	// 0xFFF08040.
            	palette[t]=0xff000000+((tShort&0xf00)<<12)+((tShort&0xf0)<<8)+((tShort&0xf)<<4);
        	}
			// Entry 0 gets a fixed color; the drawers treat index 0 as transparent anyway.
			palette[0]=0xffccccee;
		} catch (Exception e) {
			Utils.reportError(e,"loadImageTable");
		}
	}

	public void setPalette(int aPaletteSize, int[] aPalette) {
		paletteSize=(byte)aPaletteSize;
		palette=aPalette;
	}
		
	/**
	 * A pixel is drawn only where the stored depth is at least aDepth; it then stores aDepth as a
	 * byte.
	 */
	public void drawScaled(PixelBuffer aBuffer, int aLocX, int aLocY, int aDestWidth, int aDestHeight, int aDepth, int aFogColor, int aFogLevel) throws Exception {
		int[] pixels=aBuffer.pixels;
		byte[] indices=aBuffer.indices;
		int tBufferWidth=aBuffer.width;
		byte tZ=(byte)aDepth;
		if (tZ<=0) System.out.println("!!! byteZ "+tZ);

		//visible part of the destination rectangle
		int tFirstRow, tEndRow, tFirstColumn, tEndColumn;
		// tFirstRow..tEndRow and tFirstColumn..tEndColumn are the visible rows and columns in
		// destination coordinates, ends exclusive.
		if (aLocY>=aBuffer.clipY) tFirstRow=0;
		else tFirstRow=aBuffer.clipY-aLocY;
		if (aLocY<aBuffer.clipBottom-aDestHeight) tEndRow=aDestHeight;
		else tEndRow=aBuffer.clipBottom-aLocY;
		if (tEndRow-tFirstRow<=0) return;
		if (aLocX>=aBuffer.clipX) tFirstColumn=0;
		else tFirstColumn=aBuffer.clipX-aLocX;
		if (aLocX<aBuffer.clipRight-aDestWidth) tEndColumn=aDestWidth;
		else tEndColumn=aBuffer.clipRight-aLocX;
		if (tEndColumn-tFirstColumn<=0) return;

		// For example, a 32-wide source drawn 64 wide gives a step of 0x8000, half a source pixel
		// per screen pixel.
		int tScanDeltaX=(width<<16)/aDestWidth; //16.16 fixed-point source step per screen pixel
		int tScanDeltaY=(height<<16)/aDestHeight;
		// Each destination row maps to a source row; with a step below 1.0, neighbouring rows
		// share a source row.
		int[] tSourceRows=new int[aDestHeight];
		int tScanPos=0;
		for (int t=0;t<aDestHeight;t++) {
			tSourceRows[t]=tScanPos>>16;
			tScanPos+=tScanDeltaY;
		}
		int tRunIndex=0;
		// The runs are read once, top to bottom, so rows must be visited in increasing order;
		// tRunLimit is the end of the current run in 16.16 units.
		int tRunLimit=runLengths[tRunIndex++]<<16;
		int tPaletteSize=paletteSize;
		int[] tPalette;
		// The fog blend adds the fog color to each palette entry multiplied by the level, then
		// shifts right by 4, so a level of 16 keeps the entry.
		if (aFogColor>=0) {
			tPalette=new int[tPaletteSize];
			for (int i=tPaletteSize-1;i>=0;i--) {
				tPalette[i]=((palette[i]*aFogLevel)+aFogColor)>>4;
			}
		} else tPalette=palette;

		int x,y,i,j,tTarget,tSourcePos,tPixelColor;
		byte tColorIndex;

		// A vertical step of at least 1.0 means no two destination rows share a source row.
		if (tScanDeltaY >= 0x10000) { //each screen line comes from its own source line
			for (y=tFirstRow;y<tEndRow;y++) {
				// tTarget starts one before the first pixel because the inner loop increments
				// before writing.
				tTarget=aLocX+tFirstColumn+(aLocY+y)*tBufferWidth-1;
				// Source position = source row * width + first visible column, in 16.16, since
				// runs span the image rows.
				tSourcePos=(tSourceRows[y]*width<<16)+tFirstColumn*tScanDeltaX;
				while (tSourcePos>=tRunLimit) tRunLimit+=runLengths[tRunIndex++]<<16;
				
				tColorIndex=colorIndices[tRunIndex-1];
				x=tFirstColumn;
				while (x<tEndColumn) {
					if (tSourcePos>=tRunLimit) {
						tRunLimit+=runLengths[tRunIndex]<<16;
						tColorIndex=colorIndices[tRunIndex++];
					}
					if (tColorIndex==0) { //transparent run: skip it
						// The +1 moves past the run end, so the next pass loads the next run.
						i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
						x+=i;
						tTarget+=i;
						tSourcePos+=i*tScanDeltaX;
					}
					tPixelColor=tPalette[tColorIndex];
					for (; tSourcePos<tRunLimit && x++<tEndColumn; tSourcePos+=tScanDeltaX) {
						tTarget++; 
						if (indices[tTarget]>=aDepth) {
							pixels[tTarget]=tPixelColor;
							indices[tTarget]=tZ;
						}
					}
				}
			}
		} else { //a source line spans several screen lines
			y=tFirstRow;
			while (y<tEndRow) {
				tTarget=aLocX+tFirstColumn+(aLocY+y)*tBufferWidth-1; //1st pixel
				tSourcePos=(tSourceRows[y]*width<<16)+tFirstColumn*tScanDeltaX;
				j=tSourceRows[y++];
				int tLineCount=1;
				// Consecutive rows from the same source row are drawn in one pass; the 1-row and
				// 2-row cases are unrolled.
				for (; y<tEndRow && tSourceRows[y]==j; y++) tLineCount++;
				while (tSourcePos>=tRunLimit) tRunLimit+=runLengths[tRunIndex++]<<16;
				tColorIndex=colorIndices[tRunIndex-1];
				x=tFirstColumn;
				if (tLineCount==1) { //one screen line
					while (x<tEndColumn) {
						if (tSourcePos>=tRunLimit) {
							tRunLimit+=runLengths[tRunIndex]<<16;
							tColorIndex=colorIndices[tRunIndex++];
						}
						if (tColorIndex==0) {
							i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
							x+=i;
							tTarget+=i;
							tSourcePos+=i*tScanDeltaX;
						}
						tPixelColor=tPalette[tColorIndex];
						for (; tSourcePos<tRunLimit && x++<tEndColumn; tSourcePos+=tScanDeltaX) {
							tTarget++; 
							if (indices[tTarget]>=aDepth) {
								pixels[tTarget]=tPixelColor;
								indices[tTarget]=tZ;
							}
						}
					}
					continue;
				}
				if (tLineCount==2) { //two screen lines
                    int tTargetB=tTarget+tBufferWidth;
					while (x<tEndColumn) {
						if (tSourcePos>=tRunLimit) {
							tRunLimit+=runLengths[tRunIndex]<<16;
							tColorIndex=colorIndices[tRunIndex++];
						}
						if (tColorIndex==0) {
							i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
							x+=i;
							tTarget+=i;
							tTargetB+=i;
							tSourcePos+=i*tScanDeltaX;
						}
						tPixelColor=tPalette[tColorIndex];
						for (; tSourcePos<tRunLimit && x++<tEndColumn; tSourcePos+=tScanDeltaX) {
							tTarget++;	//double_1
							if (indices[tTarget]>=aDepth) {
								pixels[tTarget]=tPixelColor;
								indices[tTarget]=tZ;
							}
                            
							tTargetB++;	//double_2
							if (indices[tTargetB]>=aDepth) {
								pixels[tTargetB]=tPixelColor;
								indices[tTargetB]=tZ;
							}
						}
					}
					continue;
				}
				//more than two screen lines
				while (x<tEndColumn) {
					if (tSourcePos>=tRunLimit) {
						tRunLimit+=runLengths[tRunIndex]<<16;
						tColorIndex=colorIndices[tRunIndex++];
					}
					if (tColorIndex==0) {
						i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
						x+=i;
						tTarget+=i;
						tSourcePos+=i*tScanDeltaX;
					}
					tPixelColor=tPalette[tColorIndex];
					for (; tSourcePos<tRunLimit && x++<tEndColumn; tSourcePos+=tScanDeltaX) {
						tTarget++;
						j=tTarget;
						for (i=tLineCount;i>0;i--) {
				    		if (indices[j]>=aDepth)
				    		{
								pixels[j]=tPixelColor;
				    			indices[j]=tZ;
				    		} 
							j+=tBufferWidth;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same as drawScaled but flipped left to right: source columns are walked forward while
	 * tTarget moves left.
	 */
	public void drawMirrored(PixelBuffer aBuffer, int aLocX, int aLocY, int aDestWidth, int aDestHeight, int aDepth, int aFogColor, int aFogLevel) throws Exception {
		int[] pixels=aBuffer.pixels;
		byte[] indices=aBuffer.indices;
		int tBufferWidth=aBuffer.width;
		byte tZ=(byte)aDepth;
		if (tZ<=0) System.out.println("!!! byteZ "+tZ);

		//visible part of the destination rectangle
		int tFirstRow, tEndRow, tFirstColumn, tEndColumn;
		if (aLocY>=aBuffer.clipY) tFirstRow=0;
		else tFirstRow=aBuffer.clipY-aLocY;
		if (aLocY<aBuffer.clipBottom-aDestHeight) tEndRow=aDestHeight;
		else tEndRow=aBuffer.clipBottom-aLocY;
		if (tEndRow-tFirstRow<=0) return;
		if (aLocX>=aBuffer.clipX) tFirstColumn=0;
		else tFirstColumn=aBuffer.clipX-aLocX;
		if (aLocX<aBuffer.clipRight-aDestWidth) tEndColumn=aDestWidth;
		else tEndColumn=aBuffer.clipRight-aLocX;
		int tVisibleWidth=tEndColumn-tFirstColumn;
		if (tVisibleWidth<=0) return;

		int tScanDeltaX=(width<<16)/aDestWidth; //16.16 fixed-point source step per screen pixel
		int tScanDeltaY=(height<<16)/aDestHeight;
		int[] tSourceRows=new int[aDestHeight];
		int tScanPos=0;
		for (int t=0;t<aDestHeight;t++) {
			tSourceRows[t]=tScanPos>>16;
			tScanPos+=tScanDeltaY;
		}
		int tRunIndex=0;
		int tRunLimit=runLengths[tRunIndex++]<<16;
		int tPaletteSize=paletteSize;
		int[] tPalette;
		// Unlike drawScaled, fog here depends on the level: any level below 16 builds a blended
		// palette.
		if (aFogLevel<16) {
			tPalette=new int[tPaletteSize];
			for (int i=tPaletteSize-1;i>=0;i--) {
				tPalette[i]=((palette[i]*aFogLevel)+aFogColor)>>4;
			}
		} else tPalette=palette;

		//source columns in mirrored order: skipped ones first, then the visible ones
		int tMirrorStart=aDestWidth-tEndColumn;
		int tMirrorEnd=tMirrorStart+tVisibleWidth;

		int x,y,i,j,tTarget,tSourcePos,tPixelColor;
		byte tColorIndex;

		if (tScanDeltaY >= 0x10000) { //each screen line comes from its own source line
			for (y=tFirstRow;y<tEndRow;y++) {
				// tTarget starts one past the rightmost visible pixel because it is decremented
				// before each write.
				tTarget=aLocX+aDestWidth-tMirrorStart+(aLocY+y)*tBufferWidth;
				tSourcePos=(tSourceRows[y]*width<<16)+tMirrorStart*tScanDeltaX;
				while (tSourcePos>=tRunLimit) tRunLimit+=runLengths[tRunIndex++]<<16;
				
				tColorIndex=colorIndices[tRunIndex-1];
				x=tMirrorStart;
				while (x<tMirrorEnd) {
					if (tSourcePos>=tRunLimit) {
						tRunLimit+=runLengths[tRunIndex]<<16;
						tColorIndex=colorIndices[tRunIndex++];
					}
					if (tColorIndex==0) { //transparent run: skip it
						i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
						x+=i;
						tTarget-=i;
						tSourcePos+=i*tScanDeltaX;
					}
					tPixelColor=tPalette[tColorIndex];
					for (; tSourcePos<tRunLimit && x++<tMirrorEnd; tSourcePos+=tScanDeltaX) {
						tTarget--; 
						if (indices[tTarget]>=aDepth) {
							pixels[tTarget]=tPixelColor;
							indices[tTarget]=tZ;
						}
					}
				}
			}
		} else { //a source line spans several screen lines
			y=tFirstRow;
			while (y<tEndRow) {
				tTarget=aLocX+aDestWidth-tMirrorStart+(aLocY+y)*tBufferWidth; //1st pixel
				tSourcePos=(tSourceRows[y]*width<<16)+tMirrorStart*tScanDeltaX;
				j=tSourceRows[y++];
				int tLineCount=1;
				for (; y<tEndRow && tSourceRows[y]==j; y++) tLineCount++;
				while (tSourcePos>=tRunLimit) tRunLimit+=runLengths[tRunIndex++]<<16;
				tColorIndex=colorIndices[tRunIndex-1];
				x=tMirrorStart;
				if (tLineCount==1) { //one screen line
					while (x<tMirrorEnd) {
						if (tSourcePos>=tRunLimit) {
							tRunLimit+=runLengths[tRunIndex]<<16;
							tColorIndex=colorIndices[tRunIndex++];
						}
						if (tColorIndex==0) {
							i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
							x+=i;
							tTarget-=i;
							tSourcePos+=i*tScanDeltaX;
						}
						tPixelColor=tPalette[tColorIndex];
						for (; tSourcePos<tRunLimit && x++<tMirrorEnd; tSourcePos+=tScanDeltaX) {
							tTarget--; 
							if (indices[tTarget]>=aDepth) {
								pixels[tTarget]=tPixelColor;
								indices[tTarget]=tZ;
							}
						}
					}
					continue;
				}
				if (tLineCount==2) { //two screen lines
                    int tTargetB=tTarget+tBufferWidth;
					while (x<tMirrorEnd) {
						if (tSourcePos>=tRunLimit) {
							tRunLimit+=runLengths[tRunIndex]<<16;
							tColorIndex=colorIndices[tRunIndex++];
						}
						if (tColorIndex==0) {
							i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
							x+=i;
							tTarget-=i;
							tTargetB-=i;
							tSourcePos+=i*tScanDeltaX;
						}
						tPixelColor=tPalette[tColorIndex];
						for (; tSourcePos<tRunLimit && x++<tMirrorEnd; tSourcePos+=tScanDeltaX) {
							tTarget--;	//double_1
							if (indices[tTarget]>=aDepth) {
								pixels[tTarget]=tPixelColor;
								indices[tTarget]=tZ;
							}
                            
							tTargetB--;	//double_2
							if (indices[tTargetB]>=aDepth) {
								pixels[tTargetB]=tPixelColor;
								indices[tTargetB]=tZ;
							}
						}
					}
					continue;
				}
				//more than two screen lines
				while (x<tMirrorEnd) {
					if (tSourcePos>=tRunLimit) {
						tRunLimit+=runLengths[tRunIndex]<<16;
						tColorIndex=colorIndices[tRunIndex++];
					}
					if (tColorIndex==0) {
						i=((tRunLimit-tSourcePos)/tScanDeltaX)+1;
						x+=i;
						tTarget-=i;
						tSourcePos+=i*tScanDeltaX;
					}
					tPixelColor=tPalette[tColorIndex];
					for (; tSourcePos<tRunLimit && x++<tMirrorEnd; tSourcePos+=tScanDeltaX) {
						tTarget--;
						j=tTarget;
						for (i=tLineCount;i>0;i--) {
				    		if (indices[j]>=aDepth)
				    		{
								pixels[j]=tPixelColor;
				    			indices[j]=tZ;
				    		} 
							j+=tBufferWidth;
						}
					}
				}
			}
		}
	}
	
	
}
