/*
 * Fills a square height map by midpoint displacement. It seeds four samples, then runs a
 * horizontal pass and a vertical pass per round, halving the step each round. Each pass sets a
 * sample to the average of two neighbours plus a random offset, then folds the result back toward
 * 0..maxValue-1. Samples live in per-cell byte arrays: cellIndex picks the cell, offsetInCell
 * picks the slot inside it, and valueAt reads through both.
 */
package world;

import math.Trig;
import root.Utils;

/**
 * Midpoint-displacement generator: fills a sizePixels x sizePixels map of
 * byte heights, split into square cells, with decreasing roughness.
 */
public class DiamondSquareMap {
   public int sizePixels;
   public int wrapLimit;
   public int gridSide;
   public int tileSize;
   public int tileMask;
   public int tileShift;
   public byte[][] cells;
   public int maxValue;
   public int[] palette;

   /**
    * cellsPerSide is the number of cells per side and cellSize the cell side length. cellSize
    * must be a power of two for tileMask and tileShift to hold. Heights stay in 0..maxValue-1.
    */
   public DiamondSquareMap(int cellsPerSide, int cellSize, int maxValue, int[] palette) {
      this.maxValue = maxValue;
      this.palette = palette;
      this.gridSide = cellsPerSide;
      this.sizePixels = cellsPerSide * cellSize;
      this.wrapLimit = this.sizePixels;
      this.tileSize = cellSize;
      this.tileMask = cellSize - 1;
      this.tileShift = Trig.log2(cellSize);
      int mapArea = this.sizePixels * this.sizePixels;
      int midpoint = this.sizePixels >> 1;
      // Wraps neighbour coordinates around the map and needs sizePixels to be a power of two; with
      // size 64, column 60 plus half 4 gives 64 & 63 = 0.
      int positionMask = this.sizePixels - 1;
      this.cells = new byte[this.gridSide * this.gridSide][cellSize * cellSize];
      // Seeds the origin and the three half-way points, so the first horizontal and vertical
      // passes have both neighbours set.
      this.cells[0][0] = (byte) Utils.randomBelow(maxValue);
      this.cells[this.cellIndex(midpoint, 0)][this.offsetInCell(midpoint, 0)] = (byte) Utils.randomBelow(maxValue);
      this.cells[this.cellIndex(0, midpoint)][this.offsetInCell(0, midpoint)] = (byte) Utils.randomBelow(maxValue);
      this.cells[this.cellIndex(midpoint, midpoint)][this.offsetInCell(midpoint, midpoint)] = (byte) Utils.randomBelow(maxValue);
      int step = this.sizePixels >> 1;
      int half = step >> 1;
      int amplitude = maxValue >> 1;

      while(step >= 2) {
         int column;
         int cellRow;
         int value;
         // horizontal pass: midpoint between left and right neighbours
         for(cellRow = 0; cellRow < this.sizePixels; cellRow += step) {
            for(column = half; column < this.sizePixels; column += step) {
               value = this.valueAt(column - half, cellRow);
               int right = this.valueAt(column + half & positionMask, cellRow);
               value = (value + right >> 1) + Utils.randomInRange(amplitude);
               if (value < 0) {
                  value = -value;
               }

               if (value >= maxValue) {
                  // Reflects an overshoot back below the limit; with maxValue 128, a value of 130
                  // becomes 256 - 130 - 1 = 125.
                  value = (maxValue << 1) - value - 1;
               }

               this.cells[this.cellIndex(column, cellRow)][this.offsetInCell(column, cellRow)] = (byte)value;
            }
         }

         // vertical pass: midpoint between upper and lower neighbours
         for(cellRow = half; cellRow < this.sizePixels; cellRow += step) {
            // Columns advance by half, so each row between the horizontal rows gets every
            // half-step sample, using the rows above and below set earlier.
            for(column = 0; column < this.sizePixels; column += half) {
               value = this.valueAt(column, cellRow - half);
               int up = this.valueAt(column, cellRow + half & positionMask);
               value = (value + up >> 1) + Utils.randomInRange(amplitude);
               if (value < 0) {
                  value = -value;
               }

               if (value >= maxValue) {
                  value = (maxValue << 1) - value - 1;
               }

               this.cells[this.cellIndex(column, cellRow)][this.offsetInCell(column, cellRow)] = (byte)value;
            }
         }

         // The loop ends once step falls below 2, after the round that sets neighbours one sample
         // apart.
         step >>= 1;
         half >>= 1;
         amplitude = (amplitude << 1) / 3;
      }

   }

   public int cellIndex(int x, int y) {
      // With tileShift 5 and gridSide 4, point (70, 40) lies in cell 2 + 1 * 4 = 6.
      return (x >> this.tileShift) + (y >> this.tileShift) * this.gridSide;
   }

   public int offsetInCell(int x, int y) {
      // With tileSize 32, point (70, 40) maps to offset 6 + 8 * 32 = 262 inside its cell.
      return (x & this.tileMask) + (y & this.tileMask) * this.tileSize;
   }

   public byte valueAt(int x, int y) {
      return this.cells[this.cellIndex(x, y)][this.offsetInCell(x, y)];
   }
}
