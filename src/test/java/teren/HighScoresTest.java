/*
 * Checks the high score screen (screen 300) and its score tables. Row 0 switches between the
 * mission list and the campaign list, and row 1 steps the difficulty or the mission, wrapping at
 * both ends. Reset from options zeroes and saves every table, and submitScore keeps each table as
 * the top three scores in descending order.
 */
package teren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import root.GameDriver;
import root.GameMain;

public class HighScoresTest extends GameDriver {

    ScoreMenu scores;

    @Before
    public void atTheTop() throws Exception {
        toMainMenuTop();
        scores = game.scoreMenu;
    }

    @Test
    public void theScreenSwitchesListsStepsDifficultyAndMissionAndGoesBack() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertEquals(300, GameMain.screenState);
        assertTrue(scores.visible);
        assertFalse(scores.campaignMode);
        // On row 0, RIGHT switches from the mission list to the campaign list.
        press(RIGHT);
        assertTrue(scores.campaignMode);
        press(DOWN);
        assertEquals(1, scores.cursor);
        press(RIGHT);
        assertEquals(2, scores.difficulty);
        // The difficulty steps 2 to 1 to 0, then wraps to 3.
        press(LEFT, LEFT, LEFT);
        assertEquals(3, scores.difficulty);
        // UP to row 0, LEFT back to the mission list, DOWN to row 1, then LEFT steps the mission
        // from 0 and wraps to the last one.
        press(UP, LEFT, DOWN, LEFT);
        assertFalse(scores.campaignMode);
        assertEquals(GameMain.missionCount - 1, scores.mission);
        press(RIGHT);
        assertEquals(0, scores.mission);
        press(SOFT_RIGHT);
        assertEquals(10, GameMain.screenState);
    }

    @Test
    public void resetZeroesAndSavesTheTableAndNoLeavesIt() throws Exception {
        // Scores are entered first so that the reset has something to clear.
        scores.submitScore(false, 0, 300);
        scores.submitScore(true, 1, 900);
        press(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE); // options, reset high scores
        assertEquals(19, selectedId(game.mainMenu));
        // No leaves the tables as they were.
        press(DOWN, FIRE); // no
        assertEquals(300, scores.missionScores[0][0]);
        assertEquals(900, scores.difficultyScores[1][0]);
        // The first FIRE re-enters the reset group on yes, and the second confirms it.
        press(FIRE, FIRE); // yes
        assertEquals(0, scores.missionScores[0][0]);
        assertEquals(0, scores.difficultyScores[1][0]);
        byte[] saved = RecordStore.openRecordStore("HiScores", false).getRecord(1);
        // The saved record is all zeros: 24 bytes for four difficulties of three shorts, plus
        // three shorts (6 bytes) for each mission.
        assertArrayEquals(new byte[24 + 6 * GameMain.missionCount], saved);
    }

    @Test
    public void scoresKeepTheTopThreeInOrderAndATieDoesNotDisplace() throws Exception {
        scores.resetScores();
        // The return value is the one-based rank reached, or -1 if the score did not place. 300
        // goes in above 100, 200 lands second, and 50 falls out.
        assertEquals(1, scores.submitScore(false, 2, 100));
        assertEquals(1, scores.submitScore(false, 2, 300));
        assertEquals(2, scores.submitScore(false, 2, 200));
        assertEquals(-1, scores.submitScore(false, 2, 50));
        assertEquals(-1, scores.submitScore(false, 2, 100)); // equal to the third
        assertArrayEquals(new short[] {300, 200, 100}, scores.missionScores[2]);
        // the saved record reads back the same
        scores.missionScores[2][0] = 0;
        // The zeroed entry comes back as 300, which shows that submitScore had already saved the
        // table.
        scores.loadScores();
        assertArrayEquals(new short[] {300, 200, 100}, scores.missionScores[2]);
    }
}
