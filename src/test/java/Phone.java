import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet in MicroEmulator as the phone would, then drives its ticks and keys. */
final class Phone
{
    static GameCanvas canvas;

    /** Starts the MIDlet once and ends its loop, so that the tests tick it themselves. */
    static synchronized void start()
    {
        if(canvas != null)
        {
            return;
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        GameMIDlet midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
        for(int i = 0; i < 100 && canvas == null; i++)
        {
            try
            {
                Thread.sleep(50);
            } catch(InterruptedException e)
            {
                throw new AssertionError(e);
            }
            canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
        }
        midlet.destroyApp(true);
    }

    /**
     * Starts a round of the level, from 0, the way FIRE does after a round, with block rolls
     * seeded and no idle drain.
     */
    static void begin(int level)
    {
        start();
        ((Random)get(GameUtil.class, "random")).setSeed(level);
        GameConfig.level = (level + GameConfig.levelCount - 1) % GameConfig.levelCount;
        GameCanvas.finished = true;
        GameCanvas.keyState = 8;
        canvas.tick();
        PlayField.idleDelay = 600000;
    }

    /** Starts a round and waits out the drop-in. */
    static void round(int level)
    {
        begin(level);
        settle();
    }

    static void tick(int count)
    {
        while(count-- > 0)
        {
            canvas.tick();
        }
    }

    static void press(int gameAction)
    {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Ticks until the condition holds, at most 300 times. */
    static void tickUntil(java.util.function.BooleanSupplier condition)
    {
        for(int i = 0; i < 300 && !condition.getAsBoolean(); i++)
        {
            canvas.tick();
        }
    }

    /** Ticks once, then until input is free and the board is still. */
    static void settle()
    {
        canvas.tick();
        tickUntil(() -> !(GameCanvas.busy || flag("shifting") || flag("settling") || PlayField.hasMatch));
    }

    /** The field of the object, or the static field of the class. */
    static Object get(Object owner, String name)
    {
        try
        {
            Class type = owner instanceof Class ? (Class)owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static boolean flag(String name)
    {
        return ((Boolean)get(PlayField.class, name)).booleanValue();
    }

    static int number(String name)
    {
        return ((Number)get(PlayField.class, name)).intValue();
    }

    static byte[][] blocks()
    {
        return (byte[][])get(PlayField.class, "blocks");
    }

    /** Lays out the board from rows of digits, top row first; '.' is empty. */
    static void board(String... rows)
    {
        for(int row = 0; row < 6; row++)
        {
            for(int column = 0; column < 7; column++)
            {
                char c = rows[row].charAt(column);
                blocks()[column][row] = (byte)(c == '.' ? -1 : c - '0');
            }
        }
        GameUtil.refresh();
    }

    /** A row of the board as digits, '.' for empty. */
    static String row(int row)
    {
        StringBuilder text = new StringBuilder();
        for(int column = 0; column < 7; column++)
        {
            text.append(blocks()[column][row] < 0 ? '.' : (char)('0' + blocks()[column][row]));
        }
        return text.toString();
    }

    static String column(int column)
    {
        StringBuilder text = new StringBuilder();
        for(int row = 0; row < 6; row++)
        {
            text.append(blocks()[column][row] < 0 ? '.' : (char)('0' + blocks()[column][row]));
        }
        return text.toString();
    }

    /** How many cells of the board are empty. */
    static int empty()
    {
        int count = 0;
        for(int row = 0; row < 6; row++)
        {
            count += 7 - row(row).replace(".", "").length();
        }
        return count;
    }

    /** The screen's pixels in the rectangle, as 0xRRGGBB. */
    static int[] pixels(int x, int y, int width, int height)
    {
        int rgb[] = new int[width * height];
        ((javax.microedition.lcdui.Image)get(canvas, "screen")).getRGB(rgb, 0, width, x, y, width, height);
        for(int i = 0; i < rgb.length; i++)
        {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static int pixel(int x, int y)
    {
        return pixels(x, y, 1, 1)[0];
    }
}
