/*
 * Runs the screens around a mission. The constructor loads the mission table and images once,
 * start builds the briefing, and win or loseLife score a run or take a life. After that,
 * handleInput moves between states and render draws the current one. The static state byte picks
 * the screen and needsRedraw gates drawing, so the transitions shown set both. Campaign progress
 * is kept in five-byte records named "Misja" plus a slot number. saveCampaign writes them;
 * listSaves, getSlotNames and selectEntry read them back, and selectEntry passes the stored values
 * to game.loadLevel.
 */
package teren;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import menu.MenuItem;
import pojazd.Vehicle;
import root.GameMain;
import root.Utils;

public class Mission {
	GameMain game;
	public boolean extendedMenu;
	/**
	 * state selects the screen that render and handleInput act on (1, 3, 4, 5, 8, 10 or 11).
	 * selection indexes the four buttons of screen 5. saved is cleared in start and tested for 0
	 * before the briefing text is drawn.
	 */
	public static byte state, saved, selection;
	public boolean campaign, dirty, needsRedraw;
	public int missionIndex, lives, deaths, prevScore, missionScore, difficulty;
	/**
	 * rank holds the value returned by the final campaign score submission and picks the sentence
	 * on screen 11. statsPage 0 shows unit counts on screen 3, and 1 shows the score breakdown.
	 */
	int killScore, timeBonus, damage, secondaryBonus, rank /* ranking position */, statsPage;
	boolean secondaryDone;
	String missionName, objective, objectiveLines[], nameLines[], timeText;
	int objectiveLineCount, nameLineCount;
	public String []names;
	public String []labels; /* mission titles with index */
	/**
	 * Per-mission columns filled by the constructor, indexed by mission number: the secondary
	 * objective type (0 means none, 1 to 4 name a target), its bonus points, and the factor
	 * applied to unused seconds.
	 */
	int []secondaryTypes, secondaryBonuses, timeFactors;

	public Image[] buttonImages;
	public static Image[] checkImages;
	public Image background, startImage, overImage, overTitleImage, mapMenuImage, textSheet;
	public Image sliderImage;
	/**
	 * Height of one of the seven equal rows cut from textSheet, and the sheet width; drawSheetRows
	 * uses both.
	 */
	int sheetRowHeight, sheetWidth;
	
	/**
	 * Top-left corners of the four buttons on screen 5, indexed like selection; the first three
	 * are stacked 23 pixels apart.
	 */
	int []buttonX = {10, 10, 10, 10};
	int []buttonY = {29, 29 + 23, 29 + 2 * 23, 115};
	
