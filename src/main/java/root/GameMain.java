/*
 * Runs the game on one background thread that loops over input handling or simulation for the
 * current screen, then draws a frame, then sleeps and measures how long the pass took. gameState
 * chooses between running (10), paused (20) and shutting down (30), and screenState chooses which
 * screen object gets input and paint calls. Key events arrive on the system event thread. They are
 * stored in lastKeyCode and pendingKey for menu screens to poll through getKey, or passed straight
 * to the vehicle during flight. loadLevel builds the track, terrain, textures, renderer and
 * vehicle in a fixed order and then hands control to the mission screen. Six option bytes are
 * saved to and loaded from a record store.
 */
package root;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import fenvaTor.PixelBuffer;

import math.Trig;
import menu.MenuScreen;
import prilarix.MusicPlayer;
import pojazd.Cockpit;
import pojazd.Vehicle;
import teren.MapView;
import teren.Mission;
import teren.ScoreMenu;
import teren.Track;
import teren.Tutorial;

import world.DiamondSquareMap;
import world.ItemTable;
import world.Renderer;
import world.SpriteSheet;
import world.TerrainView;
import world.TreeSprites;

public class GameMain extends GameCanvas implements Runnable {
    /**
     * 10 lets run handle input and simulation, 20 is set by pauseGame and freezes both, and 30 is
     * set by shutdown and makes run return and drawFrame draw nothing.
     */
    public static int gameState;
    /**
     * Selects the active screen: 1 is the splash and loading screen, 10 and 11 are the two menus,
     * 20 is flight, 101 is the map, 200 is the mission screen, 300 is the score screen and 320 is
     * the tutorial.
     */
    public static int screenState;
    /**
     * Stored by openMissionMenu before it switches to screen 11, so the menu knows which screen it
     * was opened from.
     */
    public static int previousScreenState;
    /**
     * Milliseconds taken by the previous loop pass, capped at 200 and forced to 0 while paused. It
     * shortens the next sleep and advances elapsedTicks and the message timer.
     */
    public static int frameDelta;
    public static int elapsedTicks = 0;
    private long lastFrameTime;
    private long resumeTime;
    /**
     * Counted down in milliseconds only on screens 20 and 320. The message is drawn while this is
     * positive.
     */
    private long messageTimeLeft;
    public int frameCount = 0;
    public int frameTimeAccumulator = 0;
    public int framesPerSecond;
    String messageText;
    int messageColor;
    int messageBackground;
    /**
     * Key currently held, or 0 after a release. run copies it into pendingKey to repeat a held
     * key.
     */
    public int lastKeyCode = 0;
    /**
     * Key that menu screens read through getKey. It stays set until clearInput runs or a later
     * copy from lastKeyCode replaces it.
     */
    public int pendingKey = 0;
    public boolean inputCleared = false;
    /**
     * Counts loop passes while pendingKey is nonzero. A press sets it to 0, and once it passes 1
     * run refills pendingKey from lastKeyCode, so a key held for about three passes starts
     * repeating. Release and clearInput set it to -1.
     */
    public int inputIdleTicks = 0;
    public static int screenWidth;
    public static int screenHeight;
    public int menuSelection = 0;
    public int menuOffset = 0;
    /**
     * Set by resumeGame. The loop then marks the current screen for redraw and only at that point
     * returns gameState to 10.
     */
    public boolean resumePending = false;
    Thread gameThread;
    public MyMidlet midlet;
    public PixelBuffer pixelBuffer;
    public Renderer sceneRenderer;
    public Vehicle vehicle;
    public Cockpit cockpit;
    public static TerrainView terrainMap;
    public SpriteSheet skyBox;
    public MenuScreen mainMenu;
    public MenuScreen missionMenu;
    public Track level;
    public MapView mapView;
    public Mission mission;
    public ScoreMenu scoreMenu;
    public Tutorial tutorial;
    Image logoImage;
    Image loadImage;
    public Image computerImage;
    public Image menuImage;
    public boolean drawEnabled = true;
    public static Runtime runtime;
    public static long totalMemory = 0L;
    public static long freeMemory = 0L;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public int lineHeight = 16;
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Set to 1 just before the thread starts and cleared when run begins, so the body of run
     * executes only once.
     */
    int threadStarted = 0;
    public boolean clearBackground = true;
    public boolean firstRun = true;
    public boolean resetPending = false;
    public boolean exitRequested = false;
    public int[] spriteParams = new int[3];
    public MusicPlayer musicPlayer;
    /**
     * loadLevel has settings for mission indices 0 to 11. Any other index keeps its default sky,
     * fog and gradients.
     */
    public static int missionCount = 12;
    public int optionDifficulty = 0;
    public int optionMission = 0;
    public static int optionVolume = 4;
    /**
     * 1 means music is on. resumeGame and loadLevel start or unmute music only when the value is
     * 1.
     */
    public static int optionMusic = 1;
    public byte optionTutorialQuestion = 1;
    public byte optionCampaignSaved = 0;
    /**
     * keyPressed ignores every key until this time. The initial -1 blocks nothing.
     */
    long nextFrameTime = -1L;
    public boolean sceneReady = false;
    /**
     * The pixel buffer is half the screen wide. The 3D scene is drawn as two strips placed at x =
     * 0 and x = halfWidth, which is 88 for the 176-pixel width.
     */
    int halfWidth, bufferHeight;
    boolean firstPaint = true;
    DiamondSquareMap landTexture;
    DiamondSquareMap waterTexture;

