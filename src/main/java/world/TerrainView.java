/*
 * Decodes a run-length height map and answers height and tile queries around a movable centre.
 * buildTile interpolates one map cell into a sideLength-square ByteGrid. heightAt reads a tile
 * from the grid given to setTiles, positioned by setCenter, and otherwise interpolates the four
 * nearest map samples. render draws the map into the static screen buffer that setViewport
 * installs, which must happen first. Its first call paints every block; later calls scroll the
 * buffer and repaint only the uncovered edge blocks.
 */
package world;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import math.Trig;
import root.Utils;

/**
 * Height map loaded from an RLE-compressed resource, with per-tile height
 * grids around a center and bilinear block rendering into a pixel buffer.
 */
public class TerrainView {
   /**
    * Square grid of gridSize by gridSize tiles, whose middle index halfCells stands for the centre
    * cell.
    */
   private ByteGrid[] tiles;
   int centerX;
   int centerY;
   int gridSize;
   int halfRange;
   int cellCount;
   int halfCells;
   public byte[] heights;
   public byte[] overlay;
   public int width;
   public int height;
   public int maxY;
   public int maxX;
   public int sideLength;
   public int shift;
   public int area;
   public int mask;
   int half;
   int maxShift;
   DiamondSquareMap waterTexture;
   DiamondSquareMap landTexture;
   int texSize;
   int texScale;
   public int detail = 0;
   int threshold = 15749200;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewArea;
   public static int blockSize;
   public static int blockShift;
   /**
    * 128 colours read from a one-pixel-high image, indexed by interpolated height, so heights are
    * expected in 0..127.
    */
   public static int[] gradient = new int[128];
   public static int[] screen;
   public boolean painted = false;
   /**
    * Screen position of the view centre after render clamps the window to the map.
    */
   public static int markerX;
   public static int markerY;
   /**
    * Window origin from the previous render, used to work out the scroll step.
    */
   public int lastX = -1;
   public int lastY = -1;

   public TerrainView(String resource, int sideLength, boolean clampRange, int mountainThreshold, boolean checkPadding) throws Exception {
      this.sideLength = sideLength;
      this.area = sideLength * sideLength;
      // sideLength must be a power of two for shift and mask to split coordinates into cell and
      // offset.
      this.shift = Trig.log2(sideLength);
      this.mask = sideLength - 1;
      this.half = sideLength >> 1;
      this.maxShift = this.shift - 1;
      DataInputStream data = new DataInputStream(this.getClass().getResourceAsStream(resource));
      this.width = data.readShort();
      this.height = data.readShort();
      this.maxX = this.width - 1;
      this.maxY = this.height - 1;
      if (this.shift > 0 && Trig.log2(this.width) > 4 && Trig.log2(this.height) > 4) {
         this.heights = new byte[this.width * this.height];
         int dataSize = data.readInt();
         int rleSize = data.readInt();
         byte[] dataItems = new byte[dataSize];
         byte[] byteRLE = new byte[rleSize];

         int required;
         // Loops because read may return fewer bytes than asked for.
         for(required = dataSize; required > 0; required -= data.read(dataItems, dataSize - required, required)) {
         }

         for(required = rleSize; required > 0; required -= data.read(byteRLE, rleSize - required, required)) {
         }

         data.close();
         int position = 0;
         required = 0;
         int dataItemsIndex = 0;

         // negative bytes are single values, others take their repeat count from dataItems
         for(int indexRLE = 0; indexRLE < rleSize; ++indexRLE) {
            // A negative byte is one sample worth byte + 128, so -100 gives 28; a non-negative
            // byte is repeated as many times as the next count in dataItems.
            int currentByte = byteRLE[indexRLE];
            byte repeat;
            if (currentByte < 0) {
               repeat = 1;
               currentByte += 128;
            } else {
               repeat = dataItems[dataItemsIndex++];
            }

            for(int i = 0; i < repeat; ++i) {
               // Each sample above the threshold gets its own random value in threshold..127; a
               // threshold of 100 gives 100..127.
               if (clampRange && currentByte > mountainThreshold) {
                  this.heights[position++] = (byte)(mountainThreshold + Utils.randomBelow(128 - mountainThreshold));
               } else {
                  this.heights[position++] = (byte)currentByte;
               }
            }
         }

      } else {
         throw new IllegalArgumentException("non logarithm value");
      }
   }

