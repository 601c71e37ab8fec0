/*
 * Loads a tree of menu entries from a resource, lets the user move through it with key codes, and
 * paints it in one of two screen styles. loadItems parses the records into `items`, indexed by
 * each entry's id, then enterItem(0) makes the root current. computeLayout takes the current
 * entry's child ids and counts its rows. processKey moves the flat `selectedIndex`, and moveToRow
 * turns it into a child position (`childIndex`, `subIndex`). activateCurrent goes down a level by
 * pushing onto the saved-index arrays; goBack pops them. performAction runs side effects on the
 * game, chosen by entry id, and `needsRepaint` decides whether paint draws anything.
 */
package menu;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.GameMain;
import root.Utils;

/**
 * The selection is held two ways: `selectedIndex` as a flat row number and `childIndex`/`subIndex`
 * as a child and an entry within it. Every change to `selectedIndex` goes through moveToRow so the
 * two stay in step.
 */
public class MenuScreen{


	public String title, footer;
	public MenuItem[] items;
	private MenuItem currentItem;
	
	public int currentGroup, screenWidth, screenHeight;

	/*
		currentItem = group item
	*/


	public int scrollIndex = 0, selectedIndex = 0, childIds[], childIndex, subIndex;
	/**
	 * `rowCount` is the number of selectable rows: one per single-row child plus `entryCount` per
	 * multi-row child. `totalHeight` sums their line counts, and `remainingHeight` sums the lines
	 * from the current position to the end.
	 */
	private int rowCount, childCount, totalHeight, remainingHeight;
	/**
	 * Parallel stack of the parents left by activateCurrent. `stackDepth` is the next free slot,
	 * so at most five levels can be pushed.
	 */
	public int savedItemIds[] = new int[5], savedSelectedIndexes[] = new int[5], savedSubIndexes[] = new int[5], stackDepth = 0;

	private int itemCount;

	private int maxVisibleRows;
	private int rowHeight;
	
	public boolean needsRepaint = true, disposed;

	/**
	 * Set by updateCompactMode, true only while the current entry is 6, 31 or 32. It then shows
	 * the first child as scrollable text instead of a list.
	 */
	private boolean compactMode = false;

	String resourceName;


	Image background, upArrow, downArrow, scrollBar;
	int scrollBarMaxY, scrollBarStartY;
	
	GameMain game;
		
	public MenuScreen(String n, GameMain g, int w, int h){
		this.resourceName = n;
		this.game = g;
		this.screenWidth = w;
		this.screenHeight = h;
		
		// Example: with a lineHeight of 14 and h of 176, rowHeight is 16 and maxVisibleRows is 174
		// / 16 = 10.
		rowHeight = this.game.lineHeight + 2;
	
		maxVisibleRows = (h-2) / rowHeight;
		
		// Because `stackDepth` starts at 0, loadItems ends in enterItem(0), which already makes
		// the root current and computes the layout; the next two lines set the same values again.
		loadItems();

		currentItem = items[0];
		
		
		computeLayout();
		
		disposed = false;
		
		// If an image fails to load, the exception is ignored; that image and the scroll-bar
		// values after it stay unset.
		try{

		upArrow = Image.createImage("/up.png");
		downArrow = Image.createImage("/down.png");
		scrollBar = Image.createImage("/bar.png");
		// The bar is drawn vertically centred, so its start is offset by half its height. Example:
		// a 10-pixel bar gives a max of 134 and a start of 21.
		scrollBarMaxY = 144 - scrollBar.getHeight();
		scrollBarStartY = 16 + (scrollBar.getHeight() >> 1);
	
		}catch(Exception e){
			
		}

	}

