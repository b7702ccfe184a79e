import javax.microedition.lcdui.Display;

/** Helper created around the J2ME {@link Display}. */
public final class DisplayHelper {

    /** The display the helper was created for. */
    private Display display;

    /**
     * Creates the helper.
     *
     * @param display the MIDlet's display
     */
    public DisplayHelper(Display display) {
        // Stored as given; a null display is kept without any check.
        this.display = display;
    }
}