   /**
    * With side 5, cellCount is 25 and halfCells is 12, which is the middle of the grid at column
    * 2, row 2.
    */
   public void setTiles(ByteGrid[] items, int side) {
      this.tiles = items;
      this.gridSize = side;
      this.halfRange = this.gridSize >> 1;
      this.cellCount = side * side;
      this.halfCells = this.cellCount >> 1;
   }

   public void setCenter(int x, int y) {
      this.centerX = x;
      this.centerY = y;
   }

   public void setTextures(DiamondSquareMap land, DiamondSquareMap water) throws Exception {
      this.landTexture = land;
      this.waterTexture = water;
      // Both textures must be equal squares of at least 32 samples that fill their wrap limit.
      if (land.sizePixels == land.wrapLimit && water.sizePixels == water.wrapLimit && land.sizePixels == water.sizePixels && land.sizePixels >= 32) {
         this.texSize = land.sizePixels;
         // With 64-sample textures and sideLength 16, texScale is 64 / 16 - 1 = 3.
         this.texScale = this.texSize / this.sideLength - 1;
      } else {
         throw new IllegalArgumentException("wrong textures size");
      }
   }

   /**
    * Corner indices wrap with maxX and maxY, so the map's width and height must be powers of two
    * for the wrap to land on the opposite edge.
    */
   public ByteGrid buildTile(int tileX, int tileY) {
      byte h00 = this.heights[tileX + tileY * this.width];
      byte h10 = this.heights[(tileX + 1 & this.maxX) + tileY * this.width];
      byte h01 = this.heights[tileX + (tileY + 1 & this.maxY) * this.width];
      byte h11 = this.heights[(tileX + 1 & this.maxX) + (tileY + 1 & this.maxY) * this.width];
      byte[] buffer = new byte[this.area];
      ByteGrid tile = new ByteGrid(buffer, this.shift);
      // Corner differences are scaled to 16.16 per sample; with shift 4, down is 12 and a
      // difference of 16 gives 65536, exactly 1.0 per step.
      int down = 16 - this.shift;
      int rowStep = h10 - h11 << down;
      int columnStep = h01 - h11 << down;
      // Shifts the per-column step a little each row, so the bottom row runs from h11 to h01 and
      // the top row from h10 to h00, making the fill bilinear.
      int columnStepDelta = (h00 - h01 << down) - rowStep >> this.shift;
      int rowValue = h11 << 16;
      int i = this.area - 1;

      // fill the tile backwards, interpolating between the four corner heights
      for(int row = this.sideLength - 1; row >= 0; --row) {
         int value = rowValue;
         for(int column = this.sideLength - 1; column >= 0; --column) {
            buffer[i] = (byte)(value >> 16);
            // Heights below 15 are raised to 15 in the tile.
            if (buffer[i] < 15) {
               buffer[i] = 15;
            }

            value += columnStep;
            --i;
         }

         columnStep += columnStepDelta;
         rowValue += rowStep;
      }

      if (this.overlay == null) {
         if (h00 > 15 && h10 > 15 && h01 > 15 && h11 > 15) {
            // Values 6..11 fold to record 0, so record 0 comes out with chance 7/12 and records
            // 1..5 with 1/12 each.
            int l = Utils.randomBelow(12);
            if (l >= 6) {
               l = 0;
            }

            tile.layout = new Layout(tile, ItemTable.recordAt(l));
         } else {
            tile.layout = new Layout(tile, ItemTable.recordAt(0));
         }
      }

      return tile;
   }

   public void releaseTile(ByteGrid tile) {
      // Drops the sample array, so any later get or getAt on this tile throws a
      // NullPointerException.
      tile.data = null;
   }

