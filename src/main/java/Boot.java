/** Panel placement passed by {@link GraphicsUtil#placePanel(Boot, int, int)}. */
public final class Boot {

    /** Left edge of the panel. */
    public int x;

    /** Top edge of the panel. */
    public int y;

    /** Width of the panel. */
    public int width;

    /** Height of the panel. */
    public int height;

    /** Corner size of the panel. */
    public int corner;

    /**
     * Sets the panel placement.
     *
     * @param x      left edge
     * @param y      top edge
     * @param width  width
     * @param height height
     * @param corner corner size
     */
    public void setBounds(int x, int y, int width, int height, int corner) {
        // All five fields are overwritten together; no value is checked, so zero or negative sizes
        // are stored as given.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.corner = corner;
    }
}
