/*
 * Holds the objects placed on one tile: per entry an x and y offset and a kind, read from a
 * stream, and in copies also a value per entry sampled from a grid at that offset.
 */
package world;

import java.io.DataInputStream;
import root.Utils;

public class Layout {
	public byte count;
	public byte[] dx;
	public byte[] dy;
	public byte[] kinds;
	public short[] values;
	
	public Layout(DataInputStream input) {
		try {
			count = input.readByte();
			dx = new byte[count]; dy = new byte[count];
			kinds = new byte[count];
			for (int k = 0; k < count; k++) {
				// Offsets are halved by an arithmetic shift, so 10 gives 5 and -3 gives -2.
				dx[k] = (byte)(input.readByte() >> 1); dy[k] = (byte)(input.readByte() >> 1);
				kinds[k] = input.readByte();
			}
		} catch (Exception e) {
			Utils.reportError(e, "Rozklad");
		}
	}

	public Layout() {
		count = 0;
	}
	
	public Layout(ByteGrid grid, Layout base) {
		this.count = base.count;
		this.dx = base.dx;
		this.dy = base.dy;
		this.kinds = base.kinds;
		this.values = new short[this.count];
		for (int i = 0; i < this.count; i++) {
			this.values[i] = (short)grid.getAt(this.dx[i], this.dy[i]);
		}
	}

}
