/*
 * Plays one of two looping MIDI tracks and adjusts its volume through the player's VolumeControl.
 * playTrack flips the static track number between 0 and 1, picking the first one at random, closes
 * any previous player and builds a new one from a resource. stopTrack and release close the
 * player. A currentTrack of -2, set by release, makes mute, unmute and setVolume do nothing until
 * playTrack replaces it with a random track. applySetting plays or stops according to the game's
 * music option.
 */
package prilarix;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import root.GameMain;
import root.Utils;

public class MusicPlayer {
   Player player;
   public static int currentTrack=-1;
   VolumeControl volumeControl;
   long startTime=0;
   public boolean musicEnabled=false; 

  public void playTrack() {
    try {
    	if (currentTrack<0)
        	currentTrack=Utils.randomBelow(2);
        else currentTrack=(currentTrack+1)&1;
        if (player!=null) player.close(); 
        player=null;
        player=Manager.createPlayer(this.getClass().getResourceAsStream("River"+currentTrack+".mid"), "audio/midi");
        player.prefetch();
        player.setLoopCount(20);  
        volumeControl=(VolumeControl)player.getControl("VolumeControl");
    	// The option value is scaled by 20, so option 5 gives level 100.
    	volumeControl.setLevel(GameMain.optionVolume*20);     		
        player.start();
    }catch (Exception e) {
      // A half-made player (no volume control, say) is dropped, so the volume calls skip it.
      stopTrack();
    }
  }

  public void stopTrack() {
    if (player!=null) player.close();
	player=null;
  }

  public void mute() {
     if (currentTrack!=-2&&player!=null) volumeControl.setMute(true);
  }

  public void unmute() {
     if (currentTrack!=-2&&player!=null) volumeControl.setMute(false);
  }

  public void release() {
    try {
     if (player!=null && player.getState()!=Player.CLOSED) {
      currentTrack=-2; 
      player.close();
     }
    }catch (Exception  e){}
  }

  public void setVolume(int aLevel) {
     if (currentTrack!=-2&&player!=null) volumeControl.setLevel(aLevel);
  }
  
  public void playClick() {
    try {
      Manager.playTone(84, 40, GameMain.optionVolume*20);
    }catch (Exception e) {
    }
  }

  public void applySetting() {
  	if (GameMain.optionMusic==1) playTrack();
  	else stopTrack();
  }
  
    // end of class
}