	public Mission(GameMain game) {
		this.game = game;
		// Reads one UTF string from misje.data.bin and splits it on '#'. Token 0 is the mission
		// count; each mission then takes four tokens (name, secondary type, bonus, time factor),
		// so mission index 1 reads tokens 5 to 8. Any exception goes to Utils.reportError, and the
		// fields not reached stay unset.
		try {
			DataInputStream dis = new DataInputStream(this.getClass()
					.getResourceAsStream("misje.data.bin"));

			String data = dis.readUTF();
			dis.close();

			String[] lines = Utils.split(data, '#');

			// The count is stored in the shared GameMain.missionCount and sizes every per-mission
			// array below.
			GameMain.missionCount = Utils.parseDecimal(lines[0]);

			names = new String[GameMain.missionCount];
			labels = new String[GameMain.missionCount];
			secondaryTypes = new int[GameMain.missionCount];
			secondaryBonuses = new int[GameMain.missionCount];
			timeFactors = new int[GameMain.missionCount];

			for (int i = 0; i < GameMain.missionCount; i++) {
				names[i] = lines[4 * i + 1];
				// Appends the one-based number, so index 2 gets "(3)".
				labels[i] = names[i] + "(" + (i + 1) + ")";
				secondaryTypes[i] = Utils.parseDecimal(lines[4 * i + 2]);
				secondaryBonuses[i] = Utils.parseDecimal(lines[4 * i + 3]);
				timeFactors[i] = Utils.parseDecimal(lines[4 * i + 4]);
			}

			background = Image.createImage("/nil.jpg");
			startImage = Image.createImage("/start.png");
			checkImages = Utils.loadImageTable("/check.png", 9, 3);

			buttonImages = Utils.loadImageTable("/buttons.png", 16, 2);
			overImage = Image.createImage("/over.jpg");
			overTitleImage = Image.createImage("/napisOver.jpg");
			mapMenuImage = Image.createImage("/map-menu.png");
			
			textSheet = Image.createImage("/napisy.png");
			// The text sheet is cut into seven rows of equal height; drawSheetRows picks rows by
			// index.
			sheetRowHeight = textSheet.getHeight() / 7;
			sheetWidth = textSheet.getWidth();
		} catch (Exception e) {
			Utils.reportError(e, "Misja");
		}
	}
	/**
	 * Reads game.level.checkpointHint first, so the level must already be set up. The objective
	 * text gets one sentence for secondary types 1 to 4 and nothing for other values. Per-run
	 * counters are reset, then state 10 (tutorial question) or state 1 (briefing) is opened.
	 */
	public void start(int mission, boolean campaign, int diff, int lives, int prevScore) {
		//preparing instructions for a mission based on its type
		difficulty = diff;
		missionName = names[mission];
		objective = game.level.checkpointHint;
		switch (secondaryTypes[mission]) {
			case 1 : {
				objective += "Destroy enemy units.";
				break;
			}
			case 2 : {
				objective += "Destroy patrol boats.";
				break;
			}
			case 3 : {
				objective += "Destroy A1 Abrams tanks.";		
				break;
			}
			case 4 : {
				objective += "Destroy MI-24 helicopters.";
				break;
			}
			default: {
				
			}
		}



		// Both texts are wrapped at 95 pixels. render centres each line at x 56 and steps 15
		// pixels per line.
		objectiveLines = MenuItem.wrapText(objective, 95, GameMain.smallFont);
		objectiveLineCount = objectiveLines.length;

		nameLines = MenuItem.wrapText(missionName, 95, GameMain.smallFont);
		nameLineCount = nameLines.length;
		
		this.campaign = campaign;
		missionIndex = mission;
		needsRedraw = true;
		dirty = false;
		saved = 0;
		this.lives = lives;
		// prevScore carries the campaign total from earlier missions; missionScore stays 0 until
		// win computes it.
		this.prevScore = prevScore;
		this.missionScore = 0;
		this.deaths = 0;
		game.clearInput();
		// When optionTutorialQuestion is 1, the question is shown once and the flag is cleared so it
		// does not come back.
		if (game.optionTutorialQuestion == 1) {
			game.optionTutorialQuestion = 0;
			state = 10;
		} else {
			state = 1;
		}
	}

