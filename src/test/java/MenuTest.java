/*
 * Walks the main menu's scores, options, about and help screens on one running program. The tests
 * run in name order because each starts where the last one left off: c switches to German, e
 * restarts and expects the sound setting from b, and f moves the cursor from where that restart
 * left it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GameMenu's menu screens: scores, options, about and help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static final String DEFAULTS = "ANNA 10, BERT 8, CARLA 6, DAVE 4, EMMA 2";

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    /**
     * Screen state 1 is the main menu, and the cursor must stand on the entry just left, looked up
     * through menuItems.
     */
    private static void assertBackOnMenuAt(int item) {
        assertEquals(1, Phone.state());
        assertEquals(item, ((byte[]) Phone.get("menuItems"))[Phone.num("cursor")]);
    }

    @Test
    public void a_scoresShowEachModesDefaultEntries() throws Exception {
        Phone.choose(70);
        assertEquals(70, Phone.state());
        for (int mode = 0; mode < 3; mode++) {
            assertEquals(mode, Phone.num("GameMenu.scoreMode"));
            assertEquals(DEFAULTS, Phone.scores(mode));
            Phone.press(Phone.RIGHT);
        }
        // The third RIGHT must wrap mode 2 back to 0 for this LEFT to give 2; had RIGHT stopped at
        // 2, LEFT would give 1.
        Phone.press(Phone.LEFT);
        assertEquals("left wraps to the last mode", 2, Phone.num("GameMenu.scoreMode"));
        Phone.press(Phone.FIRE);
        assertBackOnMenuAt(70);
    }

    @Test
    public void b_optionsSwitchTheSound() {
        Phone.choose(74);
        assertEquals(74, Phone.state());
        assertEquals("Sound on", Phone.call("menuLabel", 10));
        // FIRE on the sound entry toggles soundMuted and its label but keeps the options screen
        // open.
        Phone.press(Phone.FIRE);
        assertEquals(74, Phone.state());
        assertEquals(1, Phone.num("soundMuted"));
        assertEquals("Sound off", Phone.call("menuLabel", 10));
        Phone.press(Phone.CANCEL);
        assertBackOnMenuAt(74);
    }

    @Test
    public void c_optionsLanguageEntryChangesTheLanguage() {
        Phone.choose(74);
        Phone.press(Phone.DOWN);
        // The second options entry opens the language list, state 12, whose second entry is
        // German; the menu returns once the switch is done.
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.state());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("screenState", 1);
        assertEquals("Deutsch", Strings.getCurrent());
        assertEquals("Optionen", Phone.call("menuLabel", 74));
    }

    @Test
    public void d_optionsBackEntryAboutAndHelpGoBack() {
        Phone.choose(74);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertBackOnMenuAt(74);
        Phone.choose(85);
        assertEquals(85, Phone.state());
        Phone.press(Phone.FIRE);
        assertBackOnMenuAt(85);
        Phone.choose(3);
        assertEquals(3, Phone.state());
        Phone.press(Phone.FIRE);
        assertBackOnMenuAt(3);
    }

    @Test
    public void e_soundSettingSurvivesARestart() throws Exception {
        // The muted sound from b must come back from the record store, and the language chosen in
        // c skips the list.
        Phone.restart();
        assertEquals(1, Phone.state());
        assertEquals(1, Phone.num("soundMuted"));
    }

    @Test
    public void f_menuWithRoomForOneRowShowsTheSelectedLastEntry() {
        Phone.press(Phone.UP);
        assertBackOnMenuAt(5);
        Image bar = (Image) Phone.get("textBarSelected");
        Image img = Image.createImage(176, 176);
        // The area is exactly one bar high, so one row fits; the pixel just inside the centred bar
        // must match the selected bar's.
        Phone.call("drawMenu", img.getGraphics(), Phone.get("menuItems"), 0, 0, 176, bar.getHeight(), 1, 0, 0, 7);
        int[] drawn = new int[1];
        int[] selected = new int[1];
        img.getRGB(drawn, 0, 1, (176 - bar.getWidth()) / 2 + 1, 1, 1, 1);
        bar.getRGB(selected, 0, 1, 1, 1, 1, 1);
        assertEquals(selected[0], drawn[0]);
    }
}
