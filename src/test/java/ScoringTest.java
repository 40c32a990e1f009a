import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Matches, cascades, the round's end and best scores. */
public class ScoringTest
{
    /**
     * Shifting column 4 up lines up four 3s in row 4. When they clear, the 0s above columns 2, 3
     * and 4 fall into row 4, the one in column 3 past the obstacle, and make a run of three.
     */
    static final String match[] = { "0123012", "2301230", "0120012", "230.230", "0133032", "2301320" };

    /** From row mode on column 3: column mode, the cursor to column 4, and a shift up. */
    private static void shiftColumnFourUp()
    {
        Phone.press(Canvas.FIRE);
        Phone.tick(1);
        Phone.press(Canvas.RIGHT);
        Phone.settle();
        Phone.press(Canvas.UP);
        Phone.tickUntil(() -> PlayField.hasMatch);
    }

    @Test
    public void aRunScoresClearsAndTheBlocksAboveFallCascadeAndRefill()
    {
        Phone.round(0);
        PlayField.maxProgress = 10000;
        int progress = PlayField.progress;
        Phone.board(match);
        shiftColumnFourUp();
        assertEquals("a run of 4 scores 10 + 5", 15, GameCanvas.score);
        assertEquals(progress + GameConfig.moveCost[0] + 15, PlayField.progress);
        assertTrue("the points show", Arrays.asList((String[])Phone.get(GameUtil.class, "scoreText")).contains("15"));
        Phone.tick(7);
        assertEquals("0133332", Phone.row(4));
        Phone.tick(1);
        assertEquals("01....2", Phone.row(4));
        Phone.tickUntil(() -> PlayField.hasMatch);
        assertEquals("the 0 above the obstacle fell past it", ".31.01", Phone.column(3));
        assertEquals("0100032", Phone.row(4));
        assertEquals("the cascade scores double", 15 + 2 * 10, GameCanvas.score);
        Phone.settle();
        assertEquals("the top refilled", 1, Phone.empty());
    }

    @Test
    public void pointsGoAfterAWhileLeavingNoTrace()
    {
        Phone.round(0);
        Phone.tick(1);
        int x = PlayField.boardX + 3 * 15;
        int y = PlayField.boardY + 2 * 15;
        int cell[] = Phone.pixels(x, y, 15, 15);
        GameUtil.showScore(x + 7, y + 7, 15);
        Phone.tick(1);
        assertFalse("the points show", Arrays.equals(cell, Phone.pixels(x, y, 15, 15)));
        Phone.tick(12);
        assertArrayEquals(cell, Phone.pixels(x, y, 15, 15));
    }

    /** With the bar 10 short of full, the match fills it; ticks until the round has finished. */
    private static void finishWithAMatch()
    {
        PlayField.progress = PlayField.maxProgress - 10;
        Phone.board(match);
        shiftColumnFourUp();
        Phone.tickUntil(() -> GameCanvas.finished);
    }

    @Test
    public void aMatchThatFillsTheBarEndsTheRound()
    {
        Phone.round(0);
        finishWithAMatch();
        assertTrue(GameCanvas.finished);
        assertEquals("score * 43 / shifts + 1", 15 * 43 / 1 + 1, GameCanvas.score);
        assertEquals("the board cleared", 42, Phone.empty());
        assertEquals(1, GameUtil.endSprite.animation);
        Phone.tick(4);
        assertEquals("the banner shows", 0xf0c030, Phone.pixel(GameCanvas.centerX, GameCanvas.centerY));
    }

    @Test
    public void aNewBestIsSavedAndReadBackAndALowerScoreLeavesIt()
    {
        Phone.round(0);
        GameUtil.records[1][0] = 0;
        finishWithAMatch();
        GameUtil.records[1][0] = 0;
        GameUtil.loadRecords();
        assertEquals(15 * 43 + 1, GameUtil.records[1][0]);
        Phone.round(0);
        Phone.board(PlayTest.still);
        Phone.press(Canvas.LEFT);
        Phone.settle();
        finishWithAMatch();
        assertEquals(15 * 43 / 2 + 1, GameCanvas.score);
        assertEquals(15 * 43 + 1, GameUtil.records[1][0]);
    }

    /** A shift that scores, a blocked row shift, then a shift whose match fills the bar: two shifts. */
    @Test
    public void aBlockedRowShiftCountsAsNoShift()
    {
        Phone.round(0);
        PlayField.maxProgress = 10000;
        Phone.board(match);
        shiftColumnFourUp();
        Phone.settle();
        int score = GameCanvas.score;
        Phone.press(Canvas.FIRE);
        Phone.tick(1);
        Phone.press(Canvas.UP);
        Phone.settle();
        Phone.press(Canvas.LEFT);
        Phone.settle();
        PlayField.progress = PlayField.maxProgress - 10;
        Phone.board(match);
        Phone.press(Canvas.FIRE);
        Phone.tick(1);
        Phone.press(Canvas.UP);
        Phone.tickUntil(() -> GameCanvas.finished);
        assertEquals((score + 15) * 43 / 2 + 1, GameCanvas.score);
    }
}
