/*
 * Checks the menu opened by the right soft key during a mission: opening it from the briefing, the
 * map and the flight, then its save, load, restart, options and main menu rows. Save records are
 * checked as bytes: difficulty, mission index, lives, then the score as a big-endian short. A test
 * that ends inside a mission leaves it running, so the setup quits it through this same menu
 * before it returns to the main menu. The tests run in name order, so the first one sees no saves
 * and later ones build on the records that earlier ones wrote.
 */
package menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import root.GameDriver;
import root.GameMain;
import teren.Mission;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test runs before any save exists
public class MissionMenuTest extends GameDriver {

    /**
     * The in-mission menu, set again before each test.
     */
    MenuScreen menu;

    @Before
    public void atTheTop() throws Exception {
        // A mission left running by an earlier test has to be quit first, or toMainMenuTop would
        // wait for screen 10 until its 30-second timeout fails.
        if (GameMain.screenState != 10) {
            quitToMainMenu();
        }
        toMainMenuTop();
        menu = game.missionMenu;
    }

    /**
     * Every call checks that the menu opens on screen 11 at its top group 0, with row 44 (back)
     * selected, wherever it was left the last time.
     */
    void openMenu() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(11, GameMain.screenState);
        assertEquals(0, menu.currentGroup);
        assertEquals(44, selectedId(menu));
    }

    @Test
    public void aWithNoSaveTheLoadListSaysSoAndNothingLoads() throws Exception {
        press(FIRE); // campaign
        assertEquals(-1, game.mainMenu.items[13].state); // continue is disabled
        press(DOWN, FIRE); // load campaign
        assertArrayEquals(new String[] {"There are no saved campaigns"}, game.mainMenu.items[14].entries);
        // Choosing that placeholder entry loads nothing, so half a second later the main menu
        // (screen 10) is still showing.
        press(FIRE);
        sleep(500);
        assertEquals(10, GameMain.screenState);
    }

    @Test
    public void bTheRightSoftKeyOpensTheMenuFromBriefingMapAndFlightAndBackReturns() throws Exception {
        press(DOWN, FIRE, DOWN, FIRE); // single mission 1
        waitFor("the briefing", () -> GameMain.screenState == 200);
        // State 10 is the first-run tutorial question, which the right soft key declines.
        if (Mission.state == 10) {
            press(SOFT_RIGHT);
        }
        openMenu();
        press(FIRE); // 44 back
        assertEquals(200, GameMain.screenState);
        assertEquals(1, Mission.state);
        press(FIRE);
        assertEquals(101, GameMain.screenState);
        openMenu();
        // At the top group, the right soft key closes the menu like back does and returns to the
        // screen it was opened from, here the map (101).
        press(SOFT_RIGHT); // at its top
        assertEquals(101, GameMain.screenState);
        press(FIRE);
        assertEquals(20, GameMain.screenState);
        openMenu();
        press(SOFT_RIGHT);
        assertEquals(20, GameMain.screenState);
    }

    @Test
    public void cSaveWritesTheChosenSlotAndLoadAndContinueReadItBack() throws Exception {
        startSingleMission(1);
        openMenu();
        press(DOWN, FIRE); // save
        assertEquals(40, menu.currentGroup);
        assertArrayEquals(new String[] {"Slot 1", "Slot 2", "Slot 3"}, menu.items[15].entries);
        // Choosing a slot writes the record and closes the menu straight back to the flight.
        press(DOWN, FIRE); // slot 2
        assertEquals(20, GameMain.screenState);
        Mission mission = game.mission;
        // Slot 2 is stored in the record store "Misja2".
        assertArrayEquals(new byte[] {0, 2, 2, 0, 0}, RecordStore.openRecordStore("Misja2", false).getRecord(1));
        assertEquals(1, game.optionCampaignSaved);

        openMenu(); // the menu opens at its top again, and its right soft key leaves it
        press(SOFT_RIGHT);
        assertEquals(20, GameMain.screenState);
        openMenu();
        press(DOWN, FIRE);
        // The slot that was just written is now labelled from its byte 1 value of 2, shown
        // one-based as "Mission 3".
        assertEquals("Mission 3", menu.items[15].entries[1]);
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(20, GameMain.screenState);

        // The autosave record: difficulty 1, mission index 4, lives 3 and score 0 * 256 + 50 = 50.
        // These are the values checked after continue below.
        root.Utils.writeRecord("Misja0", new byte[] {1, 4, 3, 0, 50}, 5);
        openMenu();
        press(DOWN, DOWN, FIRE); // load
        // Only filled records are listed: the autosave first, marked as such, then slot 2. Slots 1
        // and 3 are empty and left out.
        assertArrayEquals(new String[] {"Mission 5 (Autosave)", "Mission 3"}, menu.items[14].entries);
        press(DOWN, FIRE);
        waitFor("the loaded mission", () -> GameMain.screenState == 200 && mission.missionIndex == 2);
        assertTrue(mission.campaign);
        assertEquals(0, mission.difficulty);
        assertEquals(2, mission.lives);

        quitToMainMenu();
        toMainMenuTop();
        // With a save now present, continue is enabled and loads the first record, the autosave.
        press(FIRE, DOWN); // campaign: continue is enabled and loads the first save
        assertEquals(13, selectedId(game.mainMenu));
        press(FIRE);
        waitFor("the autosaved mission", () -> GameMain.screenState == 200 && mission.missionIndex == 4);
        assertEquals(1, mission.difficulty);
        assertEquals(3, mission.lives);
        assertEquals(50, mission.prevScore);
    }

    @Test
    public void dRestartOptionsAndMainMenu() throws Exception {
        startSingleMission(0);
        hold(UP);
        // The flight runs past 1500 ms of used time, so the reset to 0 after restart can be seen.
        waitFor("the flight to move on", () -> teren.Track.timeUsed > 1500);
        release(UP);
        openMenu();
        press(DOWN, DOWN, DOWN, FIRE); // restart
        waitFor("the restarted mission", () -> GameMain.screenState == 200 && Mission.state == 1);
        assertEquals(0, teren.Track.timeUsed);
        briefingToFlight();
        openMenu();
        // Two rows up from restart is the options row, which opens group 45.
        press(UP, UP, FIRE); // options
        assertEquals(45, menu.currentGroup);
        press(FIRE); // music off
        assertEquals(0, GameMain.optionMusic);
        // RIGHT on the volume row raises it one step, from 4 to 5.
        press(DOWN, RIGHT); // volume up
        assertEquals(5, GameMain.optionVolume);
        press(SOFT_RIGHT, DOWN, FIRE); // main menu
        waitFor("the main menu", () -> GameMain.screenState == 10);
    }

    @Test
    public void eLoadInTheCampaignMenuOpensTheMissionMenusLoadList() throws Exception {
        // An autosave of mission index 0 with 3 lives, so continue starts the first campaign
        // mission.
        root.Utils.writeRecord("Misja0", new byte[] {0, 0, 3, 0, 0}, 5);
        press(FIRE, DOWN, FIRE); // campaign, continue: mission 1
        briefingToFlight();
        finishMission();
        // The two presses page through the results to the campaign menu (state 5), with next
        // selected.
        press(FIRE, FIRE);
        assertEquals(5, Mission.state);
        press(DOWN, FIRE); // load
        // The load row of the campaign menu opens the mission menu screen directly at its load
        // group 41 rather than at its top.
        assertEquals(11, GameMain.screenState);
        assertEquals(14, selectedId(menu)); // the load group 41
        assertEquals("Mission 1 (Autosave)", menu.items[14].entries[0]);
        press(FIRE);
        waitFor("the loaded mission", () -> GameMain.screenState == 200 && Mission.state == 1);
        assertEquals(0, game.mission.missionIndex);
    }
}