    public GameMain(MyMidlet myMidlet) {
        // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased
        // instead of suppressing them.
        super(false);
        setFullScreenMode(true);
        // The screen size is fixed at 176x208 rather than read from the canvas, and every layout
        // and buffer size below derives from it.
        screenWidth = 176;
        screenHeight = 208;
        halfWidth = screenWidth / 2;
        bufferHeight = screenHeight;
        // Options load before anything else, so optionMusic and optionVolume hold the saved
        // values when the menus and music are created.
        loadOptions();
        midlet = myMidlet;
        // The game starts running on screen 1, where drawFrame shows the logos and loads
        // resources.
        gameState = 10;
        screenState = 1;
        runtime = Runtime.getRuntime();
        // Set before start so that run passes its one-time guard.
        threadStarted = 1;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run() {
        // The canvas Graphics is fetched once and reused for every frame.
        Graphics graphics = getGraphics();
        if (threadStarted != 1) {
            return;
        }
        threadStarted = 0;
        try {
            do {
                totalMemory = runtime.totalMemory();
                freeMemory = runtime.freeMemory();
                lastFrameTime = System.currentTimeMillis();
                // Once shutdown sets state 30, the loop ends on its next pass and flags the exit.
                if (gameState == 30) {
                    exitRequested = true;
                    return;
                }
                // Returns to the main menu. The menu image is reloaded because loadLevel drops it,
                // and the level objects are cleared so the collector can reclaim them. Keys are
                // blocked for 300 ms.
                if (resetPending) {
                	menuImage = Image.createImage("/menu.jpg");
                    sceneReady = false;
                    resetPending = false;
                    screenState = 10;
                    mainMenu.updateItemStates(1);
                    level = null;
                    terrainMap = null;
                    sceneRenderer = null;
                    vehicle = null;
                    System.gc();
                    System.gc();
                    setNextFrameTime(300);
                }
                // Input and simulation run only in state 10, so a paused game still draws but does
                // not advance.
                if (gameState == 10) {
                    switch (screenState) {
                        case 10:
                            if (mainMenu != null) {
                                mainMenu.handleKey();
                                break;
                            }
                            break;

                        case 11:
                            if (missionMenu != null) {
                                missionMenu.handleKey();
                            }
                            break;
                        case 20: 				
		                    // The renderer receives fixed-point position, height and heading, tilt
		                    // shifted down by 16 bits, and turnRate*3 shifted right by 17 plus
		                    // spin. For example, a turnRate of 65536 gives 196608>>17 = 1.
		                    // sceneReady becomes true only after this first update, so drawFrame
		                    // never draws an empty scene.
		                    if ( vehicle!=null && sceneRenderer!=null ) 
		                    {
		                        vehicle.update();
		                        sceneRenderer.update( vehicle.xFixed, vehicle.yFixed, 
		                        		vehicle.height, vehicle.heading, 
		                        		vehicle.tilt>>16, ((vehicle.turnRate*3)>>17)+vehicle.spin );
		                        sceneRenderer.updateCache();
		                        level.draw( sceneRenderer, vehicle.x, vehicle.y, vehicle.heading );
		                        sceneReady = true;
		                    }
		                    break; 
                        case 101:
                            if (mapView != null) {
                                mapView.handleKey();
                            }
                            break;

                        case 200:
                            if (mission != null) {
                                mission.processInput();
                            }
                            break;

                        case 300:
                            if (scoreMenu != null) {
                                scoreMenu.handleKey();
                            }
                            break;

                        case 320:
                            if (tutorial != null) {
                                tutorial.tick();
                                
		                        // The tutorial reuses the flight rendering but takes no
		                        // vehicle input, and it adds no spin term to the last argument.
		                        vehicle.syncLevel();
		                        sceneRenderer.update( vehicle.xFixed, vehicle.yFixed, 
		                        		vehicle.height, vehicle.heading, vehicle.tilt>>16, 
		                        		(vehicle.turnRate*3)>>17 );
		                        sceneRenderer.updateCache();
		                        level.draw( sceneRenderer, vehicle.x, vehicle.y, vehicle.heading );
		                        sceneReady = true;
                            }
                            break;
                    }
                    // Key repeat: after clearInput, or once a key has been pending for more than
                    // one pass, the held key (or 0) is copied in again on each pass. That
                    // re-reports a held key, and drops a released one about three passes after
                    // release.
                    if (inputCleared || inputIdleTicks > 1) {
                        pendingKey = lastKeyCode;
                    }
                    if (pendingKey != 0) {
                        inputIdleTicks++;
                    }
                }
                // Drawing is skipped while the canvas is not shown, but timing and simulation
                // continue.
                if (isShown()) {
                    drawFrame(graphics);
                    flushGraphics();
                }
                // Flight runs without a pause. Other screens sleep for the rest of a 75 ms pass,
                // so a 30 ms pass sleeps 45 ms. Passes longer than 75 ms give a non-positive
                // value, which sleep ignores.
                if (screenState != 20) {
                    sleep(75 - frameDelta);
                }
                if (gameState != 20) {
                    // The 200 ms cap limits how far a single long stall can push timers. A pause
                    // contributes 0.
                    frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
                    if (frameDelta > 200) {
                        frameDelta = 200;
                    }
                } else {
                    frameDelta = 0;
                }
                frameTimeAccumulator += frameDelta;
                frameCount++;
                // framesPerSecond is refreshed about every 2.5 seconds, after which the counters
                // restart.
                if (frameTimeAccumulator > 2500) {
                    framesPerSecond = frameCount * 4;
                    frameCount = 0;
                    frameTimeAccumulator = 0;
                }
                // Game time and the message timer advance only during flight and the tutorial.
                if (gameState == 10) {
                    if (screenState == 20) {
                        elapsedTicks += frameDelta;
                        messageTimeLeft -= frameDelta;
                    }
                    if (screenState == 320) {
                        elapsedTicks += frameDelta;
                        messageTimeLeft -= frameDelta;
                    }
                }
                // Resume handling runs once, after resumeGame, while the game is still marked as
                // paused.
                if (gameState != 20 || !resumePending) {
                    continue;
                }
                // Keys pressed while paused are dropped, and the current screen is flagged for a
                // full repaint so that no trace of the pause overlay remains.
                clearInput();
                if (screenState == 10) {
                    mainMenu.needsRepaint = true;
                }
                if (screenState == 11) {
                    missionMenu.needsRepaint = true;
                }
                if (screenState == 101) {
                    mapView.clampViewport();
                }
                if (screenState == 200) {
                    mission.needsRedraw = true;
                }
                if (screenState == 300) {
                    scoreMenu.visible = true;
                }
                if (this.cockpit != null) {
	                Cockpit.drawFull = true;
                }
                gameState = 10;
                resumePending = false;
            } while (true);
        } catch (Exception exception) {
            Utils.reportError(exception, "watek 1.");
        }
    }

    public void shutdown() {
        // State 30 is set first so the loop exits and drawFrame stops drawing before options are
        // saved and music is released.
        gameState = 30;
        saveOptions();
        if (firstPaint) {
            firstPaint = false;
        }
        if (musicPlayer != null) {
            musicPlayer.stopTrack();
            musicPlayer.release();
        }
        gameThread = null;
    }

    public void pauseGame() {
        // State 20 stops input and simulation in run and makes frameDelta 0.
        gameState = 20;
        if (musicPlayer != null) {
            musicPlayer.mute();
        }
    }

    public void resumeGame() {
        resumeTime = System.currentTimeMillis();
        // gameState is not changed here. The loop switches back to 10 on its next pass, after
        // redrawing the screen.
        resumePending = true;
        frameDelta = 0;
        if (musicPlayer != null && optionMusic == 1) {
            musicPlayer.unmute();
        }
    }

    /**
     * Hiding the canvas pauses the game and drops both held and pending keys, so no key stays
     * stuck down. A resume that was already requested is cancelled as well.
     */
    public void hideNotify() {
        if (gameState == 30) {
            return;
        }
        pauseGame();
        lastKeyCode = 0;
        pendingKey = 0;
        inputIdleTicks = -1;
        resumePending = false;
    }

    /**
     * Does nothing, so after being shown again the game stays paused until '#' is pressed.
     */
    protected void showNotify() {
    }

    public void drawFrame(Graphics graphics) throws Exception {
        graphics.setFont(smallFont);
        // The clip is reset on every frame because the splash code and the screens may change it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (gameState == 30) {
            return;
        }
        // A one-shot black fill. It is used when a screen such as the map needs a clean
        // background.
        if (clearBackground) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            clearBackground = false;
        }
        switch (screenState) {
            case 1:
                // The splash case runs inside drawFrame on the game thread, so the loop blocks
                // while resources load. The pixel buffer and cockpit created here are reused by
                // every level.
                pixelBuffer = new PixelBuffer(halfWidth, bufferHeight);
                pixelBuffer.fill(0, (byte) 127);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                logoImage = Image.createImage("/logo.png");
                graphics.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                logoImage = null;
                flushGraphics();
                if (firstRun) {
                    long loadStart = System.currentTimeMillis();
                    cockpit = new Cockpit(1, this, pixelBuffer);
                    skyBox = new SpriteSheet();
                    // The Trig instance is not kept and is constructed only for its constructor's
                    // effect.
                    new Trig();
                    // Pads each loading phase to at least 2000 ms. If loading takes 700 ms it
                    // sleeps 1300 ms, and a phase longer than 2000 ms gives a negative value and
                    // no sleep.
                    sleep(2000 - (int) (System.currentTimeMillis() - loadStart));
                } else {
                    sleep(2000L);
                }
                graphics.setClip(0, 0, screenWidth, 220);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, 220);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                logoImage = Image.createImage("/tytul.jpg");
                graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                logoImage = null;
                flushGraphics();
                // The second loading phase creates the menus, mission, score screen, music and
                // shared sprite tables. It runs only once, because firstRun is cleared here.
                if (firstRun) {
                    long loadStart = System.currentTimeMillis();
                    firstRun = false;
                    Track.loadSprites();
                    mission = new Mission(this);
                    scoreMenu = new ScoreMenu(this);
                    musicPlayer = new MusicPlayer();
                    computerImage = Image.createImage("/komputer.jpg");
                    new TreeSprites();
                    new ItemTable("/teren/rozklad.roz");
                    mainMenu = new MenuScreen("Menu.data", this, 100, 146);
                    missionMenu = new MenuScreen("MenuMisja.data", this, 100, 160);
                    menuImage = Image.createImage("/menu.jpg");
                    sleep(2000 - (int) (System.currentTimeMillis() - loadStart));
                } else {
                    sleep(2000L);
                }
                // Moves to the main menu and drops any key pressed during loading.
                screenState = 10;
                clearInput();
                break;

