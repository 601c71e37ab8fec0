/*
 * Checks the state right after the headless boot: screen and game states are both 10, the main and
 * mission menus are loaded with their rows, there are 12 missions, and the music player and
 * cockpit exist.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import root.GameDriver;
import root.GameMain;

public class StartTest extends GameDriver {

    @Test
    public void theMidletStartsToTheMainMenuWithItsItemsLoaded() throws Exception {
        assertEquals(10, GameMain.screenState);
        assertEquals(10, GameMain.gameState);
        // root 0 lists campaign, single mission, high scores, options, help, about, tutorial, exit
        assertEquals(8, game.mainMenu.items[0].node.childCount);
        // Index 7 is the last of the root's eight children, the exit row with id 49.
        assertEquals(49, game.mainMenu.items[0].node.childIds[7]);
        assertEquals("Exit", game.mainMenu.items[49].label);
        assertEquals(1, selectedId(game.mainMenu));
        assertEquals(6, game.missionMenu.items[0].node.childCount);
        assertEquals(12, GameMain.missionCount);
        assertTrue(game.musicPlayer != null && game.cockpit != null);
    }
}
