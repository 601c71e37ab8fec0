/*
 * Draws the vehicle's dashboard with J2ME Graphics. The constructor loads the background, plus the
 * fuel, diode, compass and state image sheets, from a folder chosen by id, and setLayout fixes
 * where each gauge sits. paint reads the Vehicle's fuel, damage flags and heading, the static
 * Track timer and checkpoint, and the TerrainView minimap pixels, then draws the gauges over the
 * background. Change flags such as lastFuelHeight, lastSecond, scoreDirty, partDamaged and
 * brokenParts record what was last drawn, and lampStates switches whole gauges off. The public
 * vehicle field must be set before paint runs, because paint dereferences it at once.
 */
package pojazd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import math.Trig;

import fenvaTor.PixelBuffer;

import root.GameMain;
import root.Utils;

import teren.Mission;
import teren.Track;

import world.TerrainView;

public class Cockpit
{
//grafika:
   //wymiary kokpitu
   int cockpitWidth;
   int cockpitHalfWidth;
   int cockpitHeight;
   //tlo kokpitu
   Image background;
   //polozenia diod kontrolnych
   short [] diodeX = new short [5];
   short [] diodeY = new short [5];
   
   //animacja poziomu paliwa
   Image [] fuelFrames;
   short fuelX;
   short fuelY;
   short fuelWidth;
   short fuelMaxHeight;
   //animacja kierunku
   Image compassImage;
   short compassImageWidth;
   short compassX;
   //animacja kierunku - da sie zastapic integerem
   short compassY;
   short compassWidth;
   //integery okreslajace strefe widocznosci
   //lewy i prawy kat.
   short compassHalfSpan;
   short compassHeight;
   //wskazniki
   short textX;
   short textY;
   short textWidth;
   short textHeight;
   short clockX;
   short clockY;
   short clockWidth;
   short clockHeight;
   short spareX; //wskaznik do rozbudowania
   short spareY; //wg potrzeb
   //pojemnosc baku paliwa
   short fuelCapacity;
   //wspolrzedne animacji stanu lub potencjalnie innej
   short stateSrcX;
   /**
    * Despite the name, paint uses stateSrcX and stateSrcY as the screen position where state
    * frames are drawn, not as an offset inside stan.png.
    */
   short stateSrcY;
   //kontrolki
   Image [] diodeImages;
   //okno mapy
   short mapX;
   short mapY;
   short mapWidth;
   short mapHeight;
   //flagi 
   public static boolean scoreDirty; //punkty wymagaja uaktualnienia
   /**
    * Whole seconds last shown on the clock; the partial repaint redraws the clock only when
    * Track.timeLeft / 1000 differs from this.
    */
   int lastSecond; //zegar - analogicznie
   //czy przerysowac caly kokpit
   //(teoretycznie powinno byc niepotrzebne)
   public static boolean drawFull = true;
   //wysokosci - tez flagi
   int lastFuelHeight = -1;
   //glowny, dostepny dla innych obiekt
   public Vehicle vehicle;
   public GameMain game;
   //bufor pikseli
   PixelBuffer pixelBuffer;
//*** POLA NARZEDZIOWE
   //kat strefy widocznosci kierunku
   int heading;
   int leftAngle;
   int rightAngle;
   //ZMIENNE NARZEDZIOWE
   //metody odnawiania tla
   //ilosc regionow
   int regionCount = 1;
   //skrotowo
   private int [] regionTags = new int [3];
   private int [] regionWidths = new int [3];
   private int [] regionHeights = new int [3];
   private int [] regionX = new int [3];
   private int [] regionY = new int [3];
   
//Panele informacyjne, efekty specjalne   
   //znaczniki czasu
   public long lastUpdate = 0l;
   //diody informacyjne
   public int [] lampStates = {1,1,1,1,1};
   /**
    * While true, the partial repaint redraws the fuel bar and all state frames even if nothing
    * changed.
    */
   public boolean blinkOn = false;

   public Image stateImage;
   /**
    * stan.png is a grid of 3 columns by 4 rows: the column is a part's damage level and the row is
    * the part.
    */
   int stateFrameWidth;
   int stateFrameHeight;
   
   public int [] reserveBuffer;
   public int [] reserveTable; 
//******************************   
   