	public void processInput() {
		handleInput();
	}
	/**
	 * With more than one life left, it spends a life, counts the death, resets the mission and
	 * shows screen 8. On the last life it opens game-over screen 4 with the short menu:
	 * extendedMenu false and selection 2, so moveSelection later allows only buttons 2 and 3.
	 */
	public void loseLife() {
		game.clearInput();
		game.setNextFrameTime(500);
		if (lives > 1) {
			lives--;
			deaths++;
			game.resetMission();
			state = 8;
			GameMain.screenState = 200;
			needsRedraw = true;
		} else {
			extendedMenu = false;
			selection = 2;
			state = 4;
			GameMain.screenState = 200;
			needsRedraw = true;
		}
	}
	/**
	 * Runs in a fixed order: count destroyed units, derive each score part, submit the mission
	 * score, format the time, then submit the campaign total if this was the last campaign
	 * mission. It opens screen 3 with extendedMenu true, so screen 5 later offers save and load as
	 * well.
	 */
	public void win() {
		game.clearInput();
		game.setNextFrameTime(500);
		game.level.countDestroyed();
		extendedMenu = true;
		selection = 0;
		state = 3;
		GameMain.screenState = 200;
		needsRedraw = true;
		
		// Each helicopter or tank is worth 10 and each boat 20. For example, 2 helicopters, 1 tank
		// and 1 boat give 50.
		killScore = Track.destroyedHelicopterCount * 10 + Track.destroyedTankCount * 10 + Track.destroyedBoatCount * 20;
		
		// Unused seconds of the limit for this difficulty, times the mission's factor, divided by
		// 10. A 300 s limit, 180000 ms used and factor 5 give (300 - 180) × 5 / 10 = 60. Running
		// over the limit gives a negative value, which is clamped to 0 below.
		timeBonus = (game.level.timeLimits[difficulty] - Track.timeUsed / 1000) * timeFactors[missionIndex] / 10;
		if (timeBonus < 0) {
			timeBonus = 0;
		}
		
		// 100 punktów za każdą śmierć, 10 punktów za każdy poziom uszkodzeń
		damage = deaths * 100;
		// Adds the four entries of Vehicle.damageLevel; for example, 1 death and levels 1, 0, 2, 0
		// give 100 + 30 = 130.
		for (int i = 0; i < 4; i++) {
			damage += Vehicle.damageLevel[i] * 10;
		}
		// For example, difficulty 0 gives 5 (x0.5), 1 gives 10 (x1.0) and 2 gives 15
		// (x1.5).
		int multiplier = (difficulty + 1) * 10 >> 1; // difficulty multiplier, scaled by 10
		int targetProgress = 0; //in %
		switch (secondaryTypes[missionIndex]) {
			case 1 : {
				// Share of all enemy units destroyed, in whole percent; 7 of 9 gives 77.
				targetProgress = ((Track.destroyedHelicopterCount + Track.destroyedTankCount + Track.destroyedBoatCount) * 100) / (Track.helicopterCount + Track.tankCount + Track.boatCount);
				break;
			}
			case 2 : {
				targetProgress = (Track.destroyedBoatCount * 100) / (Track.boatCount);
				break;
			}
			case 3 : {
				targetProgress = (Track.destroyedTankCount * 100) / (Track.tankCount);
				break;
			}
			case 4 : {
				targetProgress = (Track.destroyedHelicopterCount * 100) / (Track.helicopterCount);
				break;
			}
			default: {}
		}
		
		// The bonus needs at least difficulty + 50 percent: 50 on difficulty 0, 52 on difficulty
		// 2. Type 0 missions never earn it.
		if (secondaryTypes[missionIndex] == 0 || targetProgress < difficulty + 50) {
			secondaryDone = false;
			secondaryBonus = 0;
		} else {
			secondaryDone = true;
			secondaryBonus = secondaryBonuses[missionIndex];
		}

		// Kills 50, time 60, secondary 0 and damage 30 on difficulty 2 give (50 + 60 + 0 - 30) ×
		// 15 / 10 = 120. Heavy damage can push the result below zero.
		missionScore = (killScore + timeBonus + secondaryBonus - damage) * multiplier / 10;

		// Submitted with false and the mission index; the campaign total is submitted separately
		// below, with true and the difficulty.
		game.scoreMenu.submitScore(false, missionIndex, missionScore);

		// Minutes plus zero-padded seconds; 125 s becomes "2:05".
		int sekundy = Track.timeUsed / 1000;
		int min = sekundy / 60;
		sekundy -= (min * 60);
		if (sekundy < 10) {
			timeText = min + ":0" + sekundy;
		} else {
			timeText = min + ":" + sekundy;
		}
		
		// Only after the last campaign mission. The returned rank selects the sentence on screen
		// 11: 1 to 3 add a placing, 0 adds nothing.
		if (campaign && missionIndex == GameMain.missionCount - 1) {
			rank = game.scoreMenu.submitScore(true, difficulty, missionScore + prevScore);
		}
		statsPage = 0; //set it to the beginning
		// statystyki przeliczone
	}

	/**
	 * Wraps the highlight around. With extendedMenu, buttons 0 to 3 cycle. Otherwise only 2 and 3
	 * are reachable: 3 + 1 gives 2, and 2 - 1 gives 3. selection must already be in the allowed
	 * range when this is called.
	 */
	public void moveSelection(int diff) {
		selection += diff;
		if (extendedMenu) {
			if (selection > 3) {
				selection = 0;
			}
			if (selection < 0) {
				selection = 3;
			}
		} else {
			if (selection > 3) {
				selection = 2;
			}
			if (selection < 2) {
				selection = 3;
			}
			
		}
	}

	/**
	 * lives + deaths gives back every life spent in this run, so the mission restarts with the
	 * lives it began with and the campaign score from before it.
	 */
	public void retry() {
		game.loadLevel(missionIndex, campaign, difficulty, lives + deaths, prevScore);
	}
	
