package world;

/**
 * One tile worth of terrain height samples (power-of-two square grid),
 * optionally carrying a Layout.
 */
public class ByteGrid {
   byte[] data;
   byte shift;
   public Layout layout;

   public ByteGrid(byte[] samples, int shift) {
      this.data = samples;
      this.shift = (byte)shift;
   }

   public int get(int index) {
      return this.data[index];
   }

   /**
    * The row width is 1 << shift, so x must be below that width for the index to stay inside the
    * row.
    */
   public int getAt(int x, int y) {
      return this.data[x + (y << this.shift)];
   }
}
