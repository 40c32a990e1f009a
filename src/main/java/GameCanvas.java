import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen and its loop. Each tick runs the PlayField and paints it into an image kept
 * from tick to tick, since PlayField repaints only the cells marked dirty.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static final int blockSpriteId = 0;
    public static final int rowMarkerSpriteId = 1;
    public static final int columnMarkerSpriteId = 2;
    public static final int counterSpriteId = 3;
    public static final int obstacleSpriteId = 4;
    public static final int overlaySpriteId = 5;
    public static final int bannerSpriteId = 6;
    /**
     * Each level's obstacles, a column and a row each, split into obstacleX and obstacleY. They sit
     * in columns 1 to 5 and rows 1 to 5, since PlayField marks an animating obstacle's neighbours
     * unchecked.
     */
    public static final byte obstacleData[][][] =
    {
        { { 3, 3 } },
        { { 1, 2 }, { 5, 4 } },
        { { 2, 1 }, { 4, 3 }, { 3, 5 } }
    };
    public static final byte obstacleX[][] = new byte[obstacleData.length][];
    public static final byte obstacleY[][] = new byte[obstacleData.length][];
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Sprite overlaySprite;
    /** The keys pressed and not yet handled: RIGHT 2, LEFT 4, FIRE 8, UP 0x10, DOWN 0x20. */
    public static int keyState;
    public static boolean busy;
    public static boolean finished;
    /** The round's points. */
    public static int score;
    /** The level-by-level round, the one play this game offers. */
    public static int gameMode = 1;
    /** Covers the screen left of the board. */
    public static Image background;
    public boolean paused;
    private static final int tickMillis = 70;
    private final PlayField playField = new PlayField(this);
    private final Image screen;
    private volatile boolean running;
    private Thread thread;

    static
    {
        for(int level = 0; level < obstacleData.length; level++)
        {
            obstacleX[level] = new byte[obstacleData[level].length];
            obstacleY[level] = new byte[obstacleData[level].length];
            for(int i = 0; i < obstacleData[level].length; i++)
            {
                obstacleX[level][i] = obstacleData[level][i][0];
                obstacleY[level][i] = obstacleData[level][i][1];
            }
        }
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screen = Image.createImage(screenWidth, screenHeight);
        background = Image.createImage(GameConfig.width - 105, screenHeight);
        Graphics g = background.getGraphics();
        g.setColor(0x3c1e14);
        g.fillRect(0, 0, background.getWidth(), screenHeight);
        GameUtil.loadRecords();
        startRound();
    }

    public static Sprite createSprite(int id)
    {
        return new Sprite(id);
    }

    /** Puts the level's values into PlayField's settings and starts its round on a clean screen. */
    private void startRound()
    {
        int level = GameConfig.level;
        PlayField.blockTypeCount = GameConfig.blockTypeCount[level];
        PlayField.minRunLength = GameConfig.minRunLength[level];
        PlayField.matchBaseScore = GameConfig.matchBaseScore[level];
        PlayField.matchBonus = GameConfig.matchBonus[level];
        PlayField.maxProgress = GameConfig.maxProgress[level];
        PlayField.startProgress = GameConfig.startProgress[level];
        PlayField.idleDelay = GameConfig.idleDelay[level];
        PlayField.scoreGain = GameConfig.scoreGain[level];
        PlayField.moveCost = GameConfig.moveCost[level];
        score = 0;
        finished = false;
        keyState = 0;
        GameUtil.endSprite = createSprite(bannerSpriteId);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        PlayField.reset();
        GameUtil.refresh();
    }

    final void start()
    {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /** Ends the loop and waits for its last tick. */
    final void stop()
    {
        running = false;
        try
        {
            thread.join();
        } catch(InterruptedException e)
        {
            // The loop ends on its own after this tick.
        }
    }

    public void run()
    {
        while(running)
        {
            long start = System.currentTimeMillis();
            tick();
            long rest = tickMillis - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch(InterruptedException e)
            {
                // The next tick comes early.
            }
        }
    }

    /** Runs the play field once and shows the frame it paints. */
    final synchronized void tick()
    {
        if(finished && (keyState & 8) != 0)
        {
            PlayField.releaseSprites();
            GameConfig.level = (GameConfig.level + 1) % GameConfig.levelCount;
            startRound();
        }
        playField.update();
        Graphics g = screen.getGraphics();
        Sprite.graphics = g;
        PlayField.paint(g);
        GameUtil.paintScores(g);
        if(finished)
        {
            GameUtil.endSprite.update();
            GameUtil.endSprite.paint(centerX, centerY);
            Font font = GameUtil.font;
            g.setFont(font);
            g.setColor(0xffffff);
            int y = centerY + 26;
            g.drawString("Score " + score, centerX, y, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Best " + GameUtil.records[1][GameConfig.level], centerX, y + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            g.drawString("FIRE: next level", centerX, y + 2 * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
        if(paused)
        {
            overlaySprite.paint(centerX, centerY);
        }
        repaint();
    }

    protected void paint(Graphics g)
    {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode)
    {
        if(paused)
        {
            paused = false;
            GameUtil.refresh();
            return;
        }
        switch(getGameAction(keyCode))
        {
        case RIGHT:
            keyState |= 2;
            break;

        case LEFT:
            keyState |= 4;
            break;

        case FIRE:
            keyState |= 8;
            break;

        case UP:
            keyState |= 0x10;
            break;

        case DOWN:
            keyState |= 0x20;
            break;
        }
    }

    protected void hideNotify()
    {
        paused = true;
    }
}
