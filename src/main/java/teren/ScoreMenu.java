/*
 * Keeps three high scores per campaign difficulty and per mission in the "HiScores" record and
 * shows one table at a time. The constructor loads the record; handleKey moves a two-row cursor,
 * where row 0 switches between campaign and mission tables and row 1 cycles the difficulty or
 * mission, and paint draws the chosen table once a key has made the menu visible. submitScore
 * inserts a result and rewrites the whole record through saveScores, whose byte order loadScores
 * reads back.
 */
package teren;

import javax.microedition.lcdui.Graphics;

import root.GameMain;
import root.Utils;

public class ScoreMenu
{
    GameMain game;
    
    /**
     * Selected row: 0 picks the table type, 1 picks the difficulty or mission.
     */
    int cursor;
    public int difficulty;
    public int mission;
    boolean campaignMode;
    public boolean visible;
    
    public static String[] difficultyNames = new String[] {"easy", "normal", "hard", "expert"};
    /**
     * Three scores per difficulty, highest first.
     */
    public short[][] difficultyScores = new short[4][3];
    /**
     * There is one score row per mission, and the mission count is taken from
     * GameMain.missionCount.
     */
    public short[][] missionScores = new short[GameMain.missionCount][3];
    
    /**
     * Record length in bytes: 4 difficulties x 3 scores x 2 bytes, then missionCount missions x 3
     * scores x 2 bytes. If missionCount were 10, that gives 24 + 60 = 84.
     */
    int recordSize = 2 * 4 * 3 + 6 * GameMain.missionCount;
    
    public ScoreMenu(GameMain g)
    {
        game = g;
        difficulty = 1;
        mission = 0;
        
        loadScores();
    }
    
