/*
 * Shows the terrain height map as an overhead view in a 160x160 pixel window, two screen pixels
 * per map cell. setup centres the window on the vehicle and handleKey scrolls it or leaves the
 * screen; both go through clampViewport, which fixes the cell range and the world-unit bounds that
 * paint, paintTiles, screenX and screenY read. paintTiles shades cells through a 128-colour
 * gradient into the shared TerrainView.screen buffer, then paint overlays checkpoints and either
 * the start marker or a heading arrow.
 */
package teren;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import math.Trig;
import pojazd.Cockpit;
import root.GameMain;
import root.Utils;
import world.TerrainView;

public class MapView
{
    public static int offsetX = 8;
    public static int offsetY = 8;
    public static int viewWidth = 160;
    public static int viewHeight = 160;
    
    int[] pixels;
    /**
     * Colour per height, filled from the first row of gradient.png and indexed directly by the
     * map's height bytes.
     */
    int[] gradient = new int[128];
    
    public static int scaleBits = 2;
    public static int scaleStepBits = 1;
    /**
     * Shift from world units to screen pixels: shift turns world units into cells and
     * scaleStepBits doubles cells into pixels, so it is shift - scaleStepBits, set in the
     * constructor.
     */
    public static int tileShift;
    /**
     * Pixel inset that centres a map narrower than the window; zero otherwise.
     */
    int mapOffsetX = 0;
    
    /**
     * viewX/viewY are the first visible cell and endX/endY the exclusive end cell, kept by
     * clampViewport at most mapWidth - 1 and mapHeight - 1 so paintTiles can read the cell to the
     * right and below.
     */
    public int viewX;
    public int viewY;
    public int endX;
    public int endY;
    public int playerX;
    public int playerY;
    public int heading;
    /**
     * World-unit edges of the visible area, the cell bounds shifted left by shift.
     */
    int pixelLeft;
    int pixelRight;
    int pixelTop;
    int pixelBottom;
    public boolean dirty = false;
    public boolean inFlight;
    
    GameMain game;
    int shift;
    int mapWidth;
    int mapHeight;
    
    public MapView(GameMain g)
    {
        game = g;
        try
        {
            // The buffer is shared with TerrainView, so drawing the map overwrites what it holds.
            pixels = TerrainView.screen;
            Image gradientImage = Image.createImage("/gradient.png");
            gradientImage.getRGB(gradient, 0, 128, 0, 0, 128, 1);
            
            shift = GameMain.terrainMap.shift;
            mapWidth = GameMain.terrainMap.width;
            mapHeight = GameMain.terrainMap.height;
            
            tileShift = shift - scaleStepBits;
        }
        catch (Exception e)
        {
            Utils.reportError(e, "BladMapy");
        }
    }
    
    public void setup(boolean inFlight)
    {
        this.inFlight = inFlight;
        dirty = false;
        
        playerX = game.vehicle.x;
        playerY = game.vehicle.y;
        heading = game.vehicle.heading;
        
        // Centres the player: viewWidth >> 2 is 40 cells, half of the 80 cells the window holds at
        // two pixels per cell.
        viewX = (playerX >> shift) - (viewWidth >> (scaleStepBits + 1));
        viewY = (playerY >> shift) - (viewHeight >> (scaleStepBits + 1));
        
        clampViewport();
    }
    
    public void handleKey()
    {
        int keyCode = game.getKey();
        if (game.inputCleared || keyCode == 0) 
            return;
        
        switch(keyCode)
        {
            case -5:
            case -6:
                // Leaves the map: screen state 20, a full cockpit redraw and a terrain repaint at
                // the player position, then input is cleared and the collector is run twice.
                GameMain.screenState = 20;
                Cockpit.drawFull = true;
                GameMain.terrainMap.painted = false;
                GameMain.terrainMap.render(playerX, playerY);
                game.clearInput();
                System.gc();
                System.gc();
                break;
            case -7:
                game.setNextFrameTime(300);
                game.openMissionMenu();
                game.clearInput();
                break;
            // These four codes scroll by 4 cells, and clampViewport pulls the window back inside
            // the map.
            case -4:
                viewX += 4;
                clampViewport();
                break;
            case -3:
                viewX -= 4;
                clampViewport();
                break;
            case -2:
                viewY += 4;
                clampViewport();
                break;
            case -1:
                viewY -= 4;
                clampViewport();
                break;
        }
    }
    
    public void clampViewport()
    {
        // A map at most 80 cells wide is shown whole and centred, e.g. a 60-cell map spans 59 cell
        // steps or 118 pixels, so mapOffsetX = 80 - 59 = 21 pixels on each side.
        if ((mapWidth << scaleStepBits) <= viewWidth)
        {
            viewX = 0;
            endX = mapWidth - 1;
            mapOffsetX = (viewWidth >> scaleStepBits) - (mapWidth - 1);
        }
        else
        {
            if (viewX < 0) viewX = 0;
            endX = viewX + (viewWidth >> scaleStepBits);
            // Scrolling past the right edge slides the window back so it still spans 80 cells
            // ending at mapWidth - 1.
            if (endX >= mapWidth)
            {
                endX = mapWidth - 1;
                viewX = endX - (viewWidth >> scaleStepBits);
            }
            mapOffsetX = 0;
        }
        
        if (viewY < 0) viewY = 0;
        endY = viewY + (viewHeight >> scaleStepBits);
        if (endY >= mapHeight)
        {
            endY = mapHeight - 1;
            viewY = endY - (viewHeight >> scaleStepBits);
            // A map no taller than the view is pinned to row 0.
            if (viewY < 0) viewY = 0;
        }
        
        pixelLeft = viewX << shift;
        pixelRight = endX << shift;
        pixelTop = viewY << shift;
        pixelBottom = endY << shift;
    }
    