	public void loadItems(){
		needsRepaint = true;
		try{
			DataInputStream dis;
			dis = new DataInputStream(getClass().getResourceAsStream(resourceName + ".bin"));
			
			String data;
			data = dis.readUTF();
			dis.close();

			String s1[], s2[];
			
			int i;
			
			// Records are separated by '#'. The first holds "count;title;footer", and records 1 to
			// length-2 define entries, so the final record is never parsed. Each entry id must be
			// below the count.
			s1 = Utils.split(data, '#');
			s2 = Utils.split(s1[0], ';');
			itemCount = Integer.parseInt(s2[0]);
			title = s2[1];
			footer = s2[2];
			items = new MenuItem[itemCount];
			MenuItem item;
			
			for(i = 1; i < s1.length - 1; ){
			
				
				data = s1[i++];

				if((data != null) && (data.indexOf(';', 0) != -1)){
				
					item = new MenuItem(data, this);
					int itemId = item.id;
					// If two records share an id, only the first is kept.
					if(items[itemId] == null){
						items[itemId] = item;
						// Type 2 entries are settings: their cursor starts at the stored option
						// value, and resources are attached by id.
						if(item.type == 2){
							items[itemId].choiceSpec.cursor = getSetting(itemId);
							linkItemResources(itemId);
						}
					}

				}		

			}
			
			// On a reload while nested, the menu pops one level and then re-activates the selected
			// child, rebuilding the level that was open.
			if(stackDepth == 0){
				enterItem(0);
			}else{
				goBack();
				activateCurrent();	
			}

		}catch(Exception e){
			Utils.reportError(e, "myMenu");
		}
	}
	
	
	/**
	 * Sets `disposed` so that activateCurrent can tell that performAction (id 49) tore the menu
	 * down and stop touching `items`.
	 */
	public void release(){
		background = null;
		items = null;
		System.gc();
		disposed = true;
	}
	
	public void handleKey(){
		processKey();
	}
	