            case 10: 
                if (mainMenu != null) {
                    mainMenu.paint(graphics);
                }
                break;
            case 11: 
                if (missionMenu != null) {
                    missionMenu.paint(graphics);
                }
                break;
            case 20: 
                if (this.sceneRenderer != null && sceneReady ) {
                    // Each strip is rendered into the half-width buffer and copied out before the
                    // next one reuses the buffer. Strip j lands at x = halfWidth*j.
                    for (int j = 0; j < 2; j++) {
                        pixelBuffer.flushIndices(); //czyscimy tablice do rysowania z cache
                        sceneRenderer.renderStrip(j, 2);

                        graphics.drawRGB(pixelBuffer.pixels, 0, halfWidth, halfWidth * j, 0, halfWidth, bufferHeight, false);
                        
                    }
           
                    terrainMap.render(vehicle.x, vehicle.y);
                    // The cockpit, the message and the mission map image are drawn after the scene
                    // so that they appear on top of it.
                    cockpit.paint(graphics);
                    if (messageTimeLeft > 0L) {
                        Utils.drawText(graphics, messageText, screenWidth / 2, screenHeight / 2 - 2 * lineHeight, messageColor, 2, messageBackground);
                    }
                    
                   graphics.drawImage(mission.mapMenuImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                break; 
            case 101: 
                if (mapView != null) {
                    mapView.paint(graphics);
                }
                break;

            case 200: 
                if (mission != null) {
                    mission.render(graphics);
                }
                break;
            case 300: 
                scoreMenu.paint(graphics);
                break;
            case 320:
	            // Same two-strip scene drawing as flight, with the tutorial overlay and mission
	            // sheet rows in place of the cockpit.
	            if ( this.sceneRenderer!=null && sceneReady ) {
                    for( int j=0; j<2; j++ ) {
                        pixelBuffer.flushIndices();
                        sceneRenderer.renderStrip( j, 2);
                        
                        graphics.drawRGB( pixelBuffer.pixels, 0, halfWidth, halfWidth*j, 0, halfWidth, bufferHeight, false);
                        
                    }
                    terrainMap.render( vehicle.x, vehicle.y );
                    tutorial.render(graphics);
  					mission.drawSheetRows(graphics, 0, 2);
                }
                break;
        }
    	// The pause overlay is drawn last so it sits over whatever screen is active.
    	if ( gameState==20 ) 
    	{
            Utils.drawText(graphics, "GAME PAUSED", screenWidth/2, (screenHeight/2) - 2*lineHeight, 0, 2, 0xccff99);
            Utils.drawText(graphics, "# - continue", screenWidth/2, (screenHeight/2) - 0, 0, 2, 0xccff99);
        }
    }