    public void paint(Graphics g)
    {
        // The computer frame is drawn unclipped, then the clip is the window plus a 2-pixel
        // margin.
        g.drawImage(game.computerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(offsetX - 2, offsetY - 2, viewWidth + 4, viewHeight + 4);
        paintTiles(g);
        dirty = false;
        
        for (int p = 0; p < Track.checkpointCount; p++)
        {
            int x = screenX(game.level.checkpointX[p]);
            int y = screenY(game.level.checkpointY[p]);
            // Each checkpoint has three consecutive images in checkImages, chosen by its
            // checkpointState.
            g.drawImage(game.mission.checkImages[3*p + game.level.checkpointState[p]], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // Outside flight the start marker sits at the level's minimum bound, 2 pixels up; in
        // flight an arrow shows the vehicle heading.
        if (!inFlight)
        {
            int x = screenX(game.level.boundMinX);
            int y = screenY(game.level.boundMinY);
            g.drawImage(game.mission.startImage, x, y-2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            int x = screenX(playerX);
            int y = screenY(playerY);
            
            // Trig values are scaled by 1024, so the >> 13 below draws the arrow tip 120/8 pixels
            // out along the heading and the two sides 70/8 pixels out at ±20 degrees.
            int s0 = Trig.sin(heading - 20);
            int c0 = Trig.cos(heading - 20);
            int s1 = Trig.sin(heading + 20);
            int c1 = Trig.cos(heading + 20);
            int s = Trig.sin(heading);
            
            // arrow tip
            int tipX = x + (120 * Trig.cos(heading) >> 13);
            // Screen y grows downward, so the sine term is subtracted.
            int tipY = y - (120 * s >> 13);
            g.setColor(0xDD77EE);
            g.fillRect(x - 1, y - 1, 3, 3);
            g.drawLine(x, y, tipX, tipY);

            // arrow head sides, 20 degrees off the heading
            int x0 = x + (70 * c0 >> 13);
            int y0 = y - (70 * s0 >> 13);
            int x1 = x + (70 * c1 >> 13);
            int y1 = y - (70 * s1 >> 13);
            g.drawLine(x0, y0, tipX, tipY);
            g.drawLine(x1, y1, tipX, tipY);
        }
        game.mission.drawSheetRows(g, 0, 2);
    }
    
    public int screenX(int x)
    {
        // Takes x relative to the window's left world edge, shifts by tileShift so each cell is
        // two pixels, then adds the inset and the centring offset.
        return offsetX + mapOffsetX + ((x - pixelLeft) >> tileShift);
    }
    public int screenY(int y)
    {
        // Same as screenX without a centring term, since the vertical axis is never centred.
        return offsetY + ((y - pixelTop) >> tileShift);
    }
    
    // draws the visible map in 20x20 cell blocks, each cell as a 2x2 pixel square
    public void paintTiles(Graphics g)
    {
        int destY, destX;
        destY = 0;
        byte[] map = GameMain.terrainMap.heights;
        
        // A 4x4 grid of 20-cell blocks, 40 pixels each, fills 160 pixels; edge blocks are cut at
        // endX/endY and blocks with no cells are skipped.
        for (int ty = 0; ty < 4; ty++)
        {
            int startY = viewY + ty * 20;
            int ey = startY + 20;
            if (ey > endY) ey = endY;
            
            // Subtraction binds before the shift, so this is twice the cell count.
            int rowHeight = ey - startY << 1;

            for (int tx = 0; tx < 4; tx ++)
            {
                int startX = viewX + tx * 20;
                int ex = startX + 20;
                if (ex > endX) ex = endX;

                int width = ex - startX << 1;
                if (rowHeight <= 0 || width <= 0) continue;
                
                // Each block refills the buffer from index 0 with stride width.
                destY = 0;
                for (int y = startY; y < ey; y++)
                {
                    destX = 0;
                    int src = y * mapWidth + startX;
                    for (int x = startX; x < ex; x++)
                    {
                        // The top-left pixel takes the cell height; the other three average it
                        // with the right, lower or all four neighbours.
                        pixels[destX + destY * width ] = gradient[map[src]];
                        pixels[destX + destY * width + 1] = gradient[(map[src] + map[src+1]) >> 1];
                        pixels[destX + (destY + 1) * width] = gradient[(map[src] + map[src + mapWidth]) >> 1];
                        pixels[destX + (destY + 1) * width + 1] = gradient[(map[src] + map[src+1] + map[src + mapWidth] + map[src + mapWidth+1]) >> 2];
                        destX += 2;
                        src++;
                    }
                    destY += 2;
                }
                // The block is drawn at its 40-pixel grid position inside the window.
                g.drawRGB(pixels, 0, width, offsetX + mapOffsetX + tx * 40, offsetY + ty * 40, width, rowHeight, false);
            }
        }
    }
}
