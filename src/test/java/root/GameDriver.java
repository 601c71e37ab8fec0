package root;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;

/**
 * Boots root.MyMidlet in MicroEmulator's headless host (RMS in memory) and drives it as a player
 * would, through GameMain's key handlers. Each test class runs in a JVM of its own.
 */
public abstract class GameDriver {
    /**
     * Negative codes stand for the arrows, fire and soft keys. 35 is the '#' character.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, HASH = 35;

    protected static GameMain game;

    public interface Condition {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void boot() throws Exception {
        // game is static, so a later class in the same JVM reuses the running MIDlet instead of
        // booting another.
        if (game != null) {
            return;
        }
        // The MIDlet loads through the system class loader, so the tests see the same classes and
        // static fields it uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "root.MyMidlet"});
        game = ((MyMidlet) org.microemu.MIDletBridge.getCurrentMIDlet()).game;
        // Both menus must exist, because tests read them straight away.
        waitFor("the main menu", () -> GameMain.screenState == 10 && game.mainMenu != null && game.missionMenu != null);
    }

    /** Polls until the condition holds; fails at once when the game has shown its error form. */
    public static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 30000, condition);
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // errorShown cannot be accessed from here, so it is read by reflection.
        Field errorShown = Utils.class.getDeclaredField("errorShown");
        errorShown.setAccessible(true);
        while (!condition.holds()) {
            // A shown error fails at once, with its own message, rather than as a timeout. Polling
            // runs every 20 ms.
            if (errorShown.getBoolean(null)) {
                fail("the game reported an error while waiting for " + what);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key once the game takes keys again, and waits until it is taken. */
    public static void press(int key) throws Exception {
        // Keys are sent only once the game takes keys again, so none is lost.
        waitFor("the game to take keys", () -> game.nextFrameTime <= System.currentTimeMillis());
        game.keyPressed(key);
        game.keyReleased(key);
        // The game loop clears pendingKey when it reads the key.
        waitFor("key " + key + " to be read", () -> game.pendingKey == 0);
        // The pause gives the next frame time to act on the key before the next press.
        Thread.sleep(150);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
        }
    }

    /** Goes back to the top of the main menu, on its first row. */
    public static void toMainMenuTop() throws Exception {
        waitFor("the main menu", () -> GameMain.screenState == 10 && GameMain.gameState == 10);
        // The right soft key goes back one level at a time.
        while (game.mainMenu.stackDepth > 0) {
            press(SOFT_RIGHT);
        }
        // UP wraps, so this loop eventually reaches row 1.
        while (selectedId(game.mainMenu) != 1) {
            press(UP);
        }
    }

    /** Holds a key down until release(key). */
    public static void hold(int key) throws Exception {
        waitFor("the game to take keys", () -> game.nextFrameTime <= System.currentTimeMillis());
        // No release is sent, so the key stays down across frames.
        game.keyPressed(key);
    }

    public static void release(int key) {
        game.keyReleased(key);
    }

    /** From the first-mission question or the briefing, through the map, into the flight. */
    public static void briefingToFlight() throws Exception {
        waitFor("the mission screens", () -> GameMain.screenState == 200);
        if (teren.Mission.state == 10) {
            press(SOFT_RIGHT); // no tutorial
        }
        press(FIRE);
        waitFor("the map", () -> GameMain.screenState == 101);
        press(FIRE);
        waitFor("the flight", () -> GameMain.screenState == 20 && game.sceneReady);
    }

    /**
     * Moves the vehicle to the finish in steps of less than a terrain tile, a frame each, with the
     * checkpoints before it taken, and waits for the win.
     */
    public static void finishMission() throws Exception {
        teren.Track level = game.level;
        // Every checkpoint before the last is counted as taken, so only the finish remains.
        teren.Track.currentCheckpoint = teren.Track.checkpointCount - 1;
        teren.Track.checkpointTargetX = level.endX;
        teren.Track.checkpointTargetY = level.endY;
        int[] at = {game.vehicle.x, game.vehicle.y};
        waitFor("the finish", () -> {
            // Each step is clamped to ±24 per axis. For example, 100 units away is covered as 24,
            // 24, 24, 24, 4.
            at[0] += Math.max(-24, Math.min(24, level.endX - at[0]));
            at[1] += Math.max(-24, Math.min(24, level.endY - at[1]));
            // Positions are in 16.16 fixed point.
            game.vehicle.xFixed = at[0] << 16;
            game.vehicle.yFixed = at[1] << 16;
            Thread.sleep(30);
            return teren.Mission.state == 3;
        });
    }

    /** From the top of the main menu: single mission, its number chosen (0-based), into the flight. */
    public static void startSingleMission(int index) throws Exception {
        press(DOWN, FIRE); // single mission
        while (game.optionMission != index) {
            // LEFT lowers the mission number and RIGHT raises it.
            press(game.optionMission > index ? LEFT : RIGHT);
        }
        press(DOWN, FIRE);
        briefingToFlight();
        org.junit.Assert.assertEquals(index, game.mission.missionIndex);
    }

    /** Ends the mission through the mission menu's main menu item (43). */
    public static void quitToMainMenu() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the mission menu", () -> GameMain.screenState == 11);
        press(UP, FIRE);
        waitFor("the main menu", () -> GameMain.screenState == 10);
    }

    /** The id of the menu row that is selected now. */
    public static int selectedId(menu.MenuScreen menu) {
        // childIds belong to the current group and are indexed by childIndex.
        return menu.childIds[menu.childIndex];
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
