import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start.
 *
 * <p>Creates the {@link MainCanvas}, which runs the game loop and ends the
 * MIDlet through {@link #destroyApp(boolean)} when the player quits.</p>
 */
public final class Init extends MIDlet {

    /** The canvas, created on the first {@link #startApp()}. */
    private MainCanvas canvas;

    /**
     * Creates the canvas once; {@code startApp} runs again after
     * {@link #pauseApp()}.
     */
    public void startApp() {
        // startApp runs again after pauseApp. Creating the canvas only once keeps the game and its
        // state.
        if (canvas == null) {
            canvas = new MainCanvas(this, Display.getDisplay(this));
        }
    }

    /** Nothing to release: the canvas pauses the game when it is hidden. */
    public void pauseApp() {
    }

    /**
     * Ends the MIDlet; called by {@link MainCanvas#run()} on quit.
     *
     * @param unconditional ignored
     */
    public void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet has ended. Nothing is saved here.
        notifyDestroyed();
    }
}
