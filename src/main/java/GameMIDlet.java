/*
 * Ties the game canvas to the MIDlet lifecycle: the constructor publishes the instance and Display
 * statically, the first startApp starts the game, and pauseApp saves state that the next startApp
 * restores.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    public static GameMIDlet instance;
    public static Display display;

    public GameCanvas game;
    public boolean paused;
    public boolean firstStart;

    public GameMIDlet ()
    {
        instance = this;
        paused = false;
        firstStart = true;
        display = Display.getDisplay(this);
        game = new GameCanvas();
    }

    public void startApp()
    {
        if (firstStart) {
            game.startGame();
            firstStart = false;
        }

        if (paused) {
            game.restoreState();
            paused = false;
        }
    }

    public void pauseApp()
    {
        paused = true;
        game.saveState();
    }

    public void destroyApp(boolean unconditional) {}

    public static GameMIDlet getInstance()
    {
        return instance;
    }

    /**
     * Shows d through the Display obtained in the constructor.
     */
    public static void setDisplayable(Displayable d)
    {
        display.setCurrent(d);
    }
}
