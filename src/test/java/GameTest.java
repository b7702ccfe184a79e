/*
 * Plays the catching game end to end through Phone, pressing keys and reading or setting
 * GameMenu's fields by name while the game loop runs. The tests run in name order and share one
 * game: a leaves a score of 1 and two lives, b and c keep playing it, d ends it, and f relies on
 * the mode-0 table that d filled. Running one test alone or renaming one breaks this chain.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game: catch and miss, the catcher, pause and Resume, the end, the score after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void start() {
        Phone.startAtMenu();
    }

    /** Starts a game from the main menu's Start and the mode list. */
    private static void play(int mode) {
        Phone.choose(2);
        // Each Down moves the mode list one entry, so mode n takes n presses before Fire.
        for (int i = 0; i < mode; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.state());
    }

    /** Puts the falling item just above the catcher's line, on the catcher or beside it. */
    private static void land(boolean onCatcher) {
        int catcherX = Phone.num("GameMenu.catcherX");
        // A miss needs no overlap: the item goes to 0 when the catcher starts right of 20, else 50
        // pixels right of it, which is past it as long as the catcher is at most 50 wide.
        Phone.set("GameMenu.itemX", onCatcher ? catcherX + 1 : (catcherX > 20 ? 0 : catcherX + 50));
        // The catcher's top is screenHeight - 10 and an item is 8 high, so the item's bottom sits
        // one pixel above that line; the next fall step of at least 3 makes the frame judge it.
        Phone.set("GameMenu.itemY", Phone.num("screenHeight") - 10 - 8 - 1);
    }

    @Test
    public void a_caughtItemScoresMissedOneCostsALife() {
        play(0);
        assertEquals(60, GameMenu.frameTime);
        land(true);
        Phone.waitFor("GameMenu.score", 1);
        assertEquals(3, Phone.num("GameMenu.lives"));
        land(false);
        Phone.waitFor("GameMenu.lives", 2);
        assertEquals(1, Phone.num("GameMenu.score"));
    }

    @Test
    public void b_catcherMovesWhileTheKeyIsHeldAndStopsAtTheEdge() throws Exception {
        Phone.key("keyPressed", Phone.LEFT);
        // Holding Left moves the catcher 5 pixels a frame until Math.max clamps it at 0; the sleep
        // shows it stays there.
        Phone.waitFor("GameMenu.catcherX", 0);
        Thread.sleep(200);
        Phone.key("keyReleased", Phone.LEFT);
        assertEquals(0, Phone.num("GameMenu.catcherX"));
        Phone.press(Phone.RIGHT);
        // With nothing held, a single press moves exactly one step, from 0 to 5.
        assertEquals(5, Phone.num("GameMenu.catcherX"));
    }

    @Test
    public void c_pauseAndResumeKeepTheGame() {
        Phone.press(Phone.CANCEL);
        assertEquals(1, Phone.state());
        assertEquals(4, ((byte[]) Phone.get("menuItems"))[Phone.num("cursor")]);
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.state());
        assertEquals(1, Phone.num("GameMenu.score"));
        assertEquals(2, Phone.num("GameMenu.lives"));

        MainCanvas canvas = (MainCanvas) Phone.get("instance");
        canvas.hideNotify();
        canvas.showNotify();
        assertEquals("hidden by the phone: paused", 1, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.state());
    }

    @Test
    public void d_lastLifeEndsTheGameAndTheScoreGoesIntoTheModesTable() throws Exception {
        Phone.set("GameMenu.score", 7);
        Phone.set("GameMenu.lives", 1);
        land(false);
        Phone.waitFor("screenState", 70);
        assertEquals(0, Phone.num("GameMenu.scoreMode"));
        // The default scores are 10, 8, 6, 4 and 2, so a score of 7 lands third; scoreMode follows
        // the mode of the game that ended.
        assertEquals("ANNA 10, BERT 8, ANNO_ 7, CARLA 6, DAVE 4, EMMA 2", Phone.scores(0));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals("Start highlighted", 2, ((byte[]) Phone.get("menuItems"))[Phone.num("cursor")]);
        assertEquals("no Resume", 0, Phone.num("gameStarted"));
    }

    @Test
    public void e_fasterModesPlayToTheirEnd() throws Exception {
        for (int mode = 1; mode < 3; mode++) {
            play(mode);
            assertEquals(60 - 10 * mode, GameMenu.frameTime);
            Phone.set("GameMenu.lives", 1);
            // Any itemY works here: the item only has to be off the catcher, and the miss ends the
            // game at score 0, which still enters the table, last.
            Phone.set("GameMenu.itemX", Phone.num("GameMenu.catcherX") > 20 ? 0 : 100);
            Phone.waitFor("screenState", 70);
            assertEquals(mode, Phone.num("GameMenu.scoreMode"));
            assertEquals("ANNA 10, BERT 8, CARLA 6, DAVE 4, EMMA 2, ANNO_ 0", Phone.scores(mode));
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void f_pausedGameAndScoresSurviveARestart() throws Exception {
        play(1);
        land(true);
        Phone.waitFor("GameMenu.score", 1);
        Phone.press(Phone.CANCEL);
        Phone.restart();
        assertEquals(1, Phone.state());
        assertEquals(1, Phone.num("gameStarted"));
        Phone.choose(4);
        assertEquals(2, Phone.state());
        assertEquals(1, Phone.num("GameMenu.mode"));
        assertEquals(1, Phone.num("GameMenu.score"));
        // The restart rebuilt the game from the saved settings, so mode 1's frame time of 50 comes
        // back with it.
        assertEquals(50, Phone.num("GameMenu.frameTime"));
        assertEquals("ANNA 10, BERT 8, ANNO_ 7, CARLA 6, DAVE 4, EMMA 2", Phone.scores(0));
    }
}
