import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
    /** records[1][level] is the level's best score. */
    public static int records[][] = new int[2][GameConfig.levelCount];
    /** The round's end banner, painted by the canvas once the round has finished. */
    public static Sprite endSprite;
    private static final Random random = new Random();
    private static final int scoreTicks = 12;
    /** The font of the points and the end screen. */
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static int scoreX[] = new int[8];
    private static int scoreY[] = new int[8];
    private static String scoreText[] = new String[8];
    private static int scoreAge[] = new int[8];

    /** A random int from min to max, both included. */
    public static int random(int min, int max)
    {
        return min + random.nextInt(max - min + 1);
    }

    /** Repaints the whole board on the next tick. */
    public static void refresh()
    {
        PlayField.redrawAll = true;
    }

    /** Shows points as a number at (x, y) for a short while; a full list drops its oldest. */
    public static void showScore(int x, int y, int points)
    {
        int slot = 0;
        for(int i = 1; i < scoreText.length; i++)
        {
            if(scoreText[slot] != null && (scoreText[i] == null || scoreAge[i] > scoreAge[slot]))
            {
                slot = i;
            }
        }
        if(scoreText[slot] != null)
        {
            clearScore(slot);
        }
        scoreX[slot] = x;
        scoreY[slot] = y;
        scoreText[slot] = String.valueOf(points);
        scoreAge[slot] = 0;
    }

    /** Paints the scores showing, after PlayField, and ages them a tick. */
    public static void paintScores(Graphics g)
    {
        g.setFont(font);
        for(int i = scoreText.length - 1; i >= 0; i--)
        {
            if(scoreText[i] == null)
            {
                continue;
            }
            g.setColor(0xffffff);
            g.drawString(scoreText[i], scoreX[i], scoreY[i] - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            if(++scoreAge[i] >= scoreTicks)
            {
                clearScore(i);
            }
        }
    }

    /** Drops score i and marks the board cells under it dirty. */
    private static void clearScore(int i)
    {
        int half = (font.stringWidth(scoreText[i]) >> 1) + 1;
        int top = scoreY[i] - (font.getHeight() >> 1);
        for(int column = 0; column < 7; column++)
        {
            int left = PlayField.boardX + column * 15;
            for(int row = 0; row < 6; row++)
            {
                int cellTop = PlayField.boardY + row * 15;
                if(left < scoreX[i] + half && left + 15 > scoreX[i] - half && cellTop < top + font.getHeight() && cellTop + 15 > top)
                {
                    PlayField.dirtyCells[column][row] = true;
                }
            }
        }
        scoreText[i] = null;
    }

    public static void saveRecords()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < records.length; i++)
            {
                for(int j = 0; j < records[i].length; j++)
                {
                    out.writeInt(records[i][j]);
                }
            }
            byte record[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("records", true);
            if(store.getNumRecords() == 0)
            {
                store.addRecord(record, 0, record.length);
            } else
            {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch(Exception e)
        {
            // Without a record store the best scores last until the game ends.
        }
    }

    /** Reads back the records that saveRecords wrote, if any. */
    public static void loadRecords()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("records", true);
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int i = 0; i < records.length; i++)
                {
                    for(int j = 0; j < records[i].length; j++)
                    {
                        records[i][j] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch(Exception e)
        {
            // No records yet: every best is 0.
        }
    }
}
