/*
 * Draws a heightmap landscape into a pixel buffer, one two-pixel-wide column at a time. setup
 * fills depth-indexed tables. update moves the camera and scrolls a square window of cached
 * terrain tiles centred on its tile. renderStrip steps one ray per column outward, filling terrain
 * spans upward from the bottom and then sky. Tiles are built on first touch and released as they
 * leave the window or, through updateCache, the visible tile rectangle. After each strip, objects
 * stored in tile layouts and objects queued with addSprite are drawn. setup must run before update
 * and renderStrip, because both index the tables and window it allocates.
 */
package world;

import math.Trig;
import fenvaTor.PixelBuffer;
import root.Utils;

public class Renderer {
	/**
	 * Camera position in 16.16 fixed point; cameraX and cameraY below hold the integer parts.
	 */
	int cameraXFixed; int cameraYFixed;
	int cameraX; int cameraY;
	/**
	 * Camera tile from the last update; the cell window is centred on it, at index gridOrigin.
	 */
	int lastTileX; int lastTileY;
	int eyeHeight;
	/**
	 * heading is kept in 0..359; headingEnd is heading plus the horizontal half angle, wrapped
	 * into the same range.
	 */
	int heading; int headingEnd; int pitch; int roll;
	/**
	 * Ray step per unit depth at the left edge of the view; step1 is the right edge, and
	 * stepX/stepY move from one to the other a column at a time.
	 */
	int step0x; int step0y;
	int step1x; int step1y;
	int stepX; int stepY;
	/**
	 * halfWidth is the number of rendered columns, each two pixels wide; rightLimit, one and a
	 * half widths, is the right bound for accepting a sprite's screen x.
	 */
	public int width; public int halfWidth; public int rightLimit; public int stride;
	public int viewHeight;
	public int horizontalHalfAngle;
	public int verticalHalfAngle;
	public int horizon;
	public int ceilingOffset;
	public int pitchOffset;
	public int maxDist;
	/**
	 * Rays sample every depth from startDepth up to endDepth, then every second depth up to
	 * drawDepth; maxDist is the larger of drawDepth and endDepth.
	 */
	int startDepth = 3;
	int endDepth;
	int drawDepth;
	int pixelScale;
	int heightScale;
	int fogColor;
	private int[] palette;
	private int[] paletteAlt;
	/**
	 * fade[d] (0..16) and fogTable[d] blend a colour at depth d toward fogColor; below endDepth
	 * fade is 16 and fog 0.
	 */
	private byte[] fade;
	private int[] fogTable;
	/**
	 * Per column, the screen row of the horizon with pitch and roll applied, counted from the
	 * bottom.
	 */
	private int[] rowTops;
	private int[] columnOffsets;
	/**
	 * Per depth, screen rows per unit of height in 16.16 fixed point; invDepth turns a sideways
	 * offset into a screen x with a shift of 18.
	 */
	private int[] scaleTable;
	public int[] invDepth;
	PixelBuffer canvas;
	TerrainView terrain;
	SpriteSheet sky;
	/**
	 * A gridWidth-square window of tiles centred on the camera tile, stored row by row; null slots
	 * are built on demand.
	 */
	private ByteGrid[] cells;
	private int gridWidth; private int halfGrid; private int gridCount; private int gridOrigin;
	int tileSize; 
	int shiftBits; int fractionBits;
	int mapWidth; int mapHeight;
	int rowBase;
	int minTileX; int minTileY; int maxTileX; int maxTileY;
	/**
	 * Tile rectangle that updateCache releases against; min above max makes the first call release
	 * nothing.
	 */
	int minVisX = 1; int maxVisX = 0; int minVisY = 1; int maxVisY = 0;
	public int spriteCount;
	/**
	 * Room for 50 queued sprites, held as parallel arrays indexed below spriteCount.
	 */
	RotatingSprite[] sprites = new RotatingSprite[50];
	short[] spriteIndex = new short[50];
	short[] spriteScreenX = new short[50]; short[] spriteSize = new short[50];
	short[] spriteScreenY = new short[50]; short[] spriteFrame = new short[50];
	
