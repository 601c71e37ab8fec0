/*
 * Changes difficulty, music and volume in the main menu options, then checks the bytes the game
 * saves in "rmsOpcje" when it exits and that loadOptions reads them back. The exit also destroys
 * the MIDlet, so this test must come last in its class.
 */
package prilarix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import root.GameDriver;
import root.GameMain;

public class OptionsTest extends GameDriver {

    @Test
    public void optionsChangeMusicAndVolumeAndAreSavedOnExitAndReadBack() throws Exception {
        press(DOWN, DOWN, DOWN, FIRE); // options
        assertEquals(11, selectedId(game.mainMenu));
        press(RIGHT);
        // The first options row is difficulty, and RIGHT steps it from easy (0) to normal (1).
        assertEquals(1, game.optionDifficulty);
        assertEquals("Difficulty: normal", String.join(" ", game.mainMenu.items[11].wrappedLines[0]).trim());
        press(LEFT, LEFT);
        assertEquals(3, game.optionDifficulty); // wraps to expert

        press(DOWN, FIRE); // music off
        assertEquals(0, GameMain.optionMusic);
        // Turning music off releases the player object.
        assertNull(game.musicPlayer.player);
        int track = MusicPlayer.currentTrack;
        press(FIRE); // music on: the next River track plays
        assertEquals(1, GameMain.optionMusic);
        // Turning music on moves to another track rather than resuming the old one.
        assertNotEquals(track, MusicPlayer.currentTrack);
        waitFor("a River track to play", () -> game.musicPlayer.player != null && game.musicPlayer.player.getState() == Player.STARTED);

        press(DOWN, LEFT); // volume 4 -> 3
        assertEquals(3, GameMain.optionVolume);

        toMainMenuTop();
        press(UP, FIRE); // exit
        // Exit sets game state 30 and destroys the MIDlet, and that is when the options are
        // written.
        waitFor("the MIDlet to be destroyed", () -> GameMain.gameState == 30 && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof root.MyMidlet));
        byte[] saved = RecordStore.openRecordStore("rmsOpcje", false).getRecord(1);
        assertArrayEquals(new byte[] {3, 1, 3, 0, 1, 0}, saved);

        // the next start reads them back
        game.optionDifficulty = 0;
        // The fields are cleared to other values first, so the asserts below can only pass if
        // loadOptions read the record.
        GameMain.optionVolume = 4;
        GameMain.optionMusic = 0;
        game.loadOptions();
        assertEquals(3, game.optionDifficulty);
        assertEquals(3, GameMain.optionVolume);
        assertEquals(1, GameMain.optionMusic);
        // The destroyed MIDlet has released the main menu's items.
        assertNull(game.mainMenu.items); // the menu was released
    }
}
