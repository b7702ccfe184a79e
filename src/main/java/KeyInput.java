import javax.microedition.lcdui.Canvas;

/**
 * Key input: the key held down and the meaning of key codes, from the
 * canvas's game actions, the digit keys and the phones' soft keys.
 */
public final class KeyInput {

    /** Canvas that maps key codes to game actions. */
    private static Canvas canvas;

    /** Key held down: set on press, cleared on release; 0 when none. */
    public static int heldKey;

    /**
     * Attaches the canvas that maps key codes to game actions.
     *
     * @param c the canvas
     */
    public static void setCanvas(Canvas c) {
        canvas = c;
    }

    /**
     * Records a key press.
     *
     * @param keyCode the key code
     */
    public static void onKeyPressed(int keyCode) {
        heldKey = keyCode;
    }

    /**
     * Records a key release.
     *
     * @param keyCode the key code
     */
    public static void onKeyReleased(int keyCode) {
        // Releasing any key clears heldKey. Press A, press B, then release A, and the catcher
        // stops even though B is still down.
        heldKey = 0;
    }

    /** @return the key code of the left soft key */
    public static int softLeftKey() {
        // A fixed code; isConfirm matches only this value.
        return -6;
    }

    /** @return the key code of the right soft key */
    public static int softRightKey() {
        // A fixed code; isCancel matches only this value.
        return -7;
    }

    /**
     * @param keyCode the key code
     * @return true for up or 2
     */
    public static boolean isUp(int keyCode) {
        // The digit is checked first. For any other code, setCanvas must already have run, or
        // canvas is null and this throws.
        return keyCode == Canvas.KEY_NUM2 || canvas.getGameAction(keyCode) == Canvas.UP;
    }

    /**
     * @param keyCode the key code
     * @return true for down or 8
     */
    public static boolean isDown(int keyCode) {
        return keyCode == Canvas.KEY_NUM8 || canvas.getGameAction(keyCode) == Canvas.DOWN;
    }

    /**
     * @param keyCode the key code
     * @return true for left or 4
     */
    public static boolean isLeft(int keyCode) {
        return keyCode == Canvas.KEY_NUM4 || canvas.getGameAction(keyCode) == Canvas.LEFT;
    }

    /**
     * @param keyCode the key code
     * @return true for right or 6
     */
    public static boolean isRight(int keyCode) {
        return keyCode == Canvas.KEY_NUM6 || canvas.getGameAction(keyCode) == Canvas.RIGHT;
    }

    /**
     * @param keyCode the key code
     * @return true for fire or 5
     */
    public static boolean isAction(int keyCode) {
        return keyCode == Canvas.KEY_NUM5 || canvas.getGameAction(keyCode) == Canvas.FIRE;
    }

    /**
     * @param keyCode the key code
     * @return true for the left soft key
     */
    public static boolean isConfirm(int keyCode) {
        return keyCode == softLeftKey();
    }

    /**
     * @param keyCode the key code
     * @return true for the right soft key
     */
    public static boolean isCancel(int keyCode) {
        return keyCode == softRightKey();
    }
}
