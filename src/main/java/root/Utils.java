/*
 * Static helpers shared by the game: random numbers, switching the current screen and showing an
 * error form, centred text on a backing box, colour gradient tables, first-record RMS storage,
 * string splitting and parsing, and cutting a sprite sheet into frames. init must run before show,
 * showScreen or reportError, because they use the stored Display and MIDlet. After the first
 * reportError, show ignores every later screen, so the first error form stays up.
 */
package root;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class Utils
{
    private static Display display;
    private static MyMidlet midlet;
    private static final Random r = new Random(System.currentTimeMillis());
    private static boolean errorShown = false;
    
    /**
     * The shift pair clears the sign bit, so for positive end the result is 0..end-1; end 0
     * returns 0 instead of dividing by zero.
     */
    public static int randomBelow(int end)
    {
       // tylko wartosci nieujemne
       if(end == 0) return 0;
       else return ((r.nextInt() << 1) >>> 1) % end;
    }
    /**
     * Returns a value in -(both-1)..both-1. Clearing the low bit makes the dividend even, so the
     * remainder modulo 2*both is even and >> 1 halves it exactly. For example, with both 5, -14 %
     * 10 = -4, which gives -2.
     */
    public static int randomInRange(int both)
    {
      if(both == 0) return 0;
      else return (( (r.nextInt() >>> 1) << 1) % (2 *(both))) >> 1;
    }
    public static void show(Displayable obj)
    {
        // Once errorShown is set, screen changes are ignored so the error form is not replaced.
        if(!errorShown) display.setCurrent(obj);
    }
    public static void showMessage(String message,String title)
    {
    	Form form = new Form(title);
    	form.append(message);
        showScreen(form);
    }
    public static void showScreen(Screen screen)
    {
        screen.setCommandListener(midlet);
        show(screen);
    }
    /**
     * Style 1 draws a rounded box, style 2 a plain box and any other value no box. The box is the
     * text width plus 6 and starts 2 px above cy. The small font is restored afterwards.
     */
    public static void drawText(Graphics g,String text,int cx,int cy,int color,int style,int back)
    {
        g.setFont(GameMain.largeFont);
        int width = g.getFont().stringWidth(text) + 6;
        int height = g.getFont().getHeight();
        g.setColor(back);
        switch(style)
        {
          case 1: g.fillRoundRect(cx - (width) / 2,cy - 2,width,height,10,6); break;
          case 2: g.fillRect(cx - (width) / 2,cy - 2,width,height); break;
          default: break;
        }
        g.setColor(color);
        g.drawString(text,cx,cy,Graphics.TOP | Graphics.HCENTER);
        g.setFont(GameMain.smallFont);
    }
    public static void reportError(Exception any,String method)
    {
        any.printStackTrace();
    	String text = "Nieoczekiwany blad: " + any.toString() + " <" + method + ">";
        System.out.println(text);
    	showMessage(text,"OPIS BLEDU");
    	// Set only after showMessage, so this error's own form still passes the check in show,
    	// while later errors are printed but not shown.
    	errorShown = true;
    }
    public static void init(MyMidlet midlet,Display display)
    {
        Utils.display = display; Utils.midlet = midlet;
    
    }
    /**
     * Builds a table of number RGB colours from nodes {r, g, b, position}, interpolating each
     * channel in 8.8 fixed point between neighbouring nodes. A segment writes one entry per step,
     * starting one step past node i. Example: from {0,0,0,0} to {255,0,0,4}, red steps by 16320
     * and gives 63, 127, 191, 255. Positive position gaps must not add up to more than number.
     * Segments with gaps of zero or less are skipped, and fewer than two nodes leave r, g and b at
     * 0.
     */
    public static int [] buildGradient(final int [][] nodes,int number)
    {
        int [] grad = new int [number];
        final int len = nodes.length;
        int count = 0, stepsCount = 0;
        int r = 0, g =0 , b = 0;
        //uwaga - wazna pierwsza macierz
        for(int i = 0;i < len - 1;i++)
        {
          r = nodes[i][0] << 8;
          g = nodes[i][1] << 8;
          b = nodes[i][2] << 8;
          stepsCount = nodes[i+1][3] - nodes [i][3];
          if(stepsCount > 0)
          {
              //roznice podzielone na dzialki
              //z dokladnoscia do 1/256
              int step_r = ((nodes[i+1][0] << 8)- r) / stepsCount;
              int step_g = ((nodes[i+1][1] << 8)- g) / stepsCount;
              int step_b = ((nodes[i+1][2] << 8)- b) / stepsCount;
              while(stepsCount > 0)
              {
                 r += step_r;
                 g += step_g;
                 b += step_b;
                 // Packs the channels: red moves from bits 8..15 to 16..23, green stays in 8..15
                 // and blue drops to 0..7.
                 grad[count++] = ((r & 0xFF00) << 8) + (g & 0xFF00) + (b >> 8);
                 stepsCount --;
              }
          }
        }
        int color = ((r & 0xFF00) << 8) + (g & 0xFF00) + (b >> 8);
        while(count < number)
        {
           // The remaining entries repeat the last colour with the lowest bit of each channel
           // cleared.
           grad[count++] = color & 0xFEFEFE;//bez silnych przejsc kolorystycznych
        }
        return grad;
    } 
    
    private final static byte[] EMPTY_BYTES = new byte[0];

    //otwarte magazyny RMS wg nazwy
    private static Hashtable recordStores = new Hashtable();

    /**
     * Odczyt pierwszego rekordu z magazynu RMS.
     */
    public static final byte[] readRecord(String storeName) {

        // Stores are opened with create set to true and cached by name, staying open for later
        // calls. The method returns record 1, null when the store has no record 1, or an empty
        // array when another error was reported.
        byte[] bytes = EMPTY_BYTES;

        try {
            RecordStore recordStore = (RecordStore) recordStores.get(storeName);
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordStores.put(storeName, recordStore);
            }
            bytes = recordStore.getRecord(1);
        } catch (RecordStoreFullException e) {
            reportError(e,"The storage memory is full. You must free memory and run application again. ");
        } catch (InvalidRecordIDException e) {
            return null; //tylko przy braku, ew. nieprawidlowosci
        } catch (Exception e) {
            reportError(e,"loadBytesFromRMS name=" + storeName);
        }

        return bytes;
    }

    /**
     * Zapis pierwszego rekordu magazynu RMS.
     */
    public static final void writeRecord(String storeName, byte[] bytes, int len) {
        System.out.println("zapisuje do RMS name="+storeName+" len="+len);
        try {
            RecordStore recordStore = (RecordStore) recordStores.get(storeName);
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore(storeName, true);
                recordStores.put(storeName, recordStore);
            }
            try {
                recordStore.setRecord(1, bytes, 0,len);
            } catch (InvalidRecordIDException e) {
                // A store with no record 1 yet fails setRecord; addRecord on an empty store gets
                // id 1, so later writes find it through setRecord.
                recordStore.addRecord(bytes, 0,len);
            }
        } catch (RecordStoreFullException e) {
            reportError(e,"The storage memory is full. You must free memory and run application again. ");
        } catch (Exception e) {
            reportError(e,"writeBytesToRMS name=" + storeName + " " + len);
        }

    }
    /**
     * The first pass counts separators plus one; the second cuts the pieces and passes each
     * through lastLine. For example, "x\n 5 , 7" with ',' gives {"5", "7"}; an empty string gives
     * one empty piece, and adjacent separators give empty pieces.
     */
    public static String[] split(String text, char c)
    {
       int pos = 0, old = -1, count = 0;
       while(pos != -1)
       {
          pos = text.indexOf(c,old + 1);
          old = pos; count ++;
       }
       String [] result = new String[count];
       pos = -1; old = 0; count = 0;
       while(old != -1)
       {
          old = text.indexOf(c, pos +1);
          if(old == -1)
            result[count] = lastLine(text.substring(pos + 1));
          else
          {
            String str = (lastLine(text.substring(pos+1,old))); 
            pos = old;
            result[count] = str;
          }
          count ++;
       }
       return result;
    }
    /**
     * Keeps only the text after the last newline, trimmed; null gives null.
     */
    public static String lastLine(String line)
    {
        int last = 0; int pos = -1;
        if(line == null) return null;
        while(last != -1)
        {
          last =  line.indexOf('\n',pos+1);
          if(last != -1) pos = last;
        }
        String result; 
        if(pos == -1) result = line;
        else result = (line.substring(pos + 1));
        result = result.trim();
        return result;
    }
    /**
     * null gives -1; any other non-number makes Integer.parseInt throw NumberFormatException.
     */
    public static int parseDecimal(String s)
    {
        if(s == null) return -1;
        else return Integer.parseInt(s);
    }
    public static int parseHex(String s)
    {
        if(s == null) return -1;
        else return Integer.parseInt(s,16);
    }
    
    public static final Image[] loadImageTable(String file, int elementsInTable, int xNum) {
        
        Image orgImg = null;

        try {
            orgImg = Image.createImage(file);
        } catch (Exception e) {
           reportError(e,"loadImageTable " + file);
        }
        return splitImage(orgImg, elementsInTable, xNum);

    }
    /**
     * Splits a sheet into equal cells, read row by row, with xNum columns and ceil(elements /
     * xNum) rows. For example, 15 cells in 3 columns make 5 rows, each cell being width/3 by
     * height/5.
     */
    public static final Image[] splitImage(Image orgImg, int elementsInTable, int xNum) {
        
        int i;
        Image[] images;

        images = new Image[elementsInTable];
        int nX = elementsInTable / xNum;
        if ((elementsInTable % xNum) != 0)
            nX += 1;
        int sy = orgImg.getHeight() / nX;
        int sx = orgImg.getWidth() / xNum;
        int yy = 0;
        int xx = 0;
        for (i = 0; i < images.length; i++) {
            images[i] = Image.createImage(orgImg, xx, yy, sx, sy, Sprite.TRANS_NONE);
            xx += sx;

            if (i % xNum == (xNum - 1)) {
                xx = 0;
                yy += sy;
            }
        }
        return images;
    }
}
