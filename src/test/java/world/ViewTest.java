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
        assertEquals(y >> shift, view.maxTileY);
        assertTrue(view.minTileY < (y >> shift) - 2);
        assertEquals((x >> shift) - view.minTileX, view.maxTileX - (x >> shift));
        // heading 0 flies towards larger x
        view.update(x << 16, y << 16, 40, 0, 0, 0);
        view.updateCache();
        assertEquals(x >> shift, view.minTileX);
        assertTrue(view.maxTileX > (x >> shift) + 2);
        press(HASH);
    }
}
