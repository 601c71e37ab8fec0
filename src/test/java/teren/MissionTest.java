/*
 * Plays missions from start to end: a new campaign's first mission with the map, flight, results
 * and autosave; a single mission; losing lives to time and to a crash; units flying, firing and
 * being destroyed; a lost campaign mission's retry menu; and winning the last mission. Campaign
 * continues are set up by writing the autosave record "Misja0" directly, as difficulty, mission
 * index, lives and a big-endian score. The tests run in name order, so the new campaign test meets
 * the first-run tutorial question.
 */
package teren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import root.GameDriver;
import root.GameMain;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the campaign test meets the first-run question
public class MissionTest extends GameDriver {

    /**
     * The game's single mission object, read again before each test.
     */
    Mission mission;

    @Before
    public void atTheTop() throws Exception {
        toMainMenuTop();
        mission = game.mission;
    }

    /** Holds throttle until the finish: the missions' first checkpoints lie straight ahead. */
    void flyToTheFinish() throws Exception {
        hold(UP);
        waitFor("checkpoint 1", 30000, () -> Track.currentCheckpoint == 1);
        // State 2 marks the checkpoint already passed and 1 the one now active.
        assertEquals(2, game.level.checkpointState[0]);
        assertEquals(1, game.level.checkpointState[1]);
        waitFor("checkpoint 2", 30000, () -> Track.currentCheckpoint == 2);
        waitFor("the finish", 30000, () -> Mission.state == 3);
        release(UP);
        assertEquals(200, GameMain.screenState);
    }

    @Test
    public void aCampaignMissionIsBriefedMappedFlownWonScoredAndTheNextOneAutosaved() throws Exception {
        press(FIRE, FIRE); // campaign, new campaign
        waitFor("the first mission", () -> GameMain.screenState == 200);
        assertEquals(10, Mission.state); // the tutorial question on the first run
        press(SOFT_RIGHT);
        assertEquals(1, Mission.state);
        assertEquals("Lake Patrol", mission.missionName);
        assertEquals("Go to point 1, 2 and 3. Destroy patrol boats.", mission.objective);
        press(FIRE);
        assertEquals(101, GameMain.screenState);
        int viewY = game.mapView.viewY;
        press(UP);
        // UP on the map scrolls the view towards row 0.
        assertTrue(game.mapView.viewY < viewY);
        game.mapView.mapHeight = 64; // a map no taller than the view starts at row 0
        game.mapView.clampViewport();
        assertEquals(0, game.mapView.viewY);
        // The real height is put back before flying.
        game.mapView.mapHeight = GameMain.terrainMap.height;
        press(FIRE);
        waitFor("the flight", () -> GameMain.screenState == 20 && game.sceneReady);
        flyToTheFinish();

        assertEquals(0, mission.statsPage);
        press(FIRE);
        assertEquals(1, mission.statsPage);
        assertTrue(mission.missionScore > 0);
        // The mission score has been entered as the top score for mission 0.
        assertEquals(mission.missionScore, game.scoreMenu.missionScores[0][0]);
        press(FIRE);
        assertEquals(5, Mission.state); // the campaign menu: next, load, retry, exit
        assertTrue(mission.extendedMenu);
        assertEquals(0, Mission.selection);
        press(FIRE); // next mission
        waitFor("mission 2", () -> GameMain.screenState == 200 && mission.missionIndex == 1);
        assertTrue(mission.campaign);
        int score = mission.prevScore;
        byte[] autosave = RecordStore.openRecordStore("Misja0", false).getRecord(1);
        // The autosave holds difficulty 0, the next mission's index 1, 5 lives, and the score
        // carried over split into its high and low bytes.
        assertArrayEquals(new byte[] {0, 1, 5, (byte) (score >> 8), (byte) score}, autosave);
        quitToMainMenu();
    }

    @Test
    public void aSingleMissionChosenByNumberIsWonAndReturnsToTheMainMenu() throws Exception {
        press(DOWN, FIRE); // single mission
        // The first row of the single mission group picks the mission number.
        assertEquals(21, selectedId(game.mainMenu));
        press(RIGHT);
        assertEquals(1, game.optionMission); // mission 2
        press(DOWN, FIRE);
        waitFor("mission 2", () -> GameMain.screenState == 200);
        assertEquals(1, mission.missionIndex);
        assertEquals(false, mission.campaign);
        assertEquals("River Run", mission.missionName);
        briefingToFlight();
        flyToTheFinish();
        press(FIRE, FIRE);
        waitFor("the main menu", () -> GameMain.screenState == 10);
        assertEquals(mission.missionScore, game.scoreMenu.missionScores[1][0]);
    }

    @Test
    public void bRunningOutOfTimeCostsALifeAndACrashOnTheLastOneEndsTheGame() throws Exception {
        startSingleMission(0); // a single mission starts with two lives
        assertEquals(2, mission.lives);
        // With 300 ms left, the clock runs out almost at once, which costs a life and shows the
        // death screen (state 8).
        Track.timeLeft = 300;
        waitFor("the death screen", () -> Mission.state == 8);
        assertEquals(200, GameMain.screenState);
        assertEquals(1, mission.lives);
        assertEquals(1, mission.deaths);
        press(FIRE);
        waitFor("the flight again", () -> GameMain.screenState == 20);
        // Flying again starts with a fresh clock of more than 60000.
        assertTrue(Track.timeLeft > 60000);
        assertEquals(false, game.vehicle.crashedFlag);

        jednostki.Pedestrian missile = new jednostki.Pedestrian(game.vehicle.x, game.vehicle.y, 0, 40, (byte) 1);
        while (!game.vehicle.crashedFlag) {
            // Each hit at 90 damages two sides, and hits are repeated until the vehicle crashes on
            // its last life, which ends the game (state 4).
            game.vehicle.handleHit(4, missile, 0, 90);
            missile.state = 1;
        }
        waitFor("game over", () -> Mission.state == 4);
        press(FIRE);
        waitFor("the main menu", () -> GameMain.screenState == 10);
    }