	public Renderer(TerrainView terrain, SpriteSheet sky) {
		this.terrain = terrain;
		this.sky = sky;
		this.tileSize = this.terrain.sideLength;
		this.shiftBits = this.terrain.shift;
		this.fractionBits = 16 - this.shiftBits;
		this.mapWidth = this.terrain.width; this.mapHeight = this.terrain.height;
		// -100 lies outside 0..359, so the first setHeading call does not return early, and the
		// first setTilt call only does so if given pitch and roll of -100.
		this.heading = -100; this.pitch = -100; this.roll = -100;
	}
	
	public void setup(PixelBuffer canvas, int zoom, int viewHeight, int horizontalHalfAngle, int verticalHalfAngle, int horizon, int start, int end, int drawDepth, int zoomLevel, int heightScale, int fogColor) {
		int fadeStep, i; int level;
		int tan, halfHeight;
		this.canvas = canvas;
		this.stride = this.canvas.width; this.width = this.stride * zoom;
		this.viewHeight = viewHeight;
		this.horizontalHalfAngle = horizontalHalfAngle; this.verticalHalfAngle = verticalHalfAngle;
		this.horizon = horizon; this.startDepth = start; this.endDepth = end;
		this.drawDepth = drawDepth; this.pixelScale = zoomLevel; this.heightScale = heightScale;
		this.halfWidth = this.width >> 1; this.rightLimit = this.width * 3 >> 1;
		this.maxDist = drawDepth;
		if (end > this.maxDist) this.maxDist = end;
		// Window holds about 1.5*maxDist/tileSize tiles each side and is forced odd so a centre
		// cell exists: maxDist 200 and tileSize 64 give 600/128 = 4, so 4*2+3 = 11, halfGrid 5,
		// 121 cells and gridOrigin 60, the cell at row 5, column 5.
		this.gridWidth = (this.maxDist * 3) / (this.tileSize * 2) * 2 + 3;
		this.halfGrid = this.gridWidth >> 1;
		this.gridCount = this.gridWidth * this.gridWidth ; this.cells = new ByteGrid[this.gridCount];
		this.terrain.setTiles(this.cells, this.gridWidth);
		this.gridOrigin = this.gridCount >> 1;
		this.fogColor = fogColor;
		this.fade = new byte[this.maxDist]; this.fogTable = new int[this.maxDist];
		for (i = 0; i < end; i++) { this.fade[i] = 16; this.fogTable[i] = 0; }
		// Fade falls by 12 levels (786432 is 12 in 16.16) across the fog range: with endDepth 100
		// and drawDepth 200, fadeStep is 7864, so depth 150 has level 983040 - 50*7864 = 589840,
		// fade 9 and fogTable fogColor*7.
		if (drawDepth != end) fadeStep = 786432 / (drawDepth - end); else fadeStep = 0;
		level = 15 << 16;
		for (i = end; i < drawDepth; i++) {
			this.fade[i] = (byte)(level >> 16); this.fogTable[i] = this.fogColor * (16 - (level >> 16)); level -= fadeStep;
		}
		this.rowTops = new int[this.halfWidth];
		this.scaleTable = new int[this.maxDist]; this.columnOffsets = new int[viewHeight];
		tan = Trig.tangent(this.verticalHalfAngle); halfHeight = viewHeight >> 1;
		for (i = 1; i < this.maxDist; i++) {
			// Screen height per unit of terrain height at depth i, in 16.16 fixed point, scaled by
			// heightScale over 16; entry 0 is left zero and never read.
			this.scaleTable[i] = tan * i; this.scaleTable[i] = ((halfHeight << 20) / this.scaleTable[i] << 6 >> 2) * heightScale >> 4;
		}
		// Row viewHeight-1 maps to offset 0, the top line, so adding stride to an offset moves one
		// row down toward row 0.
		for (i = viewHeight - 1; i >= 0; i--) {
			this.columnOffsets[i] = (viewHeight - 1 - i) * this.stride;
		}
		this.invDepth = new int[this.maxDist];
		tan = Trig.tangent(horizontalHalfAngle);
		for (i = 1; i < this.maxDist; i++) {
			// Entry 0 stays zero; renderCell only reads depths above 5.
			this.invDepth[i] = (this.halfWidth << 18) / (tan * i);
		}
	}
	