    public void paint(Graphics g)
    {
        // Nothing is drawn until handleKey has received a key.
        if (!visible) return;
        
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        g.drawImage(game.computerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(6, 6, 160 + 4, 160 + 4);
        g.drawImage(game.mission.background, 170, 6, Graphics.TOP | Graphics.RIGHT);
        
        // The selected row uses the highlight colour.
        if (cursor == 0)
            g.setColor(0xBB7777);
        else
            g.setColor(0x555577);
        
        if (campaignMode)
        {
            g.drawString("Campaing", 56, 22, Graphics.HCENTER | Graphics.TOP);
            g.drawString("High Scores", 56, 36, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawString("Mission", 56, 22, Graphics.HCENTER | Graphics.TOP);
            g.drawString("High Scores", 56, 36, Graphics.HCENTER | Graphics.TOP);
        }
        
        if (cursor == 1)
            g.setColor(0xBB7777);
        else
            g.setColor(0x555577);
        
        if (campaignMode)
        {
            g.drawString("Difficulty:", 56, 57, Graphics.HCENTER | Graphics.TOP);
            g.drawString(difficultyNames[difficulty], 56, 71, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            g.drawString("Mission: " + (mission + 1), 56, 57, Graphics.HCENTER | Graphics.TOP);
        }
        
        short[] scores;
        if (campaignMode)
            scores = difficultyScores[difficulty];
        else
            scores = missionScores[mission];
        
        g.setColor(0x555577);
        for (int i = 0; i < 3; i++)
            g.drawString("" + scores[i] + " points", 21, 96+15*i, Graphics.LEFT | Graphics.TOP);
        
        game.mission.drawSheetRows(g, 6, 1);
    }
    
    public void handleKey()
    {
        int keyCode = game.getKey();
        if (game.inputCleared || keyCode == 0) 
            return;
        
        // Input is consumed here, and any key makes the menu visible.
        game.clearInput();
        visible = true;
        
        switch(keyCode)
        {
            // These codes step forward and -3 steps back; on row 0 either toggles the table type,
            // on row 1 the value wraps, e.g. difficulty 3 forward becomes 0 and mission 0 back
            // becomes missionCount - 1.
            case -5:
            case -6:
            case -4:
                if (cursor == 0)
                    campaignMode = !campaignMode;
                else if (campaignMode)
                {
                    difficulty++;
                    if (difficulty >= 4) difficulty = 0;
                }
                else
                {
                    mission++;
                    if (mission >= GameMain.missionCount) mission = 0;
                }
                break;
                
            case -3:
                if (cursor == 0)
                    campaignMode = !campaignMode;
                else if (campaignMode)
                {
                    difficulty--;
                    if (difficulty < 0) difficulty = 3;
                }
                else
                {
                    mission--;
                    if (mission < 0) mission = GameMain.missionCount - 1;
                }
                break;
            case -2:
                // With two rows, & 1 wraps both ways: (0 - 1) & 1 is 1.
                cursor = (cursor + 1) & 1;
                break;
            case -1:
                cursor = (cursor - 1) & 1;
                break;
            case -7:
                // Leaves the menu by setting screen state 10.
                GameMain.screenState = 10;
                break;
        }
    }
    
    public void loadScores()
    {
        byte[] bytes = Utils.readRecord("HiScores");
        int i = 0;
        // A missing record, or one of another length such as after missionCount changes, is
        // replaced by zeros that resetScores also writes back.
        if (bytes == null || bytes.length != recordSize)
        {
           resetScores();
        }
        else
        {
            // Reads in the order saveScores writes: all difficulty scores, then all mission
            // scores, two bytes each.
            for (int c = 0; c < 4; c++)
                for (int s = 0; s < 3; s++, i+=2)
                    difficultyScores[c][s] = bytesToShort(bytes[i], bytes[i + 1]);
            for (int c = 0; c < GameMain.missionCount; c++)
                for (int s = 0; s < 3; s++, i += 2)
                    missionScores[c][s] = bytesToShort(bytes[i], bytes[i + 1]);
        }
    }

    public void saveScores()
    {
        byte[] bytes = new byte[recordSize];
        int i = 0;
        for (int c = 0; c < 4; c++)
            for (int s = 0; s < 3; s++, i+=2)
            {
                // Each short is written high byte first.
                bytes[i] = (byte)((difficultyScores[c][s] & 0xFF00) >> 8);
                bytes[i + 1] = (byte)(difficultyScores[c][s] & 0x00FF);
            }
        for (int c = 0; c < GameMain.missionCount; c++)
            for (int s = 0; s < 3; s++, i += 2)
            {
                bytes[i] = (byte)((missionScores[c][s] & 0xFF00) >> 8);
                bytes[i + 1] = (byte)(missionScores[c][s] & 0x00FF);
            }
        Utils.writeRecord("HiScores", bytes, recordSize);
    }
    
    // big-endian: b1 is the high byte, b2 the low byte
    public static short bytesToShort(byte b1, byte b2)
    {
        short low;
        // Java bytes are signed, so negative ones get 256 added to read as 0 to 255, e.g. 0x01 and
        // (byte)0xF4 (-12) give 256 + 244 = 500.
        if (b2 < 0)
            low = (short)(b2+256);
        else
            low = b2;
        if (b1 < 0)
            return (short)(low+((b1+256)<<8));
        else
            return (short)(low+(b1<<8));
    }

    public int submitScore(boolean campaign, int index, int newScore)
    {
        short[] scores;
        if (campaign)
            scores = difficultyScores[index];
        else
            scores = missionScores[index];
        
        // Walks up from the lowest of the three scores, moving each lower one down a place and
        // putting newScore above it; at i == 3 the bottom score is overwritten. It stops at the
        // first score not below newScore, so a tie stays behind the older score.
        int i = 3;
        for (; i > 0; i--)
            if (scores[i - 1] < newScore)
            {
                if (i != 3) scores[i] = scores[i-1];
                scores[i-1] = (short)newScore;
            }
            else
                break;
        
        // i is now the index newScore landed at, and stays 3 only if nothing was lower; e.g. [500,
        // 300, 100] with 400 ends at i = 1 as [500, 400, 300] and returns the 1-based place 2.
        if (i == 3)
            return -1;
        
        saveScores();
        return i+1;
    }
    
    public void resetScores()
    {                    
        for (int i = 0; i < 4; i++)
            for (int s = 0; s < 3; s++)
                difficultyScores[i][s] = 0;
        for (int i = 0; i < GameMain.missionCount; i++)
            for (int s = 0; s < 3; s++)
                missionScores[i][s] = 0;
        // Persists the zeroed tables.
        saveScores();
    }
}
