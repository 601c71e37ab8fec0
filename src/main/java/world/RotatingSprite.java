/*
 * Loads a sprite resource and draws one of its frames scaled to a requested on-screen height. The
 * constructor builds angle and elevation bucket tables from the boundary arrays. It then reads the
 * frames, one row per direction set, followed by a 12-bit palette and each row's anchor offsets.
 * draw calls frameIndexFor, which picks the row and sets the mirrored flags as a side effect. draw
 * then walks that row to the frame closest in height, scales the anchor offsets and draws the
 * frame, mirrored or not according to the flag set just before.
 */
package world;

import java.io.DataInputStream;
import java.io.InputStream;

import math.Trig;
import fenvaTor.PixelBuffer;
import fenvaTor.RleSprite;
import root.Utils;

/**
 * Sprite with frames for several view directions and sizes. A frame is
 * chosen by viewing angle, elevation and on-screen height. The resource
 * holds the frames, a colour palette and per-direction anchor offsets.
 */
public class RotatingSprite {
   public int size;
   public short[] offsetsX;
   public short[] offsetsY;
   private boolean wrapAngles;
   private boolean mirrorRows;
   private int frameCount;
   private int rowCount;
   private int angleSteps;
   private int elevationSteps;
   private short[] angleBounds;
   private short[] elevationBounds;
   private byte[] angleTable;
   private byte[] elevationTable;
   /**
    * Height of each row's first frame, used as the reference height for scaling that row.
    */
   private short[] frameBase;
   /**
    * Width over height of each row's first frame in 16.16; a 40-wide, 80-high frame gives 32768.
    */
   private int[] scaleTable;
   public int paletteSize;
   public int[] palette;
   public RleSprite[] frames;
   boolean mirroredElevation;
   boolean mirrored;

   public RotatingSprite(String resource, int size, short[] angleBounds, short[] elevationBounds, boolean wrapAngles, boolean mirrorRows) throws Exception {
      this.size = size;
      this.wrapAngles = wrapAngles;
      this.mirrorRows = mirrorRows;
      this.angleBounds = angleBounds;
      this.elevationBounds = elevationBounds;
      if (angleBounds == null) {
         // With no bounds there is a single angle step and no angle table is built, so
         // frameIndexFor must not index it.
         this.angleSteps = 1;
      } else {
         this.angleSteps = angleBounds.length;
      }

      if (elevationBounds == null) {
         this.elevationSteps = 1;
      } else {
         this.elevationSteps = elevationBounds.length;
      }

      buildLookupTables();

      // read header, frames, palette and per-direction offsets
      InputStream asset = this.getClass().getResourceAsStream(resource);
      DataInputStream data = new DataInputStream(asset);
      byte shift = data.readByte();
      this.frameCount = data.readByte();
      this.rowCount = data.readByte();
      // Frames are stored row by row, so frame c of row r sits at r * frameCount + c.
      this.frames = new RleSprite[this.rowCount * this.frameCount];
      this.frameBase = new short[this.rowCount];
      this.scaleTable = new int[this.rowCount];
      this.offsetsX = new short[this.rowCount];
      this.offsetsY = new short[this.rowCount];
      int index = 0;

      int row;
      int column;
      for(row = 0; row < this.rowCount; ++row) {
         for(column = 0; column < this.frameCount; ++index) {
            this.frames[index] = new RleSprite(data, false, shift);
            ++column;
         }

         this.frameBase[row] = (short)this.frames[row * this.frameCount].height;
         this.scaleTable[row] = (this.frames[row * this.frameCount].width << 16) / this.frameBase[row];
      }

      this.paletteSize = data.readByte();
      this.palette = new int[this.paletteSize];

      for(row = 0; row < this.paletteSize; ++row) {
         short rgb = data.readShort();
         // Widens each 4-bit channel into the high nibble of an 8-bit channel; 0x0F80 becomes
         // 0xF08000.
         this.palette[row] = ((rgb & 0xf00) << 12) + ((rgb & 0xf0) << 8) + ((rgb & 0xf) << 4);
      }

      index = 0;

      for(row = 0; row < this.rowCount; ++row) {
         for(column = 0; column < this.frameCount; ++index) {
            // Palettes are attached only after every frame is read, because the palette follows
            // the frames in the stream.
            this.frames[index].setPalette(this.paletteSize, this.palette);
            ++column;
         }
      }

      for(row = 0; row < this.rowCount; ++row) {
         this.offsetsX[row] = data.readShort();
         this.offsetsY[row] = data.readShort();
      }

      data.close();
   }