	/**
	 * Takes the position in 16.16 fixed point, the eye height and angles in degrees; scrolls the
	 * tile window when the camera tile changes, then refreshes the angle tables.
	 */
	public void update(int x, int y, int height, int heading, int pitch, int roll) {
		int tileX; int tileY; int deltaX; int deltaY; int shift;
		this.cameraXFixed = x; this.cameraYFixed = y;
		this.cameraX = x >> 16; this.cameraY = y >> 16;
		tileX = this.cameraX >> this.shiftBits; tileY = this.cameraY >> this.shiftBits;
		// Deltas are old minus new, so a move toward smaller x gives a positive deltaX; the flat
		// shift sends each tile to gridOrigin + (tile - camera tile). With gridWidth 11, one tile
		// toward -x and -y gives shift 1 + 11 = 12.
		deltaX = this.lastTileX - tileX; deltaY = this.lastTileY - tileY;
		shift = deltaX + deltaY * this.gridWidth;
		this.lastTileX = tileX; this.lastTileY = tileY; this.terrain.setCenter(this.lastTileX, this.lastTileY);
		// Within half the window the kept tiles are moved; a larger jump releases every tile
		// instead.
		if ((deltaX < this.halfGrid) && (deltaX > -this.halfGrid) && (deltaY < this.halfGrid) && (deltaY > -this.halfGrid)) {
			if (shift != 0) {
				int index, rowStart, row;
				if (shift > 0) {
					// Tiles pushed past the end are released before the copy overwrites their
					// slots.
					for (index = this.gridCount - shift; index < this.gridCount; index++) {
						if (this.cells[index] != null) {
							this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
						}
					}
					System.arraycopy(this.cells, 0, this.cells, shift, this.gridCount - shift);
					// The slots the copy left behind still point at the moved tiles.
					for (index = 0; index < shift; index++) this.cells[index] = null;
				}
				if (shift < 0) {
					// Tiles pushed before index 0 are released before the copy overwrites their
					// slots.
					for (index = -shift - 1; index >= 0; index--) {
						if (this.cells[index] != null) {
							this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
						}
					}
					System.arraycopy(this.cells, -shift, this.cells, 0, this.gridCount + shift);
					for (index = this.gridCount + shift; index < this.gridCount; index++) this.cells[index] = null;
				}
				// The flat shift carries tiles across row edges: with deltaX 1 the last tile of
				// one row lands in column 0 of the next, so the first deltaX columns of each row
				// are released.
				if (deltaX > 0) {
					for (rowStart = 0, row = 0; row < this.gridWidth; rowStart += this.gridWidth, row++) {
						for (index = rowStart + 0; index < (deltaX + rowStart); index++) {
							if (this.cells[index] != null) {
								this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
							}
						}
					}
				}
				// Mirror case: the last -deltaX columns of each row hold tiles wrapped from the
				// next row.
				if (deltaX < 0) {
					for (rowStart = this.gridWidth - 1, row = 0; row < this.gridWidth; rowStart += this.gridWidth, row++) {
						for (index = rowStart + 0; index > (deltaX + rowStart); index--) {
							if (this.cells[index] != null) {
								this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
							}
						}
					}
				}
				// The first deltaY rows lie outside the old window; with a negative deltaX the
				// copy can leave tiles there, so any found are released.
				if (deltaY > 0) {
					for (index = (this.gridWidth * deltaY) - 1; index >= 0; index--) {
						if (this.cells[index] != null) {
							this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
						}
					}
				}
				// Likewise the last -deltaY rows after a move toward larger y.
				if (deltaY < 0) {
					for (index = this.gridWidth * (this.gridWidth + deltaY); index < this.gridCount; index++) {
						if (this.cells[index] != null) {
							this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
						}
					}
				}
			}
		} else {
			for (int index = 0; index < this.gridCount; index++) {
				if (this.cells[index] != null) {
					this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
				}
			}
		}
		this.eyeHeight = height;
		setHeading(heading); setTilt(pitch, roll);
		// Screen offset, at the farthest depth, of height 15 relative to the eye; renderStrip
		// measures the sky rows from it.
		this.ceilingOffset = -(height - 15) * this.scaleTable[this.maxDist - 1] >> 16;
	}
	