    @Test
    public void cHelicoptersFlyTheirRoutesUnitsFireAndShotsAndContactDestroyThem() throws Exception {
        startSingleMission(0);
        jednostki.Truck helicopter = game.level.helicopters[0]; // route (3000,1200) (3400,1200) (3400,1600)
        int x = helicopter.posX;
        waitFor("the helicopter to fly its first leg", () -> helicopter.posX > x + 20);
        // The first leg runs along x, so y stays at 1200.
        assertEquals(1200, helicopter.posY);
        waitFor("a unit to fire", () -> helicopter.getShots() != null || game.level.boats[0].getShots() != null);

        press(HASH); // paused: the game loop leaves the level alone
        jednostki.Craft boat = game.level.boats[0];
        // A player shot 5 units from the boat, passed to the level as its only shot, so that
        // checkCollisions marks both the boat and the shot destroyed (-1).
        jednostki.Pedestrian shot = new jednostki.Pedestrian(boat.posX + 5, boat.posY, 0, 30, (byte) 3);
        game.level.playerShots = new jednostki.Pedestrian[] {shot};
        game.level.playerShotCount = 1;
        game.level.checkCollisions(boat);
        assertEquals(-1, boat.state);
        assertEquals(-1, shot.state);

        // a unit straight ahead of the vehicle's heading is queued for the 3D view
        game.level.camX = game.vehicle.x;
        game.level.camY = game.vehicle.y;
        game.level.camAngle = game.vehicle.heading; // 90: towards smaller y
        game.sceneRenderer.spriteCount = 0;
        // An obstacle 100 units towards smaller y, straight ahead.
        game.level.drawUnit(new jednostki.Obstacle(game.vehicle.x, game.vehicle.y - 100, 40), 6, game.sceneRenderer);
        assertEquals(1, game.sceneRenderer.spriteCount);

        game.level.camX = helicopter.posX;
        // The camera is placed 3 units from the helicopter, so drawing it counts as contact and
        // destroys it.
        game.level.camY = helicopter.posY + 3;
        game.level.drawUnit(helicopter, 1, game.sceneRenderer);
        assertEquals(-1, helicopter.state);
        game.level.countDestroyed();
        assertEquals(1, Track.destroyedBoatCount);
        assertEquals(1, Track.destroyedHelicopterCount);
        press(HASH);
        quitToMainMenu();
    }

    /**
     * Writes the given autosave and continues the campaign from it. Byte 1 must come back as the
     * mission index and byte 2 as the lives.
     */
    void continueCampaign(byte[] save) throws Exception {
        root.Utils.writeRecord("Misja0", save, 5);
        press(FIRE, DOWN); // campaign, continue: enabled since the autosave
        assertEquals(13, selectedId(game.mainMenu));
        press(FIRE);
        briefingToFlight();
        assertTrue(mission.campaign);
        assertEquals(save[1], mission.missionIndex);
        assertEquals(save[2], mission.lives);
    }

    /**
     * Called with one life left, so the timeout ends the game, and FIRE then shows the campaign
     * menu (state 5).
     */
    void runOutOfTime() throws Exception {
        Track.timeLeft = 300;
        waitFor("game over", () -> Mission.state == 4);
        press(FIRE);
        assertEquals(5, Mission.state);
    }

    @Test
    public void dALostCampaignMissionOffersOnlyRetryAndExit() throws Exception {
        // Difficulty 0, mission index 1, one life, 100 points so far.
        continueCampaign(new byte[] {0, 1, 1, 0, 100});
        assertEquals(100, mission.prevScore);
        runOutOfTime();
        assertFalse(mission.extendedMenu);
        // After a loss the menu starts on retry (2), and DOWN only cycles between retry and exit
        // (3).
        assertEquals(2, Mission.selection);
        press(DOWN);
        assertEquals(3, Mission.selection);
        press(DOWN);
        assertEquals(2, Mission.selection);
        press(FIRE); // retry
        briefingToFlight();
        assertEquals(1, mission.missionIndex);
        // Retry replays the same mission with the lives the save gave it.
        assertEquals(1, mission.lives);
        runOutOfTime();
        press(DOWN, FIRE); // exit
        waitFor("the main menu", () -> GameMain.screenState == 10);
        // The autosave still points at the mission that was lost.
        assertEquals(1, RecordStore.openRecordStore("Misja0", false).getRecord(1)[1]); // the lost mission
    }

    @Test
    public void eWinningTheLastMissionShowsTheCampaignTotalAndItsRank() throws Exception {
        continueCampaign(new byte[] {0, 11, 3, 3, (byte) 232}); // 1000 points so far
        finishMission();
        press(FIRE, FIRE);
        // After the last mission, state 11 shows the campaign total with its rank.
        assertEquals(11, Mission.state);
        assertEquals(1, mission.rank);
        // The campaign total, 1000 plus this mission's score, is entered in the difficulty 0
        // table.
        assertEquals(1000 + mission.missionScore, game.scoreMenu.difficultyScores[0][0]);
        // Finishing the campaign clears the saved-campaign option.
        assertEquals(0, game.optionCampaignSaved);
        press(FIRE);
        waitFor("the main menu", () -> GameMain.screenState == 10);
    }
}