   // precompute angle/elevation index lookup tables from boundary arrays
   private void buildLookupTables() {
      int index;
      byte currentIndex;
      int lastIndex;
      if (this.angleSteps > 1) {
         if (this.wrapAngles) {
            // Angles are bucketed by 4 degrees: 0..180 needs 46 entries when angles past 180 are
            // mirrored, and 0..360 needs 91.
            this.angleTable = new byte[46];
         } else {
            this.angleTable = new byte[91];
         }

         currentIndex = 0;
         // The switch point is the midpoint of two adjacent bounds, in 4-degree buckets (sum >>
         // 3); with bounds 0 and 40, buckets 0..5 map to step 0 and bucket 6 starts step 1.
         index = this.angleBounds[0] + this.angleBounds[1] >> 3;
         if (this.wrapAngles) {
            lastIndex = 45;
         } else {
            lastIndex = 90;
         }

         for(int i = 0; i <= lastIndex; ++i) {
            if (i > index) {
               ++currentIndex;
               if (currentIndex >= this.angleSteps - 1) {
                  // 400 is beyond every bucket, so the last step fills the rest of the table.
                  index = 400;
               } else {
                  index = this.angleBounds[currentIndex] + this.angleBounds[currentIndex + 1] >> 3;
               }
            }

            this.angleTable[i] = currentIndex;
         }
      }

      if (this.elevationSteps > 1) {
         if (this.mirrorRows) {
            // Elevation -90..90 is shifted to 0..180, giving 46 buckets, or 23 for 0..90 when rows
            // are mirrored.
            this.elevationTable = new byte[23];
         } else {
            this.elevationTable = new byte[46];
         }

         currentIndex = 0;
         index = this.elevationBounds[0] + this.elevationBounds[1] >> 3;
         if (this.mirrorRows) {
            lastIndex = 22;
         } else {
            lastIndex = 45;
         }

         for(int i = 0; i <= lastIndex; ++i) {
            if (i > index) {
               ++currentIndex;
               if (currentIndex >= this.elevationSteps - 1) {
                  index = 400;
               } else {
                  index = this.elevationBounds[currentIndex] + this.elevationBounds[currentIndex + 1] >> 3;
               }
            }

            this.elevationTable[i] = currentIndex;
         }
      }

   }

   /**
    * Any exception inside is reported and swallowed, so a failed draw leaves the buffer as it was.
    */
   public void draw(PixelBuffer out, int x, int y, int height, int depth, int angle, int elevation, int fogColor, int fogLevel) throws Exception {
      try {
         int set = frameIndexFor(angle, elevation);
         int nextFrame = 0;
         int offset = set * this.frameCount;
         // step through the set's frames while the next one fits the requested height better
         if (this.frameCount > 1) {
            while(true) {
               ++nextFrame;
               // Steps to the next frame while the average of the current and next heights exceeds
               // the request; with heights 80, 40, 20 and a request of 35, 60 > 35 advances, then
               // 30 <= 35 stops on the 40-high frame.
               if (nextFrame >= this.frameCount || this.frames[offset].height + this.frames[offset + 1].height >> 1 <= height) {
                  --nextFrame;
                  break;
               }

               ++offset;
            }
         }

         RleSprite chosenFrame = this.frames[offset];
         // Trig.reciprocalTable is indexed by the reference height, so this is about height /
         // frameBase in 16.16. It scales the anchor offsets.
         int scale = height * Trig.reciprocalTable[this.frameBase[set]];
         // Scales the reference aspect to the requested height; height 60 with 32768 gives a width
         // of 30.
         int scaledWidth = height * this.scaleTable[set] >> 16;
         y -= this.offsetsY[set] * scale >> 16;
         if (this.mirrored) {
            // When mirrored, the anchor is measured from the other edge, so x moves by the scaled
            // width minus the scaled offset.
            x -= scaledWidth - (this.offsetsX[set] * scale >> 16);
            chosenFrame.drawMirrored(out, x, y, scaledWidth, height, depth, fogColor, fogLevel);
         } else {
            x -= this.offsetsX[set] * scale >> 16;
            chosenFrame.drawScaled(out, x, y, scaledWidth, height, depth, fogColor, fogLevel);
         }
      } catch (Exception e) {
         Utils.reportError(e, "Draw 3D " + x + " " + y + " " + height + " " + depth + " " + fogColor);
      }

   }

   // maps view angle and elevation to a direction index and sets the mirror flags
   private int frameIndexFor(int angle, int elevation) {
      int index = 0;
      if (angle < -360) {
         System.out.println(angle);
      }

      try {
         byte angleIndex;
         if (this.angleSteps < 2) {
            angleIndex = 0;
            this.mirrored = false;
         } else {
            // Normalises the angle into 0..359 before bucketing.
            while(angle >= 360) {
               angle -= 360;
            }

            while(angle < 0) {
               angle += 360;
            }

            // With wrapping, angles past 180 reuse the bucket of 360 - angle and are drawn
            // mirrored; 270 becomes 90, bucket 22.
            if (angle > 180 && this.wrapAngles) {
               angleIndex = this.angleTable[360 - angle >> 2];
               this.mirrored = true;
            } else {
               angleIndex = this.angleTable[angle >> 2];
               this.mirrored = false;
            }
         }

         byte elevationIndex;
         if (this.elevationSteps < 2) {
            elevationIndex = 0;
            this.mirroredElevation = false;
         } else {
            // Expects elevation in -90..90; 30 becomes 120, which maps to bucket 30, or to bucket
            // 15 via 180 - 120 = 60 when rows are mirrored.
            elevation += 90;
            if (elevation > 90 && this.mirrorRows) {
               elevationIndex = this.elevationTable[180 - elevation >> 2];
               this.mirroredElevation = true;
            } else {
               elevationIndex = this.elevationTable[elevation >> 2];
               this.mirroredElevation = false;
            }
         }

         // Rows are laid out angle-major within each elevation step.
         index = angleIndex + elevationIndex * this.angleSteps;
      } catch (Exception e) {
         Utils.reportError(e, "Return Set " + angle + " " + elevation + " " + index);
      }

      return index;
   }
}