    public void showMessage(String text, int duration, int color, int background, boolean restart) {
        // Strings are compared by reference. Passing the same String object again does not restart
        // its timer unless restart is set.
        if (messageText == text && !restart) {
            return;
        } else {
            // duration is in milliseconds, because messageTimeLeft is reduced by frameDelta and
            // counts down only on screens 20 and 320.
            messageText = text;
            messageTimeLeft = duration;
            messageColor = color;
            messageBackground = background;
            return;
        }
    }

    public void setNextFrameTime(int delay) {
        // Sets the time before which keyPressed discards keys, which stops a key press from
        // spilling into the screen just opened.
        nextFrameTime = System.currentTimeMillis() + delay;
    }

    /**
     * Runs on the system event thread, concurrently with the game loop, and shares the input
     * fields with it without any locking.
     */
    public void keyPressed(int keyCode) {
        if (gameState == 30 || nextFrameTime > System.currentTimeMillis()) {
            return;
        }
        // na ekranie startowym naciśnięcie czegokolwiek przechodzi do menu
        if (screenState == 1) {
            screenState = 10;
            return;
        }
        // The '#' key toggles pause. It resumes only if no resume is already
        // pending, and any other pause path also drops held input.
        if (keyCode == KEY_POUND) {
            if (gameState == 20 && !resumePending) {
                resumeGame();
            } else {
                pauseGame();
                lastKeyCode = 0;
                pendingKey = 0;
                inputIdleTicks = -1;
                resumePending = false;
            }
            return;
        }
        // While paused, every key except '#' is ignored.
        if (gameState == 20) {
            return;
        }
        if (screenState == 20) {
            // opens the map screen
            if (keyCode == -6) {
                if (mapView == null) {
                    mapView = new MapView(this);
                }
                clearBackground = true;
                mapView.setup(true);
                screenState = 101;
                setNextFrameTime(200);
                return;
            }
            
            // opens the mission menu
            if (keyCode == -7) {
            	openMissionMenu();
                setNextFrameTime(200);
                return;
            }
            
            // Flight keys go only to the vehicle and are not stored for polling, because the check
            // below excludes screen 20.
            vehicle.keyDown(keyCode);
        }
        // Screens other than splash and flight, including the tutorial, receive keys by polling
        // through getKey.
        if (screenState != 1 && screenState != 20) {
            lastKeyCode = keyCode;
            pendingKey = keyCode;
            inputCleared = false;
            inputIdleTicks = 0;
            return;
        }
    }

