/*
 * Checks KeyInput's predicates against the emulator's negative game-key codes and digit
 * characters, and that heldKey follows a key from press to release through the canvas's own key
 * handlers. Phone.start runs the program on the test's own classes, so the KeyInput statics read
 * here are the ones the canvas sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** KeyInput's mapping of the emulator's key codes. */
public class KeyInputTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void arrowsDigitsAndSoftKeys() {
        assertTrue(KeyInput.isUp(Phone.UP) && KeyInput.isUp('2'));
        assertTrue(KeyInput.isDown(Phone.DOWN) && KeyInput.isDown('8'));
        assertTrue(KeyInput.isLeft(Phone.LEFT) && KeyInput.isLeft('4'));
        assertTrue(KeyInput.isRight(Phone.RIGHT) && KeyInput.isRight('6'));
        assertTrue(KeyInput.isAction(Phone.FIRE) && KeyInput.isAction('5'));
        // Opposite keys, the other digit and a soft key must not match.
        assertFalse(KeyInput.isUp(Phone.DOWN) || KeyInput.isLeft('6') || KeyInput.isAction(Phone.CONFIRM));
        assertTrue(KeyInput.isConfirm(Phone.CONFIRM) && KeyInput.isCancel(Phone.CANCEL));
        assertFalse(KeyInput.isConfirm(Phone.CANCEL) || KeyInput.isCancel(Phone.CONFIRM));
    }

    @Test
    public void heldKeyLastsFromPressToRelease() {
        Phone.key("keyPressed", Phone.LEFT);
        assertEquals(Phone.LEFT, KeyInput.heldKey);
        Phone.key("keyReleased", Phone.LEFT);
        assertEquals(0, KeyInput.heldKey);
    }
}