	private void setHeading(int heading) {
		int xTrack, yTrack, xDelta;
		// Normalises the angle, e.g. -90 becomes 270, and recomputes only when it changed.
		heading = heading % 360; if (heading < 0) heading += 360;
		if (this.heading == heading) return;
		this.heading = heading;
		this.headingEnd = this.heading + this.horizontalHalfAngle; if (this.headingEnd >= 360) this.headingEnd -= 360;
		xTrack = Trig.cosTable[this.heading]; yTrack = Trig.sinTable[this.heading];
		xDelta = Trig.tangent(this.horizontalHalfAngle);
		// Edge rays are the forward vector (cos, -sin) minus and plus the side vector scaled by
		// the tangent of the half angle; >>10 rescales each product and <<6 widens the result.
		this.step0x = (xTrack - ((yTrack * xDelta) >> 10)) << 6;
		this.step0y = -(yTrack + ((xTrack * xDelta) >> 10)) << 6;
		this.step1x = (xTrack + ((yTrack * xDelta) >> 10)) << 6;
		this.step1y = -(yTrack - ((xTrack * xDelta) >> 10)) << 6;
		// Dividing the edge difference by halfWidth gives the per-column step, so column halfWidth
		// would land on step1.
		this.stepX = (this.step1x - this.step0x) / this.halfWidth;
		this.stepY = (this.step1y - this.step0y) / this.halfWidth;
	}
	
	public void setTilt (int pitch, int roll) {
		int slope; int base; int slopeStep; int column;
		if ((pitch == this.pitch) && (roll == this.roll)) return;
		this.pitch = pitch; this.roll = roll;
		// slope starts at halfWidth*tan(roll)>>4 for the last column and falls by
		// 2*slope/halfWidth per column, ending near its negative at column 0; >>8 turns it into
		// rows, so the horizon tilts linearly across the view.
		base = Trig.tangent(this.roll); slope = (this.halfWidth * base) >> 4;
		slopeStep = -(2 * slope / this.halfWidth);
		base = (-this.pitch + (this.horizon));
		// Horizon row without roll: the view centre moved by horizon and against pitch.
		this.pitchOffset = base + (this.viewHeight >> 1);
		for (column = this.halfWidth - 1; column >= 0; --column) {
			this.rowTops[column] = (slope >> 8) + base + (this.viewHeight >> 1);
			slope += slopeStep;
		}
	}
	
	public void setPalettes(int[] palette, int[] paletteAlt) {
		this.palette = palette; this.paletteAlt = paletteAlt;
	}

