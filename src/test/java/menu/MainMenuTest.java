/*
 * Drives the main menu with key presses through GameDriver and checks its navigation state after
 * each one. Every test starts from the root group with row 1 selected, because all tests share one
 * booted game whose menu keeps its position between tests.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import root.GameDriver;
import root.GameMain;

public class MainMenuTest extends GameDriver {

    @Before
    public void atTheTop() throws Exception {
        toMainMenuTop();
    }

    @Test
    public void upAndDownSkipDisabledRowsSelectEntersAndTheRightSoftKeyGoesBack() throws Exception {
        MenuScreen menu = game.mainMenu;
        press(FIRE); // campaign
        assertEquals(1, menu.stackDepth);
        // no save yet: 13 continue is disabled and skipped both ways
        assertEquals(-1, menu.items[13].state);
        // The campaign group's only selectable rows are 10 and 12, so each step lands on the other
        // one whichever way it goes, wrapping at the ends.
        assertEquals(10, selectedId(menu));
        press(DOWN);
        assertEquals(12, selectedId(menu));
        press(UP);
        assertEquals(10, selectedId(menu));
        press(UP);
        assertEquals(12, selectedId(menu));
        press(SOFT_RIGHT);
        assertEquals(0, menu.stackDepth);
        // Going back restores the row the group was entered from, row 1.
        assertEquals(1, selectedId(menu));
        // options, then the reset group: its question 17 is disabled, the selection starts on yes
        press(DOWN, DOWN, DOWN, SOFT_LEFT, UP, FIRE);
        assertEquals(24, menu.currentGroup);
        assertEquals(19, selectedId(menu));
        // The group has two selectable rows, so two steps make a full cycle back to 19.
        press(DOWN, DOWN);
        assertEquals(19, selectedId(menu));
        // The first press leaves the reset group and the second leaves options.
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(0, menu.stackDepth);
    }

    @Test
    public void helpAndAboutShowTheirTextsScrolledWithUpAndDown() throws Exception {
        MenuScreen menu = game.mainMenu;
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, selectedId(menu));
        press(FIRE, FIRE); // help, mission rules
        assertEquals(31, menu.currentGroup);
        MenuItem rules = menu.items[35];
        assertTrue(rules.valueText.startsWith("MISSION RULES"));
        assertTrue("longer than one screen", rules.lineCounts[0] > 10);
        assertEquals(0, menu.subIndex);
        press(DOWN);
        int scrolled = menu.subIndex;
        assertTrue(scrolled > 0);
        press(UP);
        assertTrue(menu.subIndex < scrolled);
        press(SOFT_RIGHT, DOWN, FIRE); // controls
        assertEquals(32, menu.currentGroup);
        assertTrue(menu.items[36].valueText.startsWith("CONTROLS"));
        assertEquals(0, menu.subIndex);
        press(SOFT_RIGHT, SOFT_RIGHT, DOWN, FIRE); // about
        assertEquals(6, menu.currentGroup);
        assertTrue(menu.items[30].valueText.startsWith("ABOUT"));
    }

    @Test
    public void hashPausesAndResumesAndAHiddenScreenPauses() throws Exception {
        press(HASH);
        // 20 is the paused game state and 10 is the running one.
        assertEquals(20, GameMain.gameState);
        press(DOWN); // swallowed while paused
        // The selection stays on row 1 because keys other than HASH are dropped while paused.
        assertEquals(1, selectedId(game.mainMenu));
        press(HASH);
        waitFor("the game to resume", () -> GameMain.gameState == 10);
        // Calling hideNotify alone, as the MIDP host does when the canvas leaves the screen,
        // pauses the game just as HASH does.
        game.hideNotify();
        assertEquals(20, GameMain.gameState);
        press(HASH);
        waitFor("the game to resume", () -> GameMain.gameState == 10);
        press(DOWN);
        // Once the game resumes, keys are read again and DOWN moves the selection from 1 to 2.
        assertEquals(2, selectedId(game.mainMenu));
    }
}