    public void keyReleased(int keyCode) {
        // Releases reach the vehicle on any screen once a level exists.
        if (vehicle != null) {
            vehicle.keyUp(keyCode);
        }
        lastKeyCode = 0;
        // Setting -1 stops run from repeating the released key.
        inputIdleTicks = -1;
    }

    public void clearInput() {
        // While inputCleared is set, run copies lastKeyCode into pendingKey on each pass. A key
        // that is still held reappears at once, and nothing is reported otherwise.
        inputCleared = true;
        pendingKey = 0;
        inputIdleTicks = -1;
    }

    public int getKey() {
        // Reading the key does not consume it. Callers use clearInput to drop it.
        return pendingKey;
    }

    public void sleep(long millis) {
        // Non-positive values occur when padding times run over, and they are skipped.
        if (millis <= 0L) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (Exception exception) {
            Utils.reportError(exception, "threadSleep");
        }
    }

    /**
     * gradientSet selects a gradient set. Rows are {r, g, b, position} stops, interpolated over 64
     * palette entries. Sets 0 and 3 are empty.
     */
    public DiamondSquareMap createTexture(int cellsPerSide, int cellSize, int gradientSet) {
        // Each gradient is spread over 64 palette entries, and the stop positions run from 0 to
        // 64. Set 5, for example, blends from its first colour at 0 to its second at 64.
        int tileSize = 64;
        int gradients[][][] = {
                new int[0][],
                {{87, 56, 19, 0}, {148, 119, 84, 32}, {56, 90, 50, 64}},
                {{228, 215, 180, 0}, {155, 110, 81, 32}, {73, 79, 45, 64}},
                new int[0][],
                {{198, 189, 173, 0}, {90, 82, 66, 32}, {40, 130, 80, 64}},
                {{60, 95, 110, 0}, {60, 60, 90, 64}},
                {{44, 110, 100, 0}, {32, 90, 92, 64}},
                {{80, 115, 119, 0}, {55, 80, 82, 64}},
                {{220, 136, 22, 0}, {160, 110, 16, 64}},
                {{227, 69, 37, 0}, {230, 160, 55, 64}}
        };
        // gradientSet indexes the table directly, so only values 0 to 9 are accepted.
        int palette[] = Utils.buildGradient(gradients[gradientSet], tileSize);
        // Each texture uses 2 cells per side of size 32 with the 64-entry palette.
        return new DiamondSquareMap(cellsPerSide, cellSize, tileSize, palette);
    }