	/**
	 * Draws columns strip*colsPerStrip onward, where colsPerStrip is halfWidth/segments, then
	 * draws all sprites; rowBase records the strip for the sprite calls.
	 */
	public void renderStrip (int strip, int segments) throws Exception {
		int colsPerStrip, col, column;
		int depth;
		int x; int y; int eyeX; int eyeY; int texX; int texY; int cell; int texIdx; int pos;
		int drawn; int top; int prev; int sampleIndex; int screenX;
		int screenY; int span; int half; int color; int base; int offset; int remaining;
		int stepDx; int stepDy;
		int skyRow; int skyIndex; int skyColor;
		byte sampleY; byte shade;
		ByteGrid tile;
		byte[] grid; byte[] landSet; byte[] waterSet;
		int[] pixels = this.canvas.pixels; byte[] depths = this.canvas.indices;
		byte[][] landCells = this.terrain.landTexture.cells; byte[][] waterCells = this.terrain.waterTexture.cells;
		int[] landPalette = this.terrain.landTexture.palette; int[] waterPalette = this.terrain.waterTexture.palette;
		int[] skyPixels = this.sky.pixels;
		// Largest offset inside one tile in 16.16: with tileSize 64 it is 4194303.
		int maskX = (this.tileSize << 16) - 1; int maskY = maskX;
		// Tile coordinates wrap with these masks, so map width and height are taken to be powers
		// of two.
		int mapW = this.mapWidth - 1; int mapH = this.mapHeight - 1;
		int x0 = this.step0x; int y0 = this.step0y;
		int cellSide = this.terrain.landTexture.gridSide;
		int cellMask = cellSide - 1;
		// Samples at height 15 or less use the water texture and a shade 20 higher.
		int threshold = 15;
		colsPerStrip = this.halfWidth / segments;
		col = strip * colsPerStrip; this.rowBase = strip * this.stride;
		x = x0 + this.stepX * col; y = y0 + this.stepY * col;
		for (column = 0; column < colsPerStrip; column++, col++) {
			drawn = 0; top = this.viewHeight - 20;
			prev = this.rowTops[col];
			// Start one depth before startDepth because the loop steps before sampling, so sample
			// d lies d ray steps from the camera.
			eyeX = (this.cameraXFixed + ((this.startDepth - 1) * x)); eyeY = (this.cameraYFixed + ((this.startDepth - 1) * y));
			texX = (eyeX >> (16 + this.shiftBits)) & mapW; texY = (eyeY >> (16 + this.shiftBits)) & mapH;
			cell = this.gridOrigin + (texX - this.lastTileX) + (texY - this.lastTileY) * this.gridWidth;
			// From here eyeX and eyeY are the offset inside the current tile.
			eyeX = eyeX & maskX; eyeY = eyeY & maskY;
			tile = this.cells[cell];
			if (tile == null) {
				this.cells[cell] = this.terrain.buildTile(texX, texY); tile = this.cells[cell];
			}
			grid = tile.data;
			texIdx = (texX & cellMask) + (texY & cellMask) * cellSide;
			landSet = landCells[texIdx]; waterSet = waterCells[texIdx];
			// Sky column for this view column, headingEnd - col wrapped into 0..359.
			sampleIndex = this.headingEnd - col;
			if (sampleIndex < 0) sampleIndex += 360;
			screenX = column << 1;
			// near range: every sample, no fog
			for (depth = this.startDepth; depth < this.endDepth; depth++) {
				eyeX += x; eyeY += y;
				// Crossing a tile edge keeps the offset inside the tile, moves the map tile
				// coordinate with wrap, and moves the window index by one cell or one row; a
				// missing neighbour tile is built.
				if ((eyeX > maskX) || (eyeX < 0) || (eyeY > maskY) || (eyeY < 0)) {
					if (eyeX < 0) { eyeX = eyeX & maskX; texX = texX - 1 & mapW; cell--; }
					if (eyeY < 0) { eyeY = eyeY & maskY; texY = texY - 1 & mapH; cell -= this.gridWidth; }
					if (eyeX > maskX) { eyeX = eyeX & maskX; texX = texX + 1 & mapW; cell++; }
					if (eyeY > maskY) { eyeY = eyeY & maskY; texY = texY + 1 & mapH; cell += this.gridWidth; }
					tile = this.cells[cell];
					if (tile == null) { 
						this.cells[cell] = this.terrain.buildTile(texX, texY); tile = this.cells[cell];
					}
					grid = tile.data;
					texIdx = (texX & cellMask) + (texY & cellMask) * cellSide;
					landSet = landCells[texIdx]; waterSet = waterCells[texIdx];
				}
				// Tile data is stored row by row, 1 << shiftBits samples per row.
				pos = (eyeX >> 16) + ((eyeY >> 16) << this.shiftBits);
				sampleY = grid[pos];
				// Project the height relative to the eye onto this column's horizon row; anything
				// at or below drawn is hidden by nearer terrain, so only rises draw.
				screenY = (((sampleY - this.eyeHeight) * this.scaleTable[depth]) >> 16) + prev;
				// Terrain stops below top, keeping the highest 20 rows of the view out of terrain
				// spans.
				if (screenY > top) screenY = top - 1;
				span = screenY - drawn;
				half = span >> 1;
				if (span > 0) {
					// Depth 40 gives shade 20 for land and 40 for water; the shade goes into the
					// index buffer beside the colour.
					if (sampleY > threshold) shade = (byte)(depth >> 1); else shade = (byte)((depth >> 1) + 20);
					if (sampleY > threshold) color = landPalette[landSet[pos]]; else color = waterPalette[waterSet[pos]];
					base = color;
					drawn = screenY;
					// Start at the span's top row and move down one row per pixel to just above
					// the old drawn; each row writes two adjacent pixels.
					offset = this.columnOffsets[screenY] + screenX;
					for (remaining = span; remaining > half; remaining--) {
						pixels[offset] = color; pixels[offset + 1] = color;
						depths[offset] = shade; depths[offset + 1] = shade;
						offset += this.stride;
					}
					if (remaining > 0) {
						if (base != -1) color = color + base >> 1;
						for (; remaining > 0; remaining--) {
							pixels[offset] = color; pixels[offset + 1] = color;
							depths[offset] = shade; depths[offset + 1] = shade;
							offset += this.stride;
						}
					}
				}
			}
			// far range: every second sample, fogged
			stepDx = x << 1; stepDy = y << 1;
			// The eye sits at endDepth-1 here, so after the doubled step the first far sample is
			// at endDepth+1, matching depth.
			depth++;
			for (; depth < this.drawDepth; depth += 2) {
				eyeX += stepDx; eyeY += stepDy;
				if ((eyeX > maskX) || (eyeX < 0) || (eyeY > maskY) || (eyeY < 0)) {
					if (eyeX < 0) { eyeX = eyeX & maskX; texX = texX - 1 & mapW; cell--; }
					if (eyeY < 0) { eyeY = eyeY & maskY; texY = texY - 1 & mapH; cell -= this.gridWidth; }
					if (eyeX > maskX) { eyeX = eyeX & maskX; texX = texX + 1 & mapW; cell++; }
					if (eyeY > maskY) { eyeY = eyeY & maskY; texY = texY + 1 & mapH; cell += this.gridWidth; }
					tile = this.cells[cell];
					if (tile == null) {
						this.cells[cell] = this.terrain.buildTile(texX, texY); tile = this.cells[cell];
					}
					grid = tile.data;
					texIdx = (texX & cellMask) + (texY & cellMask) * cellSide;
					landSet = landCells[texIdx]; waterSet = waterCells[texIdx];
				}
				pos = (eyeX >> 16) + ((eyeY >> 16) << this.shiftBits);
				sampleY = grid[pos];
				screenY = (((sampleY - this.eyeHeight) * this.scaleTable[depth]) >> 16) + prev;
				if (screenY > top) { screenY = top - 1; }
				span = screenY - drawn;
				half = span >> 1;
				if (span > 0) {
					if (sampleY > threshold) shade = (byte)(depth >> 1); else shade = (byte)((depth >> 1) + 20);
					if (sampleY > threshold) color = landPalette[landSet[pos]]; else color = waterPalette[waterSet[pos]];
					// Blends the colour and fogColor weighted fade/16 and (16-fade)/16 on colours
					// with the low bits of each channel cleared; at fade 16 the colour passes with
					// only those bits cleared.
					color = (color & 0xf0f0f0) * this.fade[depth] + this.fogTable[depth] >> 4 & 0xfefefe;
					base = color;
					drawn = screenY;
					offset = this.columnOffsets[screenY] + screenX;
					for (remaining = span; remaining > half; remaining--) {
						pixels[offset] = color; pixels[offset + 1] = color;
						depths[offset] = shade; depths[offset + 1] = shade;
						offset += this.stride;
					}
					if (remaining > 0) {
						if (base != -1) color = color + base >> 1;
						for (; remaining > 0; remaining--) {
							pixels[offset] = color; pixels[offset + 1] = color;
							depths[offset] = shade; depths[offset + 1] = shade;
							offset += this.stride;
						}
					}
				}
			}
			// Advance to the next column's ray.
			x += this.stepX; y += this.stepY;
			// sky above the terrain
			if (this.sky.kind == 3) {
				// Each image row covers two screen rows, counted from ceilingOffset above this
				// column's horizon.
				skyRow = 1 + (drawn - (this.ceilingOffset + prev) >> 1);
				offset = this.columnOffsets[drawn + 1] + screenX;
				skyIndex = (this.sky.height - skyRow - 1) * 360 + sampleIndex;
				// Walk upward from just above the terrain, two screen rows per image row, until
				// top or until the image's first row is used.
				while (skyIndex >= 0 && drawn++ < top) {
					pixels[offset] = skyPixels[skyIndex]; pixels[offset + 1] = skyPixels[skyIndex];
					offset -= this.stride;
					if (drawn++ < top) {
						pixels[offset] = skyPixels[skyIndex]; pixels[offset + 1] = skyPixels[skyIndex];
						offset -= this.stride;
						skyIndex -= 360;
					}
				}
				// Above the image, the column repeats the colour of the image's first row.
				skyColor = skyPixels[sampleIndex];
				while (drawn++ < top) {
					pixels[offset] = skyColor; pixels[offset + 1] = skyColor;
					offset -= this.stride;
				}
			}
		}
    	renderSprites();
	}
	
