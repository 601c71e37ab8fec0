/*
 * Checks that the tutorial opens over the same scene whether it is reached from the first-mission
 * question or from the main menu, and how its pages are turned. Every test starts from the top of
 * the main menu, and both tests check the opening scene with one shared helper.
 */
package teren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import root.GameDriver;
import root.GameMain;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test meets the first-run question
public class TutorialTest extends GameDriver {

    @Before
    public void atTheTop() throws Exception {
        toMainMenuTop();
    }

    void assertTutorialOverMapZero() throws Exception {
        // Polls until the tutorial screen is up and its scene is ready, so the checks below read a
        // fully set-up game.
        waitFor("the tutorial", () -> GameMain.screenState == 320 && game.sceneReady);
        assertEquals(0, game.tutorial.current);
        assertEquals("dolina", game.level.mapName);
        assertEquals(695, game.vehicle.x);
        assertEquals(1845, game.vehicle.y);
        assertEquals(2, game.vehicle.partDamage[1]); // the damaged vehicle of the tutorial
        assertTrue(game.tutorial.count >= 8);
    }

    @Test
    public void aTheLeftSoftKeyOnTheFirstMissionsQuestionOpensTheTutorial() throws Exception {
        press(FIRE, FIRE); // campaign, new campaign
        waitFor("the question", () -> GameMain.screenState == 200 && Mission.state == 10);
        press(SOFT_LEFT);
        assertTutorialOverMapZero();
        // The right soft key leaves the tutorial straight back to the main menu.
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> GameMain.screenState == 10);
    }

    @Test
    public void bPagesGoOnWithFireOrRightBackWithLeftAndPastTheLastToTheMenu() throws Exception {
        press(UP, UP, FIRE); // tutorial
        assertTutorialOverMapZero();
        Tutorial tutorial = game.tutorial;
        // FIRE, SOFT_LEFT and RIGHT each turn one page forward, taking page 0 to 3.
        press(FIRE, SOFT_LEFT, RIGHT);
        assertEquals(3, tutorial.current);
        assertEquals(1, tutorial.hasHighlight[tutorial.current]);
        press(LEFT);
        assertEquals(2, tutorial.current);
        // Three LEFTs from page 2 stop at 0, so going back does not pass the first page.
        press(LEFT, LEFT, LEFT);
        assertEquals(0, tutorial.current);
        // Stops on the last page, where the tutorial screen is still shown; only the next FIRE
        // leaves it.
        while (tutorial.current < tutorial.count - 1) {
            press(FIRE);
        }
        assertEquals(320, GameMain.screenState);
        press(FIRE);
        waitFor("the main menu", () -> GameMain.screenState == 10);
    }
}