   public int heightAt(int x, int y) {
      int localHeight = 128;
      int left = x >> this.shift;
      int top = y >> this.shift;
      // Points in the outer ring of map cells return 128, which keeps the four-sample reads below
      // in range.
      if (left < this.width - 1 && top < this.height - 1 && left > 0 && top > 0) {
         x &= this.mask;
         y &= this.mask;
         int i = left - this.centerX;
         ByteGrid block = null;
         if (this.tiles != null && i > -this.halfRange && i < this.halfRange) {
            // Only the column offset is checked against halfRange; the row is limited only by the
            // range check on the final index.
            i = this.halfCells + i + this.gridSize * (top - this.centerY);
            if (i >= 0 && i < this.cellCount) {
               block = this.tiles[i];
            }
         }

         if (block == null) {
            i = this.heights[left + top * this.width];
            int r = this.heights[left + 1 + top * this.width];
            int u = this.heights[left + (top + 1) * this.width];
            int ur = this.heights[left + 1 + (top + 1) * this.width];
            // Bilinear blend divided by sideLength squared; with sideLength 16, x 4, y 0 and
            // corners 20 and 40, (20*12 + 40*4) * 16 >> 8 gives 25.
            localHeight = ((i * (this.sideLength - x) + r * x) * (this.sideLength - y) + (u * (this.sideLength - x) + ur * x) * y) >> 2 * this.shift;
            return localHeight;
         } else {
            return block.get(x + (y << this.shift));
         }
      } else {
         return localHeight;
      }
   }

   public ByteGrid findTile(int x, int y) {
      ByteGrid gridTile = null;
      // Offsets here are the centre minus the argument, and the row is checked only through the
      // final index range.
      int i = this.centerX - x;
      if (this.tiles != null && i > -this.halfRange && i < this.halfRange) {
         i = this.halfCells + i + this.gridSize * (this.centerY - y);
         if (i >= 0 && i < this.cellCount) {
            gridTile = this.tiles[i];
         }
      }

      return gridTile;
   }

   public static void setViewport(int[] buffer, int width, int height, int blockPixels, int blockBits) {
      viewWidth = width;
      viewHeight = height;
      viewArea = width * height;
      blockSize = blockPixels;
      blockShift = blockBits;
      screen = buffer;

      try {
         // A failed image load is ignored, leaving gradient as it was, all zeros before the first
         // successful load.
         Image.createImage("/gradient.png").getRGB(gradient, 0, 128, 0, 0, 128, 1);
      } catch (Exception ignored) {
      }
   }