    public void loadLevel(final int missionIndex, final boolean campaign, final int difficulty, final int lives, int prevScore) 
    {
        try 
        {
            Graphics graphics = getGraphics();
            // The loading image is shown first. The menu image and the previous level are then
            // dropped before collection so that old and new level data do not have to fit in
            // memory together.
            loadImage = Image.createImage("/load.jpg");
            graphics.drawImage(loadImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            loadImage = null;
            menuImage = null;
            flushGraphics();
            System.gc();
            System.gc();
            System.gc();
            resetPending = false;
            level = null;
            terrainMap = null;
            sceneRenderer = null;
            vehicle = null;
            // The Track must exist before the terrain, because the terrain file path is built from
            // its mapName. setUnitAltitudes is called only after terrainMap is assigned.
            level = new Track(this, missionIndex, difficulty);
            terrainMap = new TerrainView(("/teren/" + level.mapName) + ".ter.wys", 32, false, 0, false);
            level.setUnitAltitudes();
            int skyIndex = 0;
            int fogColor = 0;
            int waterGradient = 7;
            int landGradient = 0;

        	
            // Per-mission sky image, fog colour and gradient sets. Indices outside 0 to 11 keep
            // sky 0, fog 0, water set 7 and land set 0.
            switch (missionIndex) {
                case 0: 
                    skyIndex = 1;
                    fogColor = 0xc0d0e0;
                    waterGradient = 6;
                    landGradient = 1;
                    break;

                case 1:
                    skyIndex = 4;
                    fogColor = 0x707070;
                    waterGradient = 7;
                    landGradient = 2;
                    break;

                case 2: 
                    skyIndex = 2;
                    fogColor = 0x1020;
                    waterGradient = 6;
                    landGradient = 1;
                    break;

                case 3: 
                    skyIndex = 1;
                    fogColor = 0xc0d0e0;
                    waterGradient = 6;
                    landGradient = 1;
                    break;

                case 4: 
                    skyIndex = 3;
                    fogColor = 0xa08060;
                    waterGradient = 7;
                    landGradient = 4;
                    break;

                case 5: 
                    skyIndex = 4;
                    fogColor = 0x707070;
                    waterGradient = 7;
                    landGradient = 2;
                    break;

                case 6: 
                    skyIndex = 5;
                    fogColor = 0x604060;
                    waterGradient = 5;
                    landGradient = 1;
                    break;

                case 7: 
                    skyIndex = 3;
                    fogColor = 0xa08060;
                    waterGradient = 6;
                    landGradient = 4;
                    break;

                case 8: 
                    skyIndex = 5;
                    fogColor = 0x604060;
                    waterGradient = 5;
                    landGradient = 1;
                    break;

                case 9:
                    skyIndex = 7;
                    fogColor = 0x907050;
                    waterGradient = 9;
                    landGradient = 2;
                    break;

                case 10: 
                    skyIndex = 6;
                    fogColor = 0x905050;
                    waterGradient = 9;
                    landGradient = 1;
                    break;

                case 11:
                	skyIndex = 7;
                    fogColor = 0x907050;
                    waterGradient = 9;
                    landGradient = 2;
                    break;
            }
            skyBox.load(("/world/sky" + skyIndex) + ".jpg");
            // waterGradient and landGradient are used as indices into the gradient sets in
            // createTexture, so they must stay between 0 and 9.
            waterTexture = createTexture(2, 32, waterGradient);
            landTexture = createTexture(2, 32, landGradient);
            // Textures are attached to the terrain before the Renderer is built from it and the
            // sky sheet.
            terrainMap.setTextures(landTexture, waterTexture);
            sceneRenderer = new Renderer(terrainMap, skyBox);
            sceneRenderer.setup(pixelBuffer, 2, bufferHeight, 44, 34, 5, 3, 80, 160, 0, 16, fogColor );
            vehicle = new Vehicle(this, 0, difficulty);
            // The buffer is wiped across its full area, and the clip is then narrowed to the rows
            // from 21 with height bufferHeight - 22 (186 for 208) before the first full render.
            pixelBuffer.setClip(0, 0, halfWidth, bufferHeight);
            pixelBuffer.flushPixels();
            // The cockpit created on the splash screen is reused, so it must be pointed at the new
            // vehicle.
            cockpit.vehicle = vehicle;
            pixelBuffer.setClip(0, 21, halfWidth, bufferHeight - 22);
            sceneRenderer.setPalettes(cockpit.reserveBuffer , cockpit.reserveTable );
            sceneRenderer.renderAll(Track.spriteTable);
            mapView = new MapView(this);
            mission.start(missionIndex, campaign, difficulty, lives, prevScore);
            messageTimeLeft = 0L;
            clearInput();
            setNextFrameTime(300);
            // The level opens on the mission screen. sceneReady is false so that flight drawing
            // waits for the first simulation update.
            sceneReady = false;
            screenState = 200;
            System.gc();
            System.gc();
            System.gc();
            if (musicPlayer != null && optionMusic == 1) {
                musicPlayer.playTrack();
            }
        } catch (Exception exception) {
            // On failure the error is reported and the level may be left partly built.
            Utils.reportError(exception, "Rozpoczecie mapy: " + missionIndex);
        }
    }

    public void startDefaultLevel() {
        // Starts campaign mission 0 at the saved difficulty with 5 lives and a score of 0.
        loadLevel(0, true, optionDifficulty, 5, 0);
    }

    /**
     * loadLevel switches to screen 200, so the tutorial must set 320 after it returns.
     * optionTutorialQuestion is forced off for this run.
     */
    public void startTutorial() {
        tutorial = new Tutorial(this, smallFont);
        optionTutorialQuestion = 0;
        loadLevel(0, false, 0, 3, 0);
        // Must run after loadLevel, because loadLevel replaces the vehicle.
        vehicle.placeAtStart();
        screenState = 320;
    }

    /**
     * Restarts the current level without reloading it: the vehicle and units are reset and the
     * cockpit and scene are redrawn from scratch.
     */
    public void resetMission() {
        vehicle.resetState();
        level.updateUnits();
        messageTimeLeft = 0L;
        Cockpit.drawFull = true;
        sceneReady = false;
    }

    public void saveOptions() {
        // Byte order is difficulty, music, volume, mission, tutorial question, campaign saved, and
        // loadOptions reads the same order. Values are cast to byte.
        byte[] data = new byte[6];
        data[0] = (byte) optionDifficulty;
        data[1] = (byte) optionMusic;
        data[2] = (byte) optionVolume;
        data[3] = (byte) optionMission;
        data[4] = (byte) optionTutorialQuestion;
        data[5] = (byte) optionCampaignSaved;
        Utils.writeRecord("rmsOpcje", data, 6);
    }

    public void loadOptions() {
        byte[] data = Utils.readRecord("rmsOpcje");
        // A missing record or one shorter than 6 bytes leaves every option at its default.
        if (data == null || data.length < 6) {
            return;
        } else {
            optionDifficulty = data[0];
            optionMusic = data[1];
            optionVolume = data[2];
            optionMission = data[3];
            optionTutorialQuestion = data[4];
            optionCampaignSaved = data[5];
            return;
        }
    }
    public void openMissionMenu()
    {
        // Stores the current screen so the mission menu can go back to it, then opens the menu at
        // its first item and mutes music.
        previousScreenState = screenState;
        screenState = 11;
        missionMenu.needsRepaint = true;
        missionMenu.resetSelection();
        missionMenu.enterItem(0);
        if (musicPlayer != null) 
        {
            musicPlayer.mute();
        }
    }
        
}