   public Cockpit(int id,GameMain game,PixelBuffer buffer)
   {
      try
      {
          pixelBuffer = buffer;
          this.game = game;
          // Every asset is read from /k<id>/, so for example id 2 loads /k2/kokpit.png.
          String dir = "/k"+id+"/";
          background = Image.createImage(dir + "kokpit.png");
          cockpitWidth = background.getWidth();
          cockpitHalfWidth = cockpitWidth >> 1;
          cockpitHeight = background.getHeight();
          
          fuelFrames = Utils.loadImageTable(dir + "paliwo.png",2,2);
          // 15 diode frames in 3 columns, giving 5 rows (one per diode) and 3 damage levels per
          // row.
          diodeImages = Utils.loadImageTable(dir + "diody.png",15,3);
          compassImage = Image.createImage(dir + "kierunek.png");
          stateImage = Image.createImage(dir + "stan.png");
          
          stateFrameWidth = stateImage.getWidth()/3;
          stateFrameHeight =  stateImage.getHeight()/4;
          
          compassImageWidth = (short) compassImage.getWidth();
          // Called last, after the images and pixelBuffer are set; setLayout applies the same
          // fixed coordinates whatever the id.
          setLayout(id);
      }
      catch(Exception any)
      {
         // Any failure, such as a missing image, goes to Utils.reportError, which also puts an
         // error form on screen.
         Utils.reportError(any,"kokpit " + id);
      }
   }
   /**
    * Hides every lamp-gated gauge at once and clears blinkOn, so no forced redraw is pending.
    */
   public void turnOffLamps()
   {
      for(int i = 0;i < 5;i++)
      {
        lampStates[i] = 0;
      }
      blinkOn = false;
   }
   /**
    * Shows every lamp-gated gauge again and clears blinkOn.
    */
   public void turnOnLamps()
   {
      for(int i = 0;i < 5;i++)
      {
        lampStates[i] = 1;
      }
      blinkOn = false;
   }
   /**
    * Draws the cockpit in three steps. First it updates the random lamp flicker. Then it draws
    * either the changed gauges over restored background regions, or the whole cockpit, depending
    * on drawFull. Last it draws the minimap, the checkpoint icon and the ground-level readout,
    * which are redrawn on every call.
    */
   public void paint(Graphics g)
   {
       //jesli pojazd uterzyl diode lamp - diody migaja losowo
       if(vehicle.partDamage[2] == 1)
       {
           // While the lamp part (partDamage[2]) is at level 1, the lamps are re-rolled at most
           // once a second: each of the five becomes 0 or 1 at random, and blinkOn follows lamp 0.
           long now = System.currentTimeMillis();
           if(now > lastUpdate + 1000l)
           {
               lastUpdate = now;
               for(int i = 0;i < 5;i++)
               {
                 lampStates[i] = Utils.randomBelow(2);
               }
               if(lampStates[0] == 1)
               {
                   blinkOn = true;
               }
               else blinkOn = false;
           }
       }
//**************************************************************************
       drawFull = true;
       
      // Partial path: restores only the background strips from setLayout, then redraws each gauge
      // whose value or flag changed since it was last drawn.
      if(!drawFull)
      {
          //odnawianie tla w regionach
          for(int i = 0;i < regionCount;i++)
          {
             g.drawRegion(background,regionX[i],regionY[i],
              regionWidths[i],regionHeights[i],Sprite.TRANS_NONE,regionX[i],regionY[i],
              Graphics.LEFT | Graphics.TOP);
          }
          //diody informacyjne - najpierw malowane
          if(lampStates[0] != 0)
          {
            // fuel is read as a fraction of 65536, and multiplication binds tighter than the
            // shift: fuel 32768 with fuelMaxHeight 34 gives 34*32768>>16 = 17 px.
            int height = vehicle.fuel * fuelMaxHeight >> 16;
            if((height != lastFuelHeight) || blinkOn)
            {
                 g.drawImage(fuelFrames[0],fuelX,fuelY,Graphics.LEFT | Graphics.TOP);
                 // The clip keeps only the bottom height rows, so the full frame covers the empty
                 // one from the bottom up.
                 g.setClip(fuelX,fuelY + fuelMaxHeight - height,fuelWidth,height);
                 g.drawImage(fuelFrames[1],fuelX,fuelY,Graphics.LEFT | Graphics.TOP);
                 lastFuelHeight = height;
            }
            //przywracanie koordynatow
             g.setClip(0,0,GameMain.screenWidth,GameMain.screenHeight);
             //stan pojazdu 
             
             for(int i = 0;i < 4;i++)
             {
              // A part's state frame is redrawn when the Vehicle flagged it in brokenParts or
              // while lamps blink; the flag is cleared once the frame is drawn.
              if(vehicle.brokenParts[i] || blinkOn)
              {
                 // The source cell is column damageLevel[i], row i; for example, part 1 at level 2
                 // uses the cell at (2*stateFrameWidth, stateFrameHeight). All four parts land on
                 // the same spot, drawn in order 0 to 3.
                 g.drawRegion(stateImage,stateFrameWidth * Vehicle.damageLevel[i],
                   stateFrameHeight * i,stateFrameWidth,stateFrameHeight,Sprite.TRANS_NONE,
                   stateSrcX,stateSrcY,Graphics.LEFT | Graphics.TOP);
                 vehicle.brokenParts[i] = false;
              }
             }
             
          }
          else
          {
              // With lamp 0 off, this black box covers the gauge area that starts at fuelX, fuelY
              // from setLayout.
              g.setColor(0);
              g.fillRect(44,146,33,33);
          };
          
          
          //diody kontrolne
          for(int i = 0;i < 5;i++)
          {
              // Only diodes whose partDamaged flag is set are redrawn, and the flag is cleared
              // afterwards.
              if(vehicle.partDamaged[i]) 
              {
                // Frame 3*i + level picks row i, column level of the diode table; for example,
                // diode 2 at level 1 uses frame 7. The level must be 0 to 2 to stay inside the 15
                // frames.
                g.drawImage(diodeImages[ 3 * i + vehicle.partDamage[i]],diodeX[i],diodeY[i],
                 Graphics.LEFT | Graphics.TOP);
                vehicle.partDamaged[i] = false;
              };
          }
          //kierunek - tu maly chaos
          if(lampStates[2] != 0)
          {
              // The clip limits both compass draws to the compassWidth by compassHeight window.
              g.setClip(compassX,compassY,compassWidth,compassHeight);
              heading = vehicle.heading;
              // The visible strip spans heading plus or minus compassHalfSpan degrees over a
              // 360-pixel-wide compass image, one pixel per degree.
              leftAngle = heading - compassHalfSpan;
              rightAngle = heading + compassHalfSpan;
              // The draw depends on where the window [leftAngle, rightAngle] falls. If it lies
              // inside 0..359, one draw is enough; otherwise the image is drawn twice, so the part
              // past 0 or 360 continues from the other end of the strip.
              if((leftAngle >= 0) && (rightAngle < 360))
              {
                  g.drawImage(compassImage,compassX - leftAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
              }
              else if(leftAngle < 0)
              {
                  // Example, heading 30: leftAngle is -34. The first draw puts image x 326 at
                  // compassX, showing 326..359 in the first 34 px, and the second starts angle 0
                  // at compassX + 34.
                  g.drawImage(compassImage,compassX - (360 + leftAngle),compassY,
                   Graphics.LEFT | Graphics.TOP);
                  g.drawImage(compassImage,compassX - leftAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
              }
              else
              {
                  // Example, heading 330: leftAngle is 266 and rightAngle 394. The first draw
                  // shows 266..359 in the first 94 px, and the second puts angle 0 at compassX +
                  // 128 + 360 - 394 = compassX + 94.
                  g.drawImage(compassImage,compassX - leftAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
                  g.drawImage(compassImage,compassX + compassWidth + 360 - rightAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
              }
          }
       
          // The text box shows Vehicle.ammo; it is blanked and redrawn only while scoreDirty is
          // set.
          if(scoreDirty)
          {
            //punkty
            g.setClip(0,0,GameMain.screenWidth,GameMain.screenHeight);
            g.setColor(0);
            // textX is the centre of the box, so the black rectangle starts half its width to the
            // left.
            g.fillRect(textX - (textWidth >> 1),textY,textWidth,textHeight);
            g.setColor(0xFFFFFF);
            g.drawString("" + Vehicle.ammo,textX,textY,Graphics.TOP | Graphics.HCENTER);
            scoreDirty = false;
          }
          
          //zegar
           int sec =   Track.timeLeft / 1000;
           if(sec != lastSecond)
           {
            lastSecond = sec;
            g.setClip(0,0,GameMain.screenWidth,GameMain.screenHeight);
            g.setColor(0);
            g.fillRect(clockX - (clockWidth >> 1),clockY,clockWidth,clockHeight);
            g.setColor(0xFFFFFF);
           String time = "";
           // Formats the time as m:ss; for example, 125 s gives mins 2 and rest 5, shown as 2:05.
           // A negative count shows 0:00.
           int mins = sec / 60;
           int rest = sec - 60 * mins;
           if(sec < 0) time = "0:00";
           else
           {
            if(rest < 10) time = "" + mins +":0"+rest;
            else time = "" + mins+":"+rest;
           }
           g.drawString(time,clockX,clockY,Graphics.TOP | Graphics.HCENTER);

          }
          
      }
      else
      {
          // Full path: clears drawFull and draws the whole background, then every gauge whatever
          // its change flag, and resets those flags so the next partial repaint starts from this
          // state.
          drawFull = false;
          g.drawImage(background,0,0,Graphics.LEFT | Graphics.TOP);
          if(lampStates[0] != 0)
          {
            int height = vehicle.fuel * fuelMaxHeight >> 16;
            g.drawImage(fuelFrames[0],fuelX,fuelY,Graphics.LEFT | Graphics.TOP);
            g.setClip(fuelX,fuelY + fuelMaxHeight - height,fuelWidth,height);
            g.drawImage(fuelFrames[1],fuelX,fuelY,Graphics.LEFT | Graphics.TOP);
            lastFuelHeight = height;
            //przywracanie koordynatow
             g.setClip(0,0,GameMain.screenWidth,GameMain.screenHeight);
             //stan pojazdu
             for(int i = 0;i < 4;i++)
             {
                 g.drawRegion(stateImage,stateFrameWidth * Vehicle.damageLevel[i],
                   stateFrameHeight * i,stateFrameWidth,stateFrameHeight,Sprite.TRANS_NONE,
                   stateSrcX,stateSrcY,Graphics.LEFT | Graphics.TOP);
                 vehicle.brokenParts[i] = false;
             }
          }
          else
          {
              g.setColor(0);
              g.fillRect(44,146,33,33);
          }
          //diody kontrolne
          for(int i = 0;i < 5;i++)
          {
                // Each diode is drawn unconditionally here, and its partDamaged flag is cleared.
                g.drawImage(diodeImages[ 3 * i + vehicle.partDamage[i]],diodeX[i],diodeY[i],
                 Graphics.LEFT | Graphics.TOP);
                 vehicle.partDamaged[i] = false;
          }
          //kierunek - tu maly chaos
          if(lampStates[2] != 0)
          {
              g.setClip(compassX,compassY,compassWidth,compassHeight);
              heading = vehicle.heading;
              leftAngle = heading - compassHalfSpan;
              rightAngle = heading + compassHalfSpan;
              // Same wrap-around compass drawing as in the partial path.
              if((leftAngle >= 0) && (rightAngle < 360))
              {
                  g.drawImage(compassImage,compassX - leftAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
              }
              else if(leftAngle < 0)
              {
                  g.drawImage(compassImage,compassX - (360 + leftAngle),compassY,
                   Graphics.LEFT | Graphics.TOP);
                  g.drawImage(compassImage,compassX - leftAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
              }
              else
              {
                  g.drawImage(compassImage,compassX - leftAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
                  g.drawImage(compassImage,compassX + compassWidth + 360 - rightAngle,compassY,
                   Graphics.LEFT | Graphics.TOP);
              }
          }

          // Resets the compass clip; otherwise the ammo and clock text below would be cut to the
          // compass window.
          g.setClip(0,0,GameMain.screenWidth,GameMain.screenHeight);

          //punkty
          g.setColor(0xFFFFFF);
          g.drawString("" + Vehicle.ammo,textX,textY,Graphics.TOP | Graphics.HCENTER);
          scoreDirty = false;
          //zegar
          int sec =    Track.timeLeft / 1000;
           String time = "";
           int mins = sec / 60;
           int rest = sec - 60 * mins;
           if(sec < 0) time = "0:00";
           else
           {
            if(rest < 10) time = "" + mins +":0"+rest;
            else time = "" + mins+":"+rest;
           }
           g.drawString(time,clockX,clockY,Graphics.TOP | Graphics.HCENTER);
      };

       // drawRGB copies viewWidth by viewHeight pixels from TerrainView.screen (offset 0, row
       // stride viewWidth) to the map corner, clipped to the map window.
       if(lampStates[1] != 0)
       {
          g.setClip(mapX,mapY,mapWidth,mapHeight);
          g.drawRGB(TerrainView.screen, 0,TerrainView.viewWidth,mapX, mapY, 
            TerrainView.viewWidth,TerrainView.viewHeight,false);
          //znacznik pojazdu
          int cx = mapX + TerrainView.markerX;
          int cy = mapY + TerrainView.markerY;
          //zmienna symuluje czytelny przedzial kata
          int spread = 20;
          int offA = vehicle.heading - spread;
          int sA = Trig.sin(offA);
          int cosA = Trig.cos(offA);
          int offB = vehicle.heading + spread;
          int sB = Trig.sin(offB);
          int cosB = Trig.cos(offB);
          int offC = vehicle.heading;
          int sC = Trig.sin(offC);
          int cosC = Trig.cos(offC);
          // Trig values are scaled by 1024, so 100*cos>>13 is a ray of 100/8, about 12 pixels.
          int lxa = cx + (100 * cosC >> 13);
          // y is subtracted because screen y grows downward, so a positive sine moves the point
          // up.
          int lya = cy - (100 * sC >> 13);
          //namiar pojazdu - srodek
          g.setColor(0xdd77ee);
          g.fillRect(cx -1,cy -1,3,3);
          g.drawLine(cx,cy,lxa,lya);
          //boki

          int lxb = cx + (60 * cosA >> 13);
          int lyb = cy - (60 * sA >> 13);
          int lxc = cx + (60 * cosB >> 13);
          int lyc = cy - (60 * sB >> 13);
          g.drawLine(lxb,lyb,lxa,lya);
          g.drawLine(lxc,lyc,lxa,lya);
       }
       else
       {
           // With lamp 1 off, the minimap area is blacked out using the terrain view's size.
           g.setColor(0);
           g.fillRect(mapX,mapY,TerrainView.viewWidth,TerrainView.viewHeight);
       }
       //wskazniki dodatkowe
       g.setClip(0,0,GameMain.screenWidth,GameMain.screenHeight);
       g.setColor(0);
       // Blanks the strip at the top that holds the checkpoint icon and the ground-level digits
       // before they are redrawn.
       g.fillRect(100,2,65,15);
       // The icon frame is 3*current + the state of that checkpoint; nothing is drawn once
       // currentCheckpoint reaches checkpointCount.
       if(Track.currentCheckpoint < Track.checkpointCount)
       {
         g.drawImage(Mission.checkImages[3 * Track.currentCheckpoint 
                + this.game.level.checkpointState[Track.currentCheckpoint]],
                 105,5,Graphics.LEFT | Graphics.TOP);
       }
       g.setColor(0xFFFFFF);
       // The ground level is shown as Trig.sqrt(groundLevel) - 20, left-padded with zeros to four
       // digits; for example, 57 becomes 0057 and 1000 or more is shown as is.
       int level = Trig.sqrt(Vehicle.groundLevel) - 20;
             String levelS;
             if(level >= 1000) levelS = ""+level;
             else if(level >= 100) levelS = "0"+level;
             else if (level >= 10) levelS = "00"+level;
             else levelS = "000"+level;
       // Right-aligned, so the last digit ends at x 155, on the same row as the clock.
       g.drawString(levelS,155,clockY,Graphics.RIGHT | Graphics.TOP);
       
//**************************************************************************
      
   }
   /**
    * Sets every gauge position and size to fixed screen coordinates. The id argument is not read,
    * so all cockpits share this layout.
    */
   public void setLayout(int id)
   {
           //diody
           diodeX[0] = 40;
           diodeX[1] = 54;
           diodeX[2] = 68;
           diodeX[3] = 82;
           diodeX[4] = 96;
           diodeY[0] = 187;
           diodeY[1] = 187;
           diodeY[2] = 187;
           diodeY[3] = 187;
           diodeY[4] = 187;
           //animacja  paliwa
           fuelX = 44;
           fuelY = 146;
           fuelWidth = 8;
           fuelMaxHeight = 34;
           //animacja kierunku
           compassX = 24;
           compassY = 30;
           compassWidth = 128;
           compassHalfSpan = 64;
           compassHeight = 8;
           //wskazniki
           textX = 33;
           textY = 3;
           textWidth = 26;
           textHeight = 15;
           clockX = 72;
           clockY = 3;
           clockWidth = 40;
           clockHeight = 15;
           spareX = 132;
           spareY = 3;
           fuelCapacity = 70;
           stateSrcX = 54;
           stateSrcY = 146;
           mapX = 96;
           mapY = 144;
           mapWidth = 36;
           mapHeight = 36;
           // The minimap viewport is registered against the pixel buffer's array, so pixelBuffer
           // must be set before this call.
           TerrainView.setViewport(pixelBuffer.pixels, mapWidth,mapHeight, 2, 1);
           //regiony
           regionCount = 3;
           regionTags[0] = 968 * 4;
           regionWidths[0] = 29;
           regionHeights[0] = 179;
           regionX[0] = 0;
           regionY[0] = 22;
           regionTags[1] = 975 * 4 + 1;
           regionWidths[1] = 117;
           regionHeights[1] = 113;
           regionX[1] = 29;
           regionY[1] = 22;
           regionTags[2] = 1004 * 4 + 2;
           regionWidths[2] = 30;
           regionHeights[2] = 179;
           regionX[2] = 146;
           regionY[2] = 22;
   }
}
