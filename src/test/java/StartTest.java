/*
 * Follows one running program through its first start, the language list, the mode list, the soft
 * buttons and a quit with restart. The tests run in name order because each relies on the screen
 * and settings the one before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the language list, the main menu's Start and Quit, and the soft buttons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void a_firstStartShowsSplashIntroAndLanguageListThenMenu() {
        // The first screen is the language list, state 12, with loading done, the splash and intro
        // fields cleared and no language chosen yet.
        assertEquals(12, Phone.state());
        assertEquals(100, Phone.num("loadProgress"));
        assertNull("splash left", Phone.get("splashTop"));
        assertNull("intro left", Phone.get("introImage"));
        assertNull(Strings.getCurrent());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 1);
        assertEquals("Deutsch", Strings.getCurrent());
        assertEquals("Beenden", Strings.getString("mqu"));
    }

    @Test
    public void b_startOpensModeListAndBackReturns() {
        Phone.choose(2);
        assertEquals(20, Phone.state());
        // Three DOWNs reach the entry that leads back to the menu.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals(2, Phone.num("cursor"));
    }

    @Test
    public void c_softButtonsConfirmAndCancel() {
        // SOFT2 acts as OK and SOFT1 as back, each going through the emulator's command handling.
        Phone.soft("SOFT2");
        assertEquals("OK confirms Start", 20, Phone.state());
        Phone.soft("SOFT2");
        assertEquals("OK starts the first mode", 2, Phone.state());
        Phone.soft("SOFT1");
        assertEquals("Back pauses the game", 1, Phone.state());
        assertEquals(1, Phone.num("gameStarted"));
    }

    @Test
    public void d_quitEndsAndNextStartGoesToMenuInChosenLanguage() throws Exception {
        Thread firstLoop = (Thread) Phone.get("gameThread");
        Phone.restart();
        assertFalse(firstLoop.isAlive());
        assertEquals(1, Phone.state());
        // After the restart Strings lives in a fresh class loader, so it is read reflectively
        // instead of through the test's own class.
        assertEquals("Deutsch", Phone.call("Strings.getCurrent"));
    }
}