	/**
	 * Finds the tile rectangle covering the camera and the two far corners of the view at maxDist,
	 * releases window tiles in the previous rectangle but not this one, and stores it for
	 * renderSprites and the next call.
	 */
	public void updateCache() throws Exception {
		int leftX, leftY, rightX, rightY, eyeX, eyeY, spanX, spanY;
		int widthMask, heightMask, tileX, tileY, dx, dy, index;
		leftX = (this.cameraXFixed + (this.step0x * this.maxDist)) >> (16 + this.shiftBits);
		leftY = (this.cameraYFixed + (this.step0y * this.maxDist)) >> (16 + this.shiftBits);
		rightX = (this.cameraXFixed + (this.step1x * this.maxDist)) >> (16 + this.shiftBits);
		rightY = (this.cameraYFixed + (this.step1y * this.maxDist)) >> (16 + this.shiftBits);
		eyeX = this.cameraX >> this.shiftBits; eyeY = this.cameraY >> this.shiftBits;
		this.minTileX = this.maxTileX = leftX;
		if (rightX < this.minTileX) this.minTileX = rightX; else this.maxTileX = rightX;
		if (eyeX < this.minTileX) this.minTileX = eyeX;
		if (eyeX > this.maxTileX) this.maxTileX = eyeX;
		this.minTileY = this.maxTileY = leftY;
		if (rightY < this.minTileY) this.minTileY = rightY; else this.maxTileY = rightY;
		if (eyeY < this.minTileY) this.minTileY = eyeY;
		if (eyeY > this.maxTileY) this.maxTileY = eyeY;
		spanX = 1 + this.maxTileX - this.minTileX; spanY = 1 + this.maxTileY - this.minTileY;
		widthMask = this.mapWidth - 1; heightMask = this.mapHeight - 1;
		// Only tiles inside the window have a slot to release.
		for (tileX = this.minVisX; tileX <= this.maxVisX; tileX++) {
			for (tileY = this.minVisY; tileY <= this.maxVisY; tileY++) {
				if ((tileX < this.minTileX) || (tileX > this.maxTileX) || (tileY < this.minTileY) || (tileY > this.maxTileY)) {
					dx = tileX - this.lastTileX; dy = tileY - this.lastTileY;
					if ((dx < this.halfGrid) && (dx > -this.halfGrid) && (dy < this.halfGrid) && (dy > -this.halfGrid)) {
						index = this.gridOrigin + dx + dy * this.gridWidth;
						if (this.cells[index] != null) {
							this.terrain.releaseTile(this.cells[index]); this.cells[index] = null;
						}
					}
				}
			}
		}
		this.minVisX = this.minTileX; this.maxVisX = this.maxTileX;
		this.minVisY = this.minTileY; this.maxVisY = this.maxTileY;
	}
	
