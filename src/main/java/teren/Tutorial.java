/*
 * Shows a paged tutorial over the cockpit view. The constructor reads the pages from a resource,
 * render draws the current page as a boxed text panel with an optional highlight rectangle, and
 * tick feeds key handling. current is the page index shared by render and handleKeys. Pages move
 * forward and back, and going past the last one returns to the main menu screen.
 */
package teren;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import menu.MenuItem;
import root.GameMain;
import root.Utils;

public class Tutorial {
	
	Font font;
	
	int lineHeight;
	
	GameMain game;
	
	int count;
	
	// tutorial mode
	String texts[];
	int highlightX[];
	int highlightY[];
	int highlightWidth[];
	int highlightHeight[];
	/**
	 * 1 when the page defines a highlight rectangle; the four arrays above are filled only in that
	 * case.
	 */
	int hasHighlight[];
	/**
	 * Top y of each page's text box.
	 */
	int tops[];
	
	int current;
	
	int width = 160;
	
	int timer;
	int idleTicks;
	
	int bgColor;
	
	int borderColor;
	
	int textColor;
	
	int highlightColor;
	
	public Tutorial(GameMain  _game, Font _font) {
		timer = 0;
		bgColor = 0x4477dd;
		borderColor = 0x3355aa;
		textColor = 0xccaaff;
		highlightColor = 0xffff22;
		
		game = _game;
		font = _font;
		
		
		lineHeight = game.lineHeight + 2;
		
		// load the tutorial pages
		
		try {
			String data;
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("tutorial.data.bin"));
			data = dis.readUTF();
			dis.close();
			// One UTF string split on '@': token 0 is the page count, and each page is a ';' list
			// of text, top, highlight flag and, when the flag is 1, x, y, width and height.
			String[] tykiety = Utils.split(data, '@');
			
			count = Utils.parseDecimal(tykiety[0]);
			
			texts = new String[count];
			tops = new int[count];
			hasHighlight = new int[count];
			highlightX = new int[count];
			highlightY = new int[count];
			highlightWidth = new int[count];
			highlightHeight = new int[count];
			
			current = 0;
			
			
			for (int i = 0; i < count; i++) {
				String[] rows = Utils.split(tykiety[i + 1], ';');
				int j = 0;
				
				texts[i] = rows[j++];
				tops[i] = Utils.parseDecimal(rows[j++]);
				hasHighlight[i] = Utils.parseDecimal(rows[j++]);
				if (hasHighlight[i] == 1) {
					highlightX[i] = Utils.parseDecimal(rows[j++]);
					highlightY[i] = Utils.parseDecimal(rows[j++]);
					highlightWidth[i] = Utils.parseDecimal(rows[j++]);
					highlightHeight[i] = Utils.parseDecimal(rows[j++]);		
				} 

			}
			
			
		} catch (Exception e) {
			Utils.reportError(e, "init tutorial");
		}
	}
	
	public void render(Graphics g) {
		int i, boxHeight, h;
		// Repaints the whole cockpit first. The box is sized to the wrapped text (lines ×
		// lineHeight), padded 4 pixels on each side, and placed at the page's top with a left
		// margin of 8. The text is centred inside it.
		String[] linie = MenuItem.wrapText(texts[current], width, font);
		h = linie.length;
		
		g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
		game.cockpit.drawFull = true;
		game.cockpit.paint(g);
		
		boxHeight = h * lineHeight; // wysokość okna
		h = tops[current];
		
		// tło
		i = 8; // lewy margines
		g.setColor(bgColor);
		g.fillRect(i - 4, h - 4, width + 8, boxHeight + 8);
		g.setColor(borderColor);
		g.drawRect(i - 4, h - 4, width + 8, boxHeight + 8);

		g.setColor(textColor);
		for (i = 0; i < linie.length; i++) {
			g.drawString(linie[i], GameMain.screenWidth >> 1, h, Graphics.HCENTER
					| Graphics.TOP);
			h += lineHeight;
		}
		
		if (hasHighlight[current] == 1) {
			//draw rect around highlighted area
			g.setColor(highlightColor);
			g.drawRect(highlightX[current], highlightY[current], highlightWidth[current], highlightHeight[current]);
		}
		
	}

	public void tick() {
		
	    timer += GameMain.frameDelta;
	    idleTicks += GameMain.frameDelta;
	     
	    handleKeys();

	}

	public void handleKeys() {
		int key = game.getKey();
		
		if (game.inputCleared || key == 0) { return ; }
		
		game.clearInput();
		
		// -6, -5 and -4 turn the page; past the last page the case falls through into the exit
		// branch. -3 goes back, stopping at page 0.
		switch (key) {
			case -6: 
			case -5: 
			case -4: {
				// next page
				current++;
				idleTicks = 0;
				if (current >= count) {
					// past the last page: leave the tutorial
				} else {
					return;
				}
			} 
			case -7: {
				//exit tutorial
				try {
					// restore the menu background
					game.menuImage = Image.createImage("/menu.jpg");
				} catch (Exception e) {}
				GameMain.screenState = 10;
				game.mainMenu.needsRepaint = true;
				return;
			} 
			case -3: {
				if (current > 0) {
					current--;
				}
				break;
			}
		}
		return;
	}

	
}