   public void render(int centerX, int centerY) {
      int blocksX = viewWidth >> blockShift;
      int blocksY = viewHeight >> blockShift;
      int screenIndex = 0;
      // Each map sample covers one blockSize-square block of pixels, and blockShift must be log2
      // of blockSize.
      int tileX = centerX >> this.shift;
      int tileY = centerY >> this.shift;
      markerX = viewWidth >> 1;
      markerY = viewHeight >> 1;
      // Centres a blocksX-wide window of map samples on the view and clamps it to the map. markerX
      // and markerY shift by the clamped amount so callers can place the view centre on screen.
      int startX = tileX - (blocksX >> 1);
      int endX;
      // With viewWidth 128 and blockShift 3, blocksX is 16; tileX 3 gives startX -5, so markerX
      // becomes 64 - 40 = 24 and the window starts at 0.
      if (startX < 0) {
         markerX += startX << blockShift;
         startX = 0;
         endX = blocksX;
      } else {
         endX = startX + blocksX;
         if (endX >= this.width) {
            // With width 100 and tileX 95, endX 103 moves markerX by 4 blocks and the window
            // becomes 83..99, which keeps source + 1 inside the map.
            markerX += endX - this.width + 1 << blockShift;
            endX = this.width - 1;
            startX = endX - blocksX;
         }
      }

      int startY = tileY - (blocksY >> 1);
      int endY;
      if (startY < 0) {
         markerY += startY << blockShift;
         startY = 0;
         endY = blocksY;
      } else {
         endY = startY + blocksY;
         if (endY >= this.height) {
            markerY += endY - this.height + 1 << blockShift;
            endY = this.height - 1;
            startY = endY - blocksY;
         }
      }

      if (this.painted) {
         int stepX = startX - this.lastX;
         int stepY = startY - this.lastY;
         // Pixel offset of the scroll; a step of one sample to the right gives blockSize, which
         // shifts the buffer left by one block.
         int move = stepY * (viewWidth * blockSize) + stepX * blockSize;
         if (move == 0) {
            return;
         }

         this.lastX = startX;
         this.lastY = startY;
         // scroll existing pixels to align with new view
         if (move < 0) {
            // System.arraycopy copies overlapping ranges as if through a temporary buffer, so
            // scrolling in place keeps the content intact.
            System.arraycopy(screen, 0, screen, -move, viewArea + move);
         } else {
            System.arraycopy(screen, move, screen, 0, viewArea - move);
         }

         // redraw the uncovered left column of blocks
         if (stepX < 0) {
            int blockStart = 0;
            int source = startX + startY * this.width;

            for(int row = startY; row < endY; ++row) {
               int pixel = blockStart;

               for(int v = blockSize; v > 0; --v) {
                  for(int u = blockSize; u > 0; --u) {
                     // Blends the four surrounding samples with weights counting down from
                     // blockSize and divides by blockSize squared through the shift, then looks
                     // the colour up in gradient.
                     screen[pixel] = gradient[v * (u * this.heights[source] + (blockSize - u) * this.heights[source + 1])
                           + (blockSize - v) * (u * this.heights[source + this.width] + (blockSize - u) * this.heights[source + this.width + 1]) >> 2 * blockShift];
                     ++pixel;
                  }

                  pixel += viewWidth - blockSize;
               }

               blockStart += viewWidth * blockSize;
               source += this.width;
            }
         }

         // redraw the uncovered right column of blocks
         if (stepX > 0) {
            // Starts at the rightmost block column and reads the last sample column of the window.
            int blockStart = viewWidth - blockSize;
            int source = endX - 1 + startY * this.width;

            for(int row = startY; row < endY; ++row) {
               int pixel = blockStart;

               for(int v = blockSize; v > 0; --v) {
                  for(int u = blockSize; u > 0; --u) {
                     screen[pixel] = gradient[v * (u * this.heights[source] + (blockSize - u) * this.heights[source + 1])
                           + (blockSize - v) * (u * this.heights[source + this.width] + (blockSize - u) * this.heights[source + this.width + 1]) >> 2 * blockShift];
                     ++pixel;
                  }

                  pixel += viewWidth - blockSize;
               }

               blockStart += viewWidth * blockSize;
               source += this.width;
            }
         }

         // redraw the uncovered top row of blocks
         if (stepY < 0) {
            int blockStart = 0;
            int source = startX + startY * this.width;

            for(int column = startX; column < endX; ++column) {
               int pixel = blockStart;

               for(int v = blockSize; v > 0; --v) {
                  for(int u = blockSize; u > 0; --u) {
                     screen[pixel] = gradient[v * (u * this.heights[source] + (blockSize - u) * this.heights[source + 1])
                           + (blockSize - v) * (u * this.heights[source + this.width] + (blockSize - u) * this.heights[source + this.width + 1]) >> 2 * blockShift];
                     ++pixel;
                  }

                  pixel += viewWidth - blockSize;
               }

               blockStart += blockSize;
               ++source;
            }
         }

         // redraw the uncovered bottom row of blocks
         if (stepY > 0) {
            // Starts at the last block row and reads the last sample row of the window.
            int blockStart = (viewHeight - blockSize) * viewWidth;
            int source = startX + (endY - 1) * this.width;

            for(int column = startX; column < endX; ++column) {
               int pixel = blockStart;

               for(int v = blockSize; v > 0; --v) {
                  for(int u = blockSize; u > 0; --u) {
                     screen[pixel] = gradient[v * (u * this.heights[source] + (blockSize - u) * this.heights[source + 1])
                           + (blockSize - v) * (u * this.heights[source + this.width] + (blockSize - u) * this.heights[source + this.width + 1]) >> 2 * blockShift];
                     ++pixel;
                  }

                  pixel += viewWidth - blockSize;
               }

               blockStart += blockSize;
               ++source;
            }
         }
      } else {
         // The first call paints every block and sets painted, so later calls take the scrolling
         // path.
         this.lastX = startX;
         this.lastY = startY;

         for(int row = startY; row < endY; ++row) {
            int source = startX + row * this.width;

            for(int column = startX; column < endX; ++column) {
               int pixel = screenIndex;

               for(int v = blockSize; v > 0; --v) {
                  for(int u = blockSize; u > 0; --u) {
                     screen[pixel] = gradient[v * (u * this.heights[source] + (blockSize - u) * this.heights[source + 1])
                           + (blockSize - v) * (u * this.heights[source + this.width] + (blockSize - u) * this.heights[source + this.width + 1]) >> 2 * blockShift];
                     ++pixel;
                  }

                  pixel += viewWidth - blockSize;
               }

               screenIndex += blockSize;
               ++source;
            }

            // Skips the remaining blockSize - 1 pixel rows that this row of blocks has already
            // filled.
            screenIndex += viewWidth * (blockSize - 1);
         }

         this.painted = true;
      }
   }
}
