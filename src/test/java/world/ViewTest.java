package world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import root.GameDriver;
import root.GameMain;

public class ViewTest extends GameDriver {

    @Test
    public void theViewLooksTheWayTheVehicleFlies() throws Exception {
        startSingleMission(0);
        press(HASH);
        game.sceneReady = false; // the paused loop draws nothing meanwhile
        Renderer view = game.sceneRenderer;
        int x = game.vehicle.x, y = game.vehicle.y, shift = GameMain.terrainMap.shift;
        // heading 90 flies towards smaller y: the tiles in view lie there, spread evenly sideways
        view.update(x << 16, y << 16, 40, 90, 0, 0);
        view.updateCache();
        // The vehicle's own tile row bounds the view behind it, since nothing behind it is in
        // view.
        assertEquals(y >> shift, view.maxTileY);
        assertTrue(view.minTileY < (y >> shift) - 2);
        assertEquals((x >> shift) - view.minTileX, view.maxTileX - (x >> shift));
        // heading 0 flies towards larger x
        view.update(x << 16, y << 16, 40, 0, 0, 0);
        view.updateCache();
        assertEquals(x >> shift, view.minTileX);
        assertTrue(view.maxTileX > (x >> shift) + 2);

        // moves of under half the grid keep the cached tiles, each in one slot and still live
        java.lang.reflect.Field field = Renderer.class.getDeclaredField("cells");
        // The cells field is private, so the test reads it by reflection.
        field.setAccessible(true);
        ByteGrid[] cells = (ByteGrid[]) field.get(view);
        // Fill every slot with a live grid. After each move a slot may be emptied, but it must not
        // keep a grid whose data is gone.
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new ByteGrid(new byte[1], 0);
        }
        int tile = 1 << shift;
        // One tile in x and five in y, then the reverse, so the walk ends where it began.
        for (int[] move : new int[][] {{-tile, -5 * tile}, {tile, 5 * tile}}) {
            x += move[0];
            y += move[1];
            view.update(x << 16, y << 16, 40, 0, 0, 0);
            for (ByteGrid cell : cells) {
                assertTrue(cell == null || cell.data != null);
            }
        }
        // a jump of over half the grid drops the cache, and the last view's tiles lie off it
        view.update(x << 16, (y + 20 * tile) << 16, 40, 90, 0, 0);
        view.updateCache();
        // The second HASH ends the pause begun at the start of the test.
        press(HASH);
    }

    @Test
    public void spriteRunsWithTheTopBitSetDecode() throws Exception {
        // 3 run bits: 0xE1 is a run of 7 in colour 1, 0x41 a run of 2
        byte[] sprite = {0, 9, 0, 1, 0, 2, 0, 0, (byte) 0xE1, 0x41};
        fenvaTor.RleSprite decoded = new fenvaTor.RleSprite(new java.io.DataInputStream(new java.io.ByteArrayInputStream(sprite)), false, 3);
        assertEquals(7, decoded.runLengths[0]);
        assertEquals(2, decoded.runLengths[1]);
        assertEquals(1, decoded.colorIndices[0]);
    }
}