	/**
	 * Projects each object in the layout of map tile (x, y), when that tile is loaded in the
	 * window, and draws those whose kind has a sprite.
	 */
	public void renderCell (int x, int y) throws Exception {
		int index, sin, cos, dx, dy, across, depth, screenX, size, column, screenY, level;
		index = this.gridOrigin + (x - this.lastTileX) + (y - this.lastTileY) * this.gridWidth;
		if ((index >= 0) && (index < this.gridCount) && (this.cells[index] != null)) {
			int i;
			sin = Trig.sin(this.heading); cos = Trig.cos(this.heading);
			Layout layout = this.cells[index].layout;
			for (i = layout.count - 1; i >= 0; i--) {
				RotatingSprite sprite = TreeSprites.spriteAt(layout.kinds[i]);
				if (sprite != null) {
					// World position is the tile origin plus the stored offset, then taken
					// relative to the camera.
					dx = (x << this.shiftBits) + layout.dx[i]; dy = (y << this.shiftBits) + layout.dy[i];
					dx -= this.cameraX; dy -= this.cameraY;
					// Rotate into view space: across is the sideways offset and depth the distance
					// along the heading, shifted down by 10.
					across = (cos * dy) + (sin * dx);
					depth = -((sin * dy) - (cos * dx)) >> 10;
					// Objects at depth 5 or less, or beyond the tables, are skipped.
					if ((depth > 5) && (depth < this.maxDist)) {
						screenX = ((across * this.invDepth[depth]) >> 18) + this.halfWidth;
						if ((screenX >= -this.halfWidth) && (screenX <= this.rightLimit)) {
							size = (sprite.size * this.scaleTable[depth]) >> 16;
							// The horizon row comes from the clamped column under the object;
							// viewHeight minus the bottom-up row gives the top-down y that draw
							// takes.
							column = screenX >> 1;
							if (column < 0) column = 0;
							if (column >= this.halfWidth) column = this.halfWidth - 1;
							screenY = this.viewHeight - ((((layout.values[i] - this.eyeHeight) * this.scaleTable[depth]) >> 16) + this.rowTops[column]);
							// Depth 40 gives level 14; depth 13 or less gives 1.
							level = (depth >> 1) - 6; if (level <= 0) level = 1;
							sprite.draw(this.canvas, screenX - this.rowBase, screenY, size, level, 0, 0, this.fogTable[depth], this.fade[depth]);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Draws layout objects of every tile in the rectangle from updateCache, wrapping coordinates
	 * with the terrain masks, then the queued sprites in queue order.
	 */
	public void renderSprites() throws Exception {
		int tileX, tileY, i, level;
		short depth;
		for (tileX = this.minTileX; tileX <= this.maxTileX; tileX++) {
			for (tileY = this.minTileY; tileY <= this.maxTileY; tileY++) {
				renderCell(tileX & this.terrain.maxX, tileY & this.terrain.maxY);
			}
		}
		for (i = 0; i < this.spriteCount; i++) {
			depth = this.spriteIndex[i];
			level = (depth >> 1) - 6; if (level <= 0) level = 1;
			this.sprites[i].draw(this.canvas, this.spriteScreenX[i] - this.rowBase, this.spriteScreenY[i], this.spriteSize[i], level, this.spriteFrame[i], 0, this.fogTable[depth], this.fade[depth]);
		}
	}
	
	/**
	 * Queues a sprite at a given depth and screen x, computing its size and y as renderCell does;
	 * null or off-screen sprites are dropped, and a 51st entry throws inside the try and is
	 * reported instead of stored.
	 */
	public void addSprite(RotatingSprite sprite, int depth, int screenX, int altitude, int frame) throws Exception {
		try {
			int size, column;
			if (sprite == null) return;
			if ((screenX < -this.halfWidth) || (screenX > this.rightLimit)) return;
			size = (sprite.size * this.scaleTable[depth]) >> 16;
			column = screenX >> 1;
			if (column < 0) column = 0;
			if (column >= this.halfWidth) column = this.halfWidth - 1;
			int height = this.viewHeight - ((((altitude - this.eyeHeight) * this.scaleTable[depth]) >> 16) + this.rowTops[column]);
			this.sprites[this.spriteCount] = sprite; this.spriteIndex[this.spriteCount] = (short)depth;
			this.spriteScreenX[this.spriteCount] = (short)screenX; this.spriteSize[this.spriteCount] = (short)size;
			this.spriteScreenY[this.spriteCount] = (short)height; this.spriteFrame[this.spriteCount] = (short)frame;
			this.spriteCount++;
		} catch (Exception e) {
			Utils.reportError(e, "Narysuj Obiekt " + depth + " " + screenX + " " + altitude + " " + frame);
		}
	}
	
	public void renderAll(RotatingSprite[] spriteTable) throws Exception {
		
		
	}
}
