/*
 * MIDlet entry point. The constructor links Utils to this MIDlet and its Display, builds the game
 * through createGame, shows it and starts a thread whose run does nothing. pauseApp and destroyApp
 * pass on to the game when one was built.
 */
package root;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** 
 * This class initializes the game and shows its canvas.
 */
public class MyMidlet extends MIDlet 
  implements CommandListener, Runnable {

  protected GameMain game;


  public MyMidlet() {
  try
  { 
    // Must come first, because Utils.show and Utils.reportError use the stored Display and MIDlet.
    Utils.init(this,Display.getDisplay(this));
    game = createGame();
    Utils.show(game);
    game.repaint();
    (new Thread(this)).start();

  }
  catch(Exception any)
  {
      Utils.reportError(any,"MIDletGame.<init>");
  }
}

 
public void startApp() 
{    

}

  public final void run() 
  {
    
  }
  
  
public final void commandAction(Command command, Displayable noDisplayable) 
{ 
    
}
public void pauseApp() {
   // game is null when the constructor failed.
   if(game != null) game.pauseGame();
}

/**
 * Destroys the application. 
 */
public void destroyApp(boolean unconditional) {
 if(game != null) game.shutdown();
   
}
/**
 * Factory hook; a subclass can override it to build a different GameMain.
 */
protected GameMain createGame() throws Exception {
    return new GameMain(this);
       
}
}
