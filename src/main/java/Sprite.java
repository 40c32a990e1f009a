import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame-animated sprite. Sprite id i takes its frames from the PNG resource names[i], frames
 * side by side, and its data from the text resource of the same name: a line with the frame
 * width and height and where the frame's top-left lies from the sprite's point, then a line for
 * each animation, its frames as triples of tile, x move and y move. update adds a frame's move to
 * the sprite's position when it steps onto the frame; the x move is reversed while direction is 3
 * (right).
 */
public final class Sprite
{
    private static final String names[] =
    {
        "block", "row", "column", "counter", "obstacle", "overlay", "banner"
    };
    private static final Image images[] = new Image[names.length];
    private static final int data[][][] = new int[names.length][][];
    /** The Graphics the canvas is painting on. */
    public static Graphics graphics;
    public int type;
    public int resourceId;
    public int x;
    public int y;
    public int transform;
    public int direction;
    public int animation;
    private int frame;
    private boolean ended;
    private final Image image;
    private final int lines[][];

    public Sprite(int id)
    {
        type = id;
        resourceId = id;
        try
        {
            if(images[id] == null)
            {
                images[id] = Image.createImage("/" + names[id] + ".png");
            }
            if(data[id] == null)
            {
                data[id] = read(Sprite.class.getResourceAsStream("/" + names[id] + ".txt"));
            }
        } catch(IOException e)
        {
            throw new RuntimeException(e.toString());
        }
        image = images[id];
        lines = data[id];
    }

    private static int[][] read(InputStream in) throws IOException
    {
        StringBuffer text = new StringBuffer();
        for(int c; (c = in.read()) != -1;)
        {
            text.append((char)c);
        }
        in.close();
        String s = text.append('\n').toString();
        Vector lines = new Vector();
        for(int start = 0, end; (end = s.indexOf('\n', start)) >= 0; start = end + 1)
        {
            String line = s.substring(start, end).trim();
            if(line.length() == 0 || line.charAt(0) == '#')
            {
                continue;
            }
            int numbers[] = new int[line.length()];
            int count = 0;
            for(int i = 0, j; i < line.length(); i = j + 1)
            {
                if((j = line.indexOf(' ', i)) < 0)
                {
                    j = line.length();
                }
                if(j > i)
                {
                    numbers[count++] = Integer.parseInt(line.substring(i, j));
                }
            }
            int values[] = new int[count];
            System.arraycopy(numbers, 0, values, 0, count);
            lines.addElement(values);
        }
        int result[][] = new int[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    public static void release(int resourceId)
    {
        images[resourceId] = null;
    }

    public static void compact()
    {
        System.gc();
    }

    /** Shows one frame of an animation, still. */
    public final void setFrame(int animation, int frame)
    {
        this.animation = animation;
        this.frame = frame;
    }

    public final void setAnimation(int animation)
    {
        setFrame(animation, 0);
        ended = false;
    }

    /**
     * Steps one frame. A one-frame animation is a still; a longer one stays on its last frame
     * and then reports its end once.
     */
    public final void update()
    {
        int frames[] = lines[animation + 1];
        if(frames.length <= 3 || ended)
        {
            return;
        }
        if(frame == frames.length / 3 - 1)
        {
            ended = true;
            PlayField.onAnimationEnd(this);
            return;
        }
        frame++;
        x += direction == 3 ? -frames[frame * 3 + 1] : frames[frame * 3 + 1];
        y += frames[frame * 3 + 2];
    }

    /** Turns the art, drawn facing left, to face direction. */
    public final void applyDirection()
    {
        transform = direction == 3 ? 2 : 0;
    }

    public final void paint(int dx, int dy)
    {
        int size[] = lines[0];
        graphics.drawRegion(image, lines[animation + 1][frame * 3] * size[0], 0, size[0], size[1], transform,
                x + dx + size[2], y + dy + size[3], Graphics.TOP | Graphics.LEFT);
    }
}
