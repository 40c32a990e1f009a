import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the GameCanvas full screen and sets its loop going. */
public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if(canvas == null)
        {
            canvas = new GameCanvas();
            canvas.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        canvas.paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stop();
    }
}
