/*
 * Drives the game the way a player would, through Phone: each test starts a round, often lays out
 * its own board, presses keys and ticks by hand, then reads PlayField's private fields by
 * reflection. Phone.start launches the MIDlet once and ends its loop, so only the tests' own ticks
 * move the game. All game state is static and carries from test to test, which is why each test
 * begins a fresh round.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Starting, moving the cursor, shifting, progress, the next level and pausing. */
public class PlayTest
{
    /** A board with no run, which stays so after a shift of row 4 and then of column 4. */
    static final String still[] = { "0121232", "3132130", "0332013", "310.103", "0332022", "2332031" };

    @Test
    public void theGameOpensOnLevelOneAndDropsTheBoardInBeforeKeys()
    {
        Phone.start();
        assertEquals(0, GameConfig.level);
        // begin(0) sets the level to (0 + 3 - 1) % 3 = 2, and its FIRE tick turns that into (2 +
        // 1) % 3 = 0.
        Phone.begin(0);
        Phone.press(Canvas.UP);
        // With one block dropping in each tick, 7 ticks leave 42 - 7 = 35 of the 7 by 6 cells
        // empty.
        Phone.tick(7);
        assertEquals("one block a tick", 42 - 7, Phone.empty());
        // The UP press stays in keyState until the drop-in ends, so the cursor has not moved yet.
        assertEquals("keys wait", 4, Phone.number("cursorRow"));
        Phone.settle();
        assertEquals("only the obstacle's cell is empty", 1, Phone.empty());
        assertArrayEquals((byte[][])Phone.get(PlayField.class, "blockSnapshot"), Phone.blocks());
        for(int type = 0; type < GameConfig.blockTypeCount[0]; type++)
        {
            // '0' + type is a char code, so type 4 looks for the digit '4'.
            assertTrue("type " + type + " is rolled", (Phone.row(0) + Phone.row(1) + Phone.row(2) + Phone.row(3) + Phone.row(4) + Phone.row(5)).indexOf('0' + type) >= 0);
        }
        assertEquals("the key came after", 3, Phone.number("cursorRow"));
    }

    @Test
    public void theCursorMovesAndInputWaitsForItsMarker()
    {
        Phone.round(0);
        Sprite marker = (Sprite)Phone.get(PlayField.class, "rowMarker");
        Phone.press(Canvas.UP);
        Phone.tick(1);
        assertEquals(3, Phone.number("cursorRow"));
        assertTrue(GameCanvas.busy);
        Phone.tick(4);
        assertFalse("the marker's animation ended", GameCanvas.busy);
        // A cell is 15 pixels, and up is negative y.
        assertEquals("the marker is a row higher", -15, marker.y);
        Phone.press(Canvas.FIRE);
        Phone.tick(1);
        assertFalse(Phone.flag("rowMode"));
        Phone.press(Canvas.RIGHT);
        Phone.tick(5);
        assertEquals(4, Phone.number("cursorColumn"));
        assertEquals("the column marker stepped right", 15, PlayField.columnMarker.x);
    }

    @Test
    public void shiftsRotateTheCursorRowAndColumn()
    {
        Phone.round(0);
        Phone.board(still);
        Phone.press(Canvas.LEFT);
        Phone.settle();
        // A left shift moves each block one cell left and wraps the first to the end: "0332022"
        // becomes "3320220".
        assertEquals("3320220", Phone.row(4));
        Phone.press(Canvas.FIRE);
        Phone.tick(1);
        Phone.press(Canvas.RIGHT);
        Phone.settle();
        Phone.press(Canvas.UP);
        Phone.settle();
        // Column 4 reads "210120" after the row shift; shifting it up wraps its top block to the
        // bottom.
        assertEquals("101202", Phone.column(4));
    }

    @Test
    public void aLineWithAnObstacleStaysPutAndTheObstacleBumps()
    {
        Phone.round(0);
        Phone.board(still);
        Sprite obstacle = ((Sprite[])Phone.get(PlayField.class, "obstacles"))[0];
        Phone.press(Canvas.UP);
        Phone.settle();
        Phone.press(Canvas.LEFT);
        Phone.tickUntil(() -> obstacle.animation == 1);
        assertEquals("the obstacle bumps", 1, obstacle.animation);
        Phone.settle();
        // Level 0's obstacle sits at column 3, row 3, so this row stays as it is.
        assertEquals("310.103", Phone.row(3));
        assertEquals("and goes back to idle", 0, obstacle.animation);
        Phone.press(Canvas.FIRE);
        Phone.tick(1);
        Phone.press(Canvas.UP);
        Phone.settle();
        // The cursor is still on column 3, which also holds the obstacle, so the column does not
        // move either.
        assertEquals("122.22", Phone.column(3));
    }

    @Test
    public void shiftsAndIdlingCostProgressAndTheBarShowsIt() throws InterruptedException
    {
        Phone.round(0);
        Phone.board(still);
        int start = PlayField.progress;
        Phone.press(Canvas.LEFT);
        Phone.settle();
        assertEquals(start + GameConfig.moveCost[0], PlayField.progress);
        // With a zero delay and a few milliseconds of sleep, the next tick counts as idle and
        // applies scoreGain once.
        PlayField.idleDelay = 0;
        Thread.sleep(5);
        Phone.tick(1);
        assertEquals(start + GameConfig.moveCost[0] + GameConfig.scoreGain[0], PlayField.progress);
        // The bar is 99 pixels wide from x = 12; for example, 28 of 150 gives 12 + 2772 / 150 =
        // 30.
        int end = 12 + 99 * PlayField.progress / PlayField.maxProgress;
        assertEquals(0xffa8c2, Phone.pixel(end, 3));
        assertNotEquals(0xffa8c2, Phone.pixel(end + 1, 3));
    }

    @Test
    public void fireAfterARoundStartsTheNextLevelWithItsObstacles()
    {
        Phone.round(0);
        GameCanvas.finished = true;
        Phone.tick(1);
        int banner = Phone.pixel(GameCanvas.centerX, GameCanvas.centerY);
        Phone.press(Canvas.FIRE);
        // FIRE on a finished round moves to level 1 and blanks the screen before the new round
        // starts.
        Phone.tick(1);
        assertEquals(1, GameConfig.level);
        assertFalse(GameCanvas.finished);
        assertNotEquals("the last round's screen is gone", banner, Phone.pixel(GameCanvas.centerX, GameCanvas.centerY));
        Phone.settle();
        // Level 1's obstacles sit at column 1, row 2 and at column 5, row 4.
        assertEquals(2, Phone.empty());
        assertEquals('.', Phone.row(2).charAt(1));
        assertEquals('.', Phone.row(4).charAt(5));
    }

    @Test
    public void hidingTheCanvasPausesTheGameUntilAKey()
    {
        Phone.begin(0);
        Phone.tick(3);
        int empty = Phone.empty();
        Phone.canvas.hideNotify();
        Phone.tick(5);
        assertEquals("nothing drops in", empty, Phone.empty());
        assertEquals("the overlay shows", 0x202020, Phone.pixel(GameCanvas.centerX - 28, GameCanvas.centerY - 35));
        // While paused, keyPressed only unpauses and does not record the key.
        Phone.press(Canvas.UP);
        assertFalse(Phone.canvas.paused);
        assertTrue("the board is repainted", PlayField.redrawAll);
        Phone.tick(1);
        assertEquals(empty - 1, Phone.empty());
    }
}