	/**
	 * Screen state 10 draws the full-screen menu or the compact text view; state 11 draws the
	 * in-game panel with image buttons. Paint does nothing while `needsRepaint` is false.
	 */
	public void paint(Graphics g){
		int i = 0, l = 0, rows = 0, j = 0, k = 0;
		
		if(!needsRepaint){
			return;
		}
		
		try{

		if(GameMain.screenState == 10){
			g.setClip(0,0,GameMain.screenWidth, GameMain.screenHeight);
		
		
			if(compactMode){

				g.drawImage(game.computerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setClip(6,6,164,164);
				if(totalHeight <= maxVisibleRows){
					items[childIds[0]].paint(g, 6, 8 + rowHeight * scrollIndex, 0, rowHeight, 0x666688);
				}else{
					items[childIds[0]].paint(g, 6, 8 + rowHeight * scrollIndex, subIndex, rowHeight, 0x666688);
				}

				game.mission.drawSheetRows(g, -1, 1);
				g.drawImage(upArrow, 164, 16 , Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(downArrow, 164, 160, Graphics.TOP | Graphics.HCENTER);
				
				// Example: with rowHeight 16, 162 / 14 = 11 lines are visible. With rowCount 31
				// the divisor is 20, so subIndex 10 and a max of 134 put the bar 67 pixels below
				// its start.
				int scrollBarPos = scrollBarStartY + subIndex * scrollBarMaxY / (rowCount - 162 / (rowHeight-2));
				g.drawImage(scrollBar, 164, scrollBarPos, Graphics.VCENTER | Graphics.HCENTER);
			}else{

				g.drawImage(game.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

				j = 0;
				
				// Drawing starts at y 60.
				k = 60;
				
				// short lists start one row lower
				if((totalHeight < 5))	k += rowHeight;
				
				
				// `j` counts flat rows in the same order moveToRow walks them. The row where j
				// equals `selectedIndex` gets the highlight colour. Each paint returns how many
				// lines it used, and `k` moves down by that many row heights.
				for(i = 0; i < childCount; i++){
					if(!items[childIds[i]].multiRow){
						if(j == selectedIndex){
							rows = items[childIds[i]].paint(g, 124, k, 0, rowHeight, 0xCC8888);
						}else{
							rows = items[childIds[i]].paint(g, 124, k, 0,  rowHeight, 0x666688);
						}
						k += rowHeight * rows;
						j++;
					}else{
						
						for(l = 0; l < items[childIds[i]].entryCount; l++){
							if(j == selectedIndex){
								rows = items[childIds[i]].paint(g, 124, k, l, rowHeight, 0xCC8888);
							}else{
								rows = items[childIds[i]].paint(g, 124, k, l,  rowHeight, 0x666688);
							}
							k += rowHeight * rows;
							j++;
						}
					}
					
					
				}


				// The arguments passed to drawSheetRows depend on whether the menu is nested and
				// whether the selected child is a setting (type 2 or 12).
				if(stackDepth > 0){
					if((items[childIds[childIndex]].type == 2) || (items[childIds[childIndex]].type == 12)){
						game.mission.drawSheetRows(g, 6, 1);
					}else{
						game.mission.drawSheetRows(g, 3, 1);
					}
				}else{
					game.mission.drawSheetRows(g, 3, -1);
				}
				
				// This flag is cleared only here, not in the compact branch, so compact mode
				// repaints on every frame.
				needsRepaint = false;

				g.setClip(0,0,screenWidth, screenHeight);
			}
			
		}else if(GameMain.screenState == 11){

			
			g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);

			g.drawImage(game.computerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			

			g.setClip(6,6,164,164);
			g.drawImage(game.mission.background, 170, 6, Graphics.TOP | Graphics.RIGHT);
			
			j = 0;
			
			// At the root, each child is one button image at (childId - 40) * 2, with the next
			// image as its highlighted form, spaced 23 pixels apart. Example: child 41 uses images
			// 2 and 3.
			if(currentItem.id == 0){
				
				k = 29;
				
				for(i = 0; i < childCount; i++){
					

					if(j == selectedIndex){
						g.drawImage(game.mission.buttonImages[(childIds[i] - 40) * 2 + 1], 10, k, Graphics.TOP | Graphics.LEFT);
					}else{
						g.drawImage(game.mission.buttonImages[(childIds[i] - 40) * 2], 10, k, Graphics.TOP | Graphics.LEFT);
					}
						
						
					k += 23;
					j++;
				}
			}else{

				// Below the root, the current entry's highlighted button sits at the top and its
				// children are listed as text from x 55.
				g.drawImage(game.mission.buttonImages[(currentItem.id - 40) * 2 + 1], 10, 29, Graphics.TOP | Graphics.LEFT);

				
				j = 0;
				
				k = 60;
				
				for(i = 0; i < childCount; i++){
					
					if(!items[childIds[i]].multiRow){
						if(j == selectedIndex){
							rows = items[childIds[i]].paint(g, 55, k, 0, rowHeight, 0xCC8888);
						}else{
							rows = items[childIds[i]].paint(g, 55, k, 0,  rowHeight, 0x666688);
						}
						k += rowHeight * rows;
						j++;
					}else{
						for(l = 0; l < items[childIds[i]].entryCount; l++){
							if(j == selectedIndex){
								rows = items[childIds[i]].paint(g, 55, k, l, rowHeight, 0xCC8888);
							}else{
								rows = items[childIds[i]].paint(g, 55, k, l,  rowHeight, 0x666688);
							}
							k += rowHeight * rows;
							j++;
						}
					}
					
				}
				
			}

			
			
			if((items[childIds[childIndex]].type == 2) || (items[childIds[childIndex]].type == 12)){
				game.mission.drawSheetRows(g, 6, 1);
			}else{
				game.mission.drawSheetRows(g, 3, 1);
			}
			
			needsRepaint = false;
		}
		}
		
		catch(Exception e){
			Utils.reportError(e, "paint menu: "+rows + " "+i + " " + l);
		}

	}


	/**
	 * Outside compact mode the input is cleared, so one press gives one step. In compact mode it
	 * is left held, so scrolling repeats for as long as the key is down. -7 goes back, -6 and -5
	 * select, -3 and -4 step a setting down or up, -2 moves down and -1 moves up.
	 */
	public void processKey(){
				
		int key = game.getKey();
		
		if(game.inputCleared == true)	return;


		if(key == 0)	return;
		if(!compactMode)	game.clearInput();
		
		// negative codes are the handset's soft and navigation keys
		switch(key){
			
		case -7:
			game.clearInput();
			goBack();
			
			needsRepaint = true;
			break;

		case -6:
		case -5:
			if(compactMode){
				scrollBy(1);
				return;
			}
			
			
			activateCurrent();

			needsRepaint = true;
			break;

		case -4:
		case -3:
		
			// Left and right only act when the selected child is a setting (type 2 or 12). After
			// the change, the menu lays that child out again and recounts the rows.
			if ((items[childIds[childIndex]].type != 2) && (items[childIds[childIndex]].type != 12))
				break;
		
			if(key == -3){
				applySetting(childIds[childIndex], -1);
			}else{
				applySetting(childIds[childIndex], 1);
			}
			items[childIds[childIndex]].layout(screenWidth - 2, game.smallFont);
			computeLayout();
			computeRemainingHeight();
			
			needsRepaint = true;
			break;

		case -2:
			
			if(compactMode){
				scrollBy(1);
				return;
			}


			if(selectedIndex < rowCount - 1){
				selectedIndex++;
			}else{
				selectedIndex = 0;
			}
			
			moveToRow(selectedIndex);
			
			// Rows with state -1 are disabled. Selection keeps moving in the same direction,
			// wrapping at the ends, until it lands on an enabled row.
			while(items[childIds[childIndex]].state == -1){
				if(selectedIndex < rowCount - 1){
					selectedIndex++;
				}else{
					selectedIndex = 0;
				}
				moveToRow(selectedIndex);	
			}

			
			
			needsRepaint = true;
			break;


		case -1:
			
			if(compactMode){
				scrollBy(-1);
				return;
			}


			if(selectedIndex > 0){
				selectedIndex--;
			}else{
				selectedIndex = rowCount - 1;
			}
			
			moveToRow(selectedIndex);
			
			

			while(items[childIds[childIndex]].state == -1){
				if(selectedIndex > 0){
					selectedIndex--;
				}else{
					selectedIndex = rowCount - 1;
				}
				moveToRow(selectedIndex);
			}			

			needsRepaint = true;
			break;
		
		}
		

	}


	/**
	 * On odd `inputIdleTicks` the call returns early, which halves the scroll rate while a key is
	 * held.
	 */
	public void scrollBy(int s){

		if((game.inputIdleTicks & 1) == 1)	return;
		
		selectedIndex+=s;
		// The index is kept between 0 and rowCount minus the visible line count. Example: 31 lines
		// with 11 visible gives a top line of at most 20. If the text is shorter than the view,
		// the clamp goes negative and is then raised to 0.
		int rows = (162) / (rowHeight-2);
		if(selectedIndex > rowCount - rows){
			selectedIndex = rowCount - rows;
		}
		
		if(selectedIndex < 0){
			selectedIndex = 0;
		}
		
		moveToRow(selectedIndex);

	}
		
		
	/**
	 * Walks the children to turn a flat row into a child and an entry. Example: with children A
	 * (single row), B (three entries) and C, row 3 gives B entry 2 and row 4 gives C. In compact
	 * mode `childIndex` stays 0 and `subIndex` is the text line.
	 */
	public void moveToRow(int r){
		
		
		childIndex = 0;
		subIndex = 0;
		
		if(compactMode){
			subIndex = r;
		
		}else{
		
			for(int i = 0; i < r; i++){
				if(!items[childIds[childIndex]].multiRow){
					childIndex++;
					subIndex = 0;
				}else{
					if(subIndex < items[childIds[childIndex]].entryCount - 1){
						subIndex++;
					}else{
						childIndex++;
						subIndex = 0;
					}
				}
			}
			
			computeRemainingHeight();
			
			
		}
	}

	/**
	 * Runs the entry's action and prepares and lays out each of its children before making it
	 * current. It pushes nothing on the stack, which is why loadItems uses it for the root.
	 */
	public void enterItem(int id){
		
		MenuItem prevItem = items[id];
		
		performAction(id);
		
		int id2[] = prevItem.node.childIds;
		MenuItem item;

		for(int i = prevItem.node.childCount - 1; i >= 0; i--){
			item = items[id2[i]];

			if(item.type == 2){
				item.choiceSpec.cursor = getSetting(id2[i]);
				linkItemResources(id2[i]);
			}
			if(item.type == 3)		loadTextItem(id2[i]);
			if(item.multiRow){
				loadDynamicItems(id2[i]);
				
				if(item.type == 12){
					item.selectedIndices = getSubItems(id2[i]);
					linkItemResources(id2[i]);
				}
				
			}
			
			item.layout(screenWidth - 2, game.smallFont);
		}
		
		currentItem = prevItem;
		resetSelection();
		
	}

	public void activateCurrent(){
		
		// A level with no lines has nothing to activate.
		if (totalHeight == 0){
			return;
		}

		if((GameMain.screenState == 11) && (game.musicPlayer != null)){
			if(GameMain.optionMusic == 1)	game.musicPlayer.playClick();
		}
		

		MenuItem item = items[childIds[childIndex]];
		int type = item.type;

		performAction(childIds[childIndex]);
		
		// performAction released the screen (id 49), so the method stops before using `items`.
		if(disposed){
			disposed = false;
			return;
		}
		
		if((type == 0) || (type == 10)){
			if(item.node.childCount == 0)		return;

			
			// The parent and its selection are pushed before switching, so that goBack can restore
			// them.
			savedItemIds[stackDepth] = currentItem.id;
			savedSelectedIndexes[stackDepth] = selectedIndex;
			savedSubIndexes[stackDepth] = subIndex;
			stackDepth++;
			
			int id[] = item.node.childIds;
			MenuItem item2;
			
			for(int j = item.node.childCount - 1; j >= 0; j--){
				item2 = items[id[j]];
				if(item2.type == 3){
					loadTextItem(id[j]);
				}
				
				if(item2.type == 2){
					item2.choiceSpec.cursor = getSetting(id[j]);
					linkItemResources(id[j]);
				}
				
				
				if(item2.multiRow){
					loadDynamicItems(id[j]);
					
					
					if(item2.type == 12){
						item2.selectedIndices = getSubItems(id[j]);
						linkItemResources(id[j]);
					}

					
				}
				
				item2.layout(screenWidth - 2, game.smallFont);
			}
		}
		
		// Selecting a setting steps it forward, just as the right key does.
		if((type == 2) || (type == 12)){
			
			applySetting(childIds[childIndex], 1);
			items[childIds[childIndex]].layout(screenWidth - 2, game.smallFont);
			computeLayout();
			computeRemainingHeight();
		}
		
		if((type == 0) || (type == 10)){
			
			currentItem = item;
			
			// Compact mode has to be updated before resetSelection, because computeLayout and
			// moveToRow branch on it.
			updateCompactMode();
				
			currentGroup = currentItem.node.groupId;

			updateItemStates(currentItem.id);

			resetSelection();

		}

	}
		
	public void goBack(){
		int i, id;
		
		
		// At the top level, screen state 10 switches to state 1; otherwise the menu runs action 44
		// to return to the previous screen.
		if(stackDepth == 0){
			
			if(GameMain.screenState == 10){
				GameMain.screenState = 1;
			}else{
				
				if(game.musicPlayer != null){
					if(GameMain.optionMusic == 1)	game.musicPlayer.playClick();
				}
					
				performAction(44);
			}
			return;
		}
		
		for(i = 0; i < childCount; i++){
			items[childIds[i]].reset();
		}
		
		stackDepth--;

		id = savedItemIds[stackDepth];
		
		
		final MenuItem item = items[id];
		currentItem = item;
		
		updateCompactMode();
		
		MenuItem item2;
		int id2[] = item.node.childIds;

		
		for(int j = item.node.childCount - 1; j >= 0; j--){
			item2 = items[id2[j]];
			
			if(item2.type == 3){
				loadTextItem(id2[j]);
			}
			if(item2.multiRow){
				loadDynamicItems(id2[j]);
				
				
				if(item2.type == 12){
					item2.selectedIndices = getSubItems(id2[j]);
					linkItemResources(id2[j]);
				}
				
				
			}
			
			
			item2.layout(screenWidth - 2, game.smallFont);
		}		
		
		// Only the flat index is restored; moveToRow derives `subIndex` from it.
		selectedIndex = savedSelectedIndexes[stackDepth];
		
		computeLayout();
		moveToRow(selectedIndex);
		
		refreshChildren();
		
		currentGroup = currentItem.node.groupId;
	

	}

	/**
	 * Entries 30, 35 and 36 read their text from fixed UTF resources; any other id gets an empty
	 * string. A label, if present, is put in front of the text.
	 */
	public void loadTextItem(int id){
		MenuItem item = items[id];
		String text = "";
		
		try{
			switch(id){
				default:
					
					break;
					
				case 30:					
					DataInputStream dis;
					dis = new DataInputStream(getClass().getResourceAsStream("about.data.bin"));
					text = dis.readUTF();
					dis.close();
					break;
				case 35:
					dis = new DataInputStream(getClass().getResourceAsStream("insMissions.data.bin"));
					text = dis.readUTF();
					dis.close();
					break;	
				case 36:
					dis = new DataInputStream(getClass().getResourceAsStream("controls.data.bin"));
					text = dis.readUTF();
					dis.close();
					break;	
			}
			
		}catch(Exception e){
			Utils.reportError(e, "UTF");
		}

		if(item.label != null)		item.valueText = item.label + text;
		else					item.valueText = text;

	
	}
	
	/**
	 * Entries 14 and 15 get their rows from the mission's save list and slot names, so their row
	 * count changes at run time.
	 */
	public void loadDynamicItems(int id){
		
		switch(id){
		case 14:
			items[id].entries = game.mission.listSaves();
			items[id].entryCount = items[id].entries.length;
			break;
		
		case 15:
			items[id].entries = game.mission.getSlotNames();
			items[id].entryCount = items[id].entries.length;
			break;
		
		}
	}
	
	/**
	 * Entering entry 1 enables entry 13 only if a campaign is saved. Entering entry 24 disables
	 * entry 17, so navigation skips it.
	 */
	public void updateItemStates(int id){
		
		switch(id){
		case 1:
		if(game.optionCampaignSaved == 1)	items[13].state = 1;
		else				items[13].state = -1;
		break;
		
		case 24:
		
			items[17].state = -1;
		
		}
		
	}

	/**
	 * `adjust` returns the new value, which is written to the game option matching the id.
	 * Example: volume step 3 sets the player's volume to 60.
	 */
	public void applySetting(int id, int dir){
		
		
		int result = items[id].adjust(0, dir, subIndex);
		
		switch(id){
		case 11:
			game.optionDifficulty = result;
			break;
		case 21:
			game.optionMission = result;
			break;
			
		case 38:
			GameMain.optionMusic = result;
			

			game.musicPlayer.applySetting();
			break;
			
		case 39:
			GameMain.optionVolume = result;
			game.musicPlayer.setVolume(result * 20);
			break;
			
		}
	}
		
	/**
	 * Returns -1 for ids that have no stored option.
	 */
	public int getSetting(int id){
		
		switch(id){
			case 11: return game.optionDifficulty;
			case 21: return game.optionMission;
			case 38: return GameMain.optionMusic;
			case 39: return GameMain.optionVolume;
		}
			
		return -1;

	}
	
	
	/**
	 * Returns null for every id, so type 12 entries get null `selectedIndices`.
	 */
	public int[] getSubItems(int id){

		return null;
	}

	public void updateCompactMode(){
	
		int id = currentItem.id;
		
		
		switch(id){
		case 6:
		case 31:
		case 32:

			compactMode = true;
			break;

		default:
			compactMode = false;
			
		}
	
	}
	
	public void refreshChildren(){
		int id[] = currentItem.node.childIds;
		
		MenuItem item;
		
		for(int j = currentItem.node.childCount - 1; j >= 0; j--){
			item = items[id[j]];
			item.layout(screenWidth - 2, game.smallFont);
		}		
	}


	/**
	 * Several actions call goBack themselves while activateCurrent is still running. Case 15 saves
	 * to slot subIndex + 1 and then runs on into 44, which restores the previous screen state and
	 * marks that screen to be redrawn.
	 */
	public void performAction(int id){
		
		switch(id){
		
			case 3:
				GameMain.screenState = 300;
				game.scoreMenu.visible = true;
				break;
		
			case 10:
				game.startDefaultLevel();
				break;
				
			case 13:
				game.mission.selectEntry(0);
				goBack();
				break;
			
			case 14:
				game.mission.selectEntry(subIndex);
				game.clearInput();
				game.setNextFrameTime(300);
				goBack();
				break;
			
			case 15:
				game.mission.saveCampaign(subIndex + 1);
				goBack();
				// falls through: leave the menu afterwards
				
			case 44:
				
				GameMain.screenState = GameMain.previousScreenState;
				
				if(GameMain.screenState == 20){
					game.cockpit.drawFull = true;			
					System.gc();
					System.gc();
				}
				
				if(GameMain.screenState == 200){
					game.mission.needsRedraw = true;
				}
				
				if(GameMain.screenState == 101){
					game.mapView.dirty = true;
				}
					
				game.clearInput();
				game.setNextFrameTime(300);
				break;
		
			case 19:
				game.scoreMenu.resetScores();
				// falls through
			case 17:
			case 18:
				goBack();
				break;
		
			case 20:
				game.loadLevel(game.optionMission, false, game.optionDifficulty, 2, 0);
				break;
			
			case 33:
				
				game.startTutorial();
				
				break;
			
			case 42:
				game.mission.retry();
				game.clearInput();
				game.setNextFrameTime(300);
				break;
			
			case 43:
				game.resetPending = true;
				break;
		
			case 49:
				release();
					
				GameMain.gameState = 30;
				game.midlet.destroyApp(false);
				game.midlet.notifyDestroyed();
					
				break;

		}

	}
		
	/**
	 * Moves forward past disabled rows without wrapping.
	 */
	public void resetSelection(){
		selectedIndex = 0;
		computeLayout();
		moveToRow(selectedIndex);
		// skip disabled entries
		while(items[childIds[childIndex]].state == -1){
			selectedIndex++;
			moveToRow(selectedIndex);
		}	
	}

	/**
	 * Example: a single-row child with 2 lines plus a three-entry child with 1, 1 and 2 lines
	 * gives a rowCount of 4 and a totalHeight of 6. In compact mode both values equal the first
	 * child's first line count.
	 */
	public void computeLayout(){
	
			
		rowCount = 0;
		totalHeight = 0;
		childIds = currentItem.node.childIds;
		childCount = currentItem.node.childCount;
		MenuItem item;

		if(compactMode){
			rowCount = items[childIds[0]].lineCounts[0];
			totalHeight = rowCount;
		}else{
		
			for(int i = 0; i < childCount; i++){
				item = items[childIds[i]];
				if(!item.multiRow){
					rowCount++;
					totalHeight += item.lineCounts[0];
				}else{
					rowCount += item.entryCount;
					for(int j = 0; j < item.entryCount; j++)
						totalHeight += item.lineCounts[j];
				}
			}

		}
	}
	
	/**
	 * For the current multi-row child, counting starts at `subIndex`, so entries already passed
	 * are left out.
	 */
	public void computeRemainingHeight(){
		remainingHeight = 0;
		for(int i = childIndex; i < childCount; i++){
			MenuItem item = items[childIds[i]];
			if(!item.multiRow){
				remainingHeight += item.lineCounts[0];
			}else{
				if(i == childIndex){
					for(int row = subIndex; row < item.entryCount; row++)
						remainingHeight += item.lineCounts[row];
				}else{
					for(int row = 0; row < item.entryCount; row++)
						remainingHeight += item.lineCounts[row];
				}
			}
		}
	}

	/**
	 * Only entry 21 gets extra resources: the slider image and a list size equal to the mission
	 * count.
	 */
	public void linkItemResources(int id){
		
		switch(id){
		case 21:
			items[id].choiceSpec.image = game.mission.sliderImage;
			items[id].choiceSpec.listSize = GameMain.missionCount;
			break;
		}
		
		
	}

}