	/**
	 * Draws only when needsRedraw is set and clears it first, so one request draws once. The
	 * computer frame fills the screen. Drawing is then clipped to the 164-pixel panel at (6, 6)
	 * until drawSheetRows widens the clip for the bottom captions.
	 */
	public void render(Graphics g) {

		if (!needsRedraw) {
			return;
		}
		
		needsRedraw = false;
		
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		
		g.drawImage(game.computerImage, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		
		g.setClip(6, 6, 164, 164);
		
		// grafiki
		switch (state) {
			case 1 : {
				// With saved non-zero the briefing text and image are skipped, and only the
				// captions are drawn.
				if (saved == 0) {
					g.setColor(0xffaabb);
					// Pads one-digit numbers: index 8 shows "Mission 09", index 9 shows "Mission
					// 10".
					if (missionIndex < 9) { //numeric 0-padding
						g.drawString("Mission 0" + (missionIndex + 1), 20, 10, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawString("Mission " + (missionIndex + 1), 20, 10, Graphics.LEFT | Graphics.TOP);		
					}
					
					for (int i = 0; i < nameLineCount; i++) {
						g.drawString(nameLines[i], 56, 25 + i*15, Graphics.HCENTER | Graphics.TOP);
					}
					g.drawString("Targets:", 20, 80, Graphics.LEFT | Graphics.TOP);
					for (int i = 0; i < objectiveLineCount; i++) {
						g.drawString(objectiveLines[i], 56, 95 + i*15, Graphics.HCENTER | Graphics.TOP);
					}
					g.drawImage(background, 170, 6, Graphics.RIGHT | Graphics.TOP);
				}
				drawSheetRows(g, 0, 2);
				break;
			}		
			case 8 : {
				g.drawImage(overImage, 6, 6, Graphics.TOP
						| Graphics.LEFT);
				g.setColor(0xeecc33);
				// lives already counts the life lost in loseLife.
				if (lives == 1) {
					g.drawString("This is your last life", 88, 162,
							Graphics.HCENTER | Graphics.BOTTOM);
				} else {
					g.drawString("You have " + lives + " lives left", 88, 162,
							Graphics.HCENTER | Graphics.BOTTOM);
				}
				drawSheetRows(g, 0, -1);
				break;
			}
			case 4 : {
				g.drawImage(overImage, 6, 6, Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(overTitleImage, 6, 170, Graphics.LEFT
						| Graphics.BOTTOM);
				drawSheetRows(g, 0, -1);
				break;
			}
			case 3 : {
				g.setColor(0xffaabb);
				if (statsPage == 0) {
					g.drawString("Mission " + (missionIndex + 1) + " completed!", 16, 10,
						Graphics.LEFT | Graphics.TOP);
				
				
					int offset = 0;
					
					g.drawString("Units destroyed:", 10, 31, Graphics.LEFT | Graphics.TOP);
					
					
					g.drawString("Helicopters", 10, 46, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + (Track.destroyedHelicopterCount) + "/" + Track.helicopterCount, 155, 46, Graphics.RIGHT | Graphics.TOP);
					
					g.drawString("Patrol boats", 10, 61, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + (Track.destroyedBoatCount) + "/" + Track.boatCount, 155, 61, Graphics.RIGHT | Graphics.TOP);
					
					g.drawString("Tanks", 10, 76, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + (Track.destroyedTankCount) + "/" + Track.tankCount, 155, 76, Graphics.RIGHT | Graphics.TOP);						

					// offset is the y base of the time line: 90 without a secondary objective, 125
					// with one, so the time sits below the two extra lines.
					offset = 90;
					if (secondaryTypes[missionIndex] != 0) {
						//secondary objective is available
						g.drawString("Secondary target", 21, 96, Graphics.LEFT | Graphics.TOP);

						g.drawString(secondaryDone ? "completed" : "uncompleted", 31, 96 + 15, Graphics.LEFT | Graphics.TOP);
						offset = 125;
					}
					g.drawString("Mission time: ", 10, 6 + offset, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + timeText, 160, 6 + offset, Graphics.RIGHT | Graphics.TOP);
				} else {

					g.drawString("Mission " + (missionIndex + 1) + " - score", 16, 10,
						Graphics.LEFT | Graphics.TOP);
				
					int fromLeft = 10;
					int fromRight = 166;
					int lineSpacing = 15;
					g.drawString("Destroyed units:", fromLeft, 11 + lineSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + killScore, fromRight, 11 + lineSpacing, Graphics.RIGHT | Graphics.TOP);
					g.drawString("Second. target:", fromLeft, 11 + 2 * lineSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("+" + secondaryBonus, fromRight, 11 + 2 * lineSpacing, Graphics.RIGHT | Graphics.TOP);
					g.drawString("Time bonus:", fromLeft, 11 + 3 * lineSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("+" + timeBonus, fromRight, 11 + 3 * lineSpacing, Graphics.RIGHT | Graphics.TOP);
					g.drawString("Damages:", fromLeft, 11 + 4 * lineSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("-" + damage, fromRight, 11 + 4 * lineSpacing, Graphics.RIGHT | Graphics.TOP);
					
					// Same multiplier as in win, printed as a decimal: 15 shows "x1.5", 10 shows
					// "x1.0".
					int multiplier = (difficulty + 1) * 10 >> 1;
					g.drawString("Difficulty:", fromLeft, 11 + 5 * lineSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("x"+(multiplier / 10) + "." + (multiplier % 10), fromRight, 11 + 5 * lineSpacing, Graphics.RIGHT | Graphics.TOP);
					
					g.drawString("------------------------", fromLeft, 11 + 6 * lineSpacing, Graphics.LEFT | Graphics.TOP);

					g.drawString("Mission result:", fromLeft, 11 + 7 * lineSpacing, Graphics.LEFT | Graphics.TOP);
					g.drawString("" + missionScore, fromRight, 11 + 7 * lineSpacing, Graphics.RIGHT | Graphics.TOP);

					if (campaign) {
						g.drawString("Campaign score:", fromLeft, 11 + 8 * lineSpacing, Graphics.LEFT | Graphics.TOP);
						g.drawString("" + (prevScore + missionScore), fromRight, 11 + 8 * lineSpacing, Graphics.RIGHT | Graphics.TOP);
						g.drawString("No of lives:", fromLeft, 11 + 9 * lineSpacing, Graphics.LEFT | Graphics.TOP);
						g.drawString("" + lives, fromRight, 11 + 9 * lineSpacing, Graphics.RIGHT | Graphics.TOP);
					}
				}
				drawSheetRows(g, 0, -1);
				break;
			}
			case 10 : {
				// Ekran pytania, czy podłączyć tutek
				String text = "This is your first mission. Do you want to open the tutorial? ";
				
				// Wrapped at 95 pixels and drawn from y 26, one line every 16 pixels.
				String[] lines = MenuItem.wrapText(text, 95, GameMain.smallFont);
				int count = lines.length;
				
				g.drawImage(background, 170, 6, Graphics.RIGHT | Graphics.TOP);
				g.setColor(0xffaabb);
				for (int i = 0; i < count; i++) {
					g.drawString(lines[i], 10, 26 + (i << 4), Graphics.LEFT | Graphics.TOP);
				}
				
				drawSheetRows(g, 4, 5);
				break;
			}
			case 5 : {
				g.drawImage(background, 170, 6, Graphics.RIGHT | Graphics.TOP);
				if (extendedMenu) { // save and load only after a won mission
					g.drawImage(buttonImages[0], buttonX[0], buttonY[0], Graphics.TOP | Graphics.LEFT);
					g.drawImage(buttonImages[2], buttonX[1], buttonY[1], Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(buttonImages[4], buttonX[2], buttonY[2], Graphics.TOP | Graphics.LEFT);
				g.drawImage(buttonImages[6], buttonX[3], buttonY[3], Graphics.TOP | Graphics.LEFT);
				
				// Button n is drawn with image 2n, and image 2n + 1 is drawn over the selected
				// one.
				g.drawImage(buttonImages[selection*2+1], buttonX[selection], buttonY[selection], Graphics.TOP | Graphics.LEFT);
				
				drawSheetRows(g, 3, -1);
				break;
			}
			case 11 : {
				//score menu after winning the campaign
				String result = "Congratulations! You've completed the campaign with " + (missionScore + prevScore) + " points.";
				
				switch (rank) {
					case 0 : {
						break;
					}
					case 1 : {
						result += " This is the best result on " + ScoreMenu.difficultyNames[difficulty] + " level.";
						break;
					}
					case 2 : {
						result += " This is the second result on " + ScoreMenu.difficultyNames[difficulty] + " level";
						break;
					}
					case 3 : {
						result += " This is the third result on " + ScoreMenu.difficultyNames[difficulty] + " level";
						break;
					}	
				} // score compare
				
				// Wrapped at 160 pixels and centred on the screen, one line every 16 pixels.
				String []lines = MenuItem.wrapText(result, 160, GameMain.smallFont);
				int count = lines.length;
				
				g.setColor(0xffaabb);

				for (int i = 0; i < count; i++) {
					g.drawString(lines[i], GameMain.screenWidth >> 1, 36 + (i << 4), Graphics.HCENTER | Graphics.TOP);
				}
				
				drawSheetRows(g, 0, -1);
				break;
			}
		}
	}

	/**
	 * Nothing happens while game.inputCleared is set or no key is pending. Input is cleared before
	 * acting, so one press is handled once.
	 */
	public void handleInput() {


		int key = game.getKey();
		
		if (game.inputCleared || key == 0) { return ; }
		
		game.clearInput();

		switch (state) {
			case 1 : { // mission briefing
				switch (key) {
					case -6: 
					case -5: {
						//proceed to game level
						game.clearBackground = true;
						game.mapView.setup(false);
						
						game.setNextFrameTime(300);
		    			
						System.gc();
						System.gc();
		    			
		                GameMain.screenState = 101;

						break;
					}
					case -7 : {
						game.setNextFrameTime(300);
		    			game.openMissionMenu();
						break;
					}

				}
				break;
			}
			case 8 : {
				if (key == -5 || key == -6) {
					// wróć do gry, główny ekran
					GameMain.screenState = 20;
					game.cockpit.drawFull = true;
					
					game.clearInput();
				}

				break;
			}
			case 3 : {
				// ekran z podsumowaniem misji
				if (key == -5 || key == -6) {
					// The first confirm turns to the score page. The next either opens screen 11
					// after the campaign's last mission or falls through into the state 4
					// handling.
					if (statsPage == 0) {
						//show score screen
						statsPage = 1;
						game.setNextFrameTime(300);
						needsRedraw = true;
						break;
					}
					//finish the mission
					if (campaign && missionIndex == GameMain.missionCount - 1) {
						game.setNextFrameTime(500);
						state = 11;
						needsRedraw = true;
						game.optionCampaignSaved = 0;
						break;
					}
				}
				// otherwise continue as after a lost mission
			}
			case 4 : {
				// In a campaign this opens menu screen 5; otherwise the game is flagged for reset.
				// Other keys do nothing here, including keys that fell through from state 3.
				if (key == -5 || key == -6) {
					if (campaign) {
						game.setNextFrameTime(500);
						state = 5;
						needsRedraw = true;
					} else {
						game.resetPending = true;
					}
				}
				break;
			}
			case 5 : {
				switch (key) {
					case -1: {
						moveSelection(-1);
						needsRedraw = true;
						break;
					}
					case -2: {
						moveSelection(+1);
						needsRedraw = true;
						break;
					}
					case -6: 
						
					case -5: {
						//choose option...
						switch (selection) {
							// Saving writes slot 0, then loads the next mission with the same
							// lives and the mission score added to the campaign total, returning
							// at once.
							case 0:
								//save
								saveCampaign(0);
								game.loadLevel(missionIndex+1, true, difficulty, lives, prevScore + missionScore);
								return;
							case 1: //load
								// The current screen is remembered before switching to the mission
								// menu at item 41.
								game.previousScreenState = GameMain.screenState;
								GameMain.screenState = 11;
								game.missionMenu.needsRepaint = true;
								game.missionMenu.resetSelection();
								game.missionMenu.enterItem(41);
								break;
							case 2: //retry 
								retry();
								break;
							case 3: //exit
								// Exit also writes slot 0. After a loss, that record names the
								// lost mission as the next one (see saveCampaign).
								saveCampaign(0);
								game.resetPending = true;
								break;
						}
						
						break;
					}
				}
				break;
			}
			case 10 : {
				// przyciski do tutka w pierwszej misji
				if (key == -6) {
					game.startTutorial();
				}
				if (key == -7) {
					needsRedraw = true;
					game.setNextFrameTime(500);
					// skip the tutorial and show the briefing
    				state = 1;
				}
				break;
			}
			case 11 : {
				if (key == -5 || key == -6 || key == -7) {
					game.setNextFrameTime(500);
					game.resetPending = true;
				} 
				break;
			}
		}
	}
	
	/**
	 * Writes under "Misja" plus the slot. Slot 0 is the one both save and exit use, and listSaves
	 * labels it Autosave. A total of 1000 is 0x03E8, stored as bytes 0x03 and 0xE8.
	 */
	public void saveCampaign(int slot) {
		byte t[] = new byte[5];
		// The record is 5 bytes: difficulty, next mission index (the lost one on the menu after a
		// game over), lives, and the campaign score as a big-endian short. A total above 32767 wraps.
		t[0] = (byte)difficulty;
		t[1] = (byte)(state == 5 && !extendedMenu ? missionIndex : missionIndex + 1);
		t[2] = (byte)lives;
		// score stored in two bytes
		short score = (short)(prevScore + missionScore);
		t[3] = (byte)((score & 0xFF00) >> 8);
		t[4] = (byte)(score & 0xFF);		    

		Utils.writeRecord("Misja" + slot, t, 5);
		game.optionCampaignSaved = 1;
	}
	
	/**
	 * slot is a position among the valid saves, counted in slot order as listSaves lists them.
	 * With records in slots 0 and 2, slot 1 becomes 2, drops to 1 at slot 0 and to 0 at slot 2,
	 * and the loop stops with d holding record 2. With fewer saves, slot stays non-zero and
	 * nothing is loaded.
	 */
	public void selectEntry(int slot) {
		slot++;
		byte[] d = null;
		for (int i = 0; slot != 0 && i < 4; i++) {
			d = Utils.readRecord("Misja" + i);
			if (d != null && d.length == 5) {
				slot--;
			}
		}
		if (slot == 0) {
			difficulty = d[0];
			missionIndex = d[1];
			lives = d[2];
			prevScore = ScoreMenu.bytesToShort(d[3], d[4]);
			game.loadLevel(missionIndex, true, difficulty, lives, prevScore);
		}
	}
	
	/**
	 * A record counts only if it exists and is exactly 5 bytes, so position n here matches what
	 * selectEntry(n) loads. With no saves it returns a single message entry; selectEntry(0) then
	 * finds no record and loads nothing.
	 */
	public String[] listSaves() { //lists saved campaigns
		int s = 0;
		byte d[];
		for (int i = 0; i < 4; i++) {
			d = Utils.readRecord("Misja" + i);
			if (d != null && d.length == 5){
				s++; //we have a save there
			}
		}
		
		String saves[];
		if (s == 0) {
			saves = new String[1];
			saves[0] = "There are no saved campaigns";
		} else {
			saves = new String[s];
			s = 0;
			for (int i = 0; i < 4; i++) {
				d = Utils.readRecord("Misja" + i);
				if (d != null && d.length == 5) {
					// The stored next-mission index is shown one-based.
					saves[s] = "Mission " + (d[1] + 1);
					if (i == 0) {
						saves[s] += " (Autosave)";
					}
					s++;
				} 
			}
		}

		return saves;
	}
	
	/**
	 * Names the three slots 1 to 3; entry i - 1 describes slot i. A valid record shows its
	 * one-based mission, otherwise "Slot i" is used. Slot 0 is left out.
	 */
	public String[] getSlotNames() { //lists 3 slots
		String t[] = new String[3];
		byte d[] = null;
		
		for (int i = 1; i < 4; i++) {
			d = Utils.readRecord("Misja" + i);
			if (d != null && d.length == 5) {
				t[i - 1] = "Mission " + (d[1] + 1);
			} else {
				t[i - 1] = "Slot " + i;
			}
		}
		
		return t;
	}
	
	/**
	 * Draws up to two textSheet rows as captions at the bottom corners, inset 4 pixels; a negative
	 * index skips that side. It resets the clip to the whole screen, so the render cases call it
	 * last.
	 */
	public void drawSheetRows(Graphics g, int leftRow, int rightRow) {
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		if (rightRow >= 0) {
			g.drawRegion(textSheet, 0, rightRow * sheetRowHeight, sheetWidth, sheetRowHeight, Sprite.TRANS_NONE, GameMain.screenWidth - 4, GameMain.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (leftRow >= 0) {
			g.drawRegion(textSheet, 0, leftRow * sheetRowHeight, sheetWidth, sheetRowHeight, Sprite.TRANS_NONE, 4, GameMain.screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);	
		}
	}
}
