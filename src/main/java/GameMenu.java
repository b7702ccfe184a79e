import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's own menu screens, and the game itself.
 *
 * <h3>Menu screens</h3>
 * <p>{@link MainCanvas} hands every state it does not know to this class:
 * scores (70), options (74) and about (85).  The help screen (state 3) is
 * drawn here too.</p>
 *
 * <h3>The game</h3>
 * <p>State 2: a catcher at the bottom of the screen moves left and right
 * while the key is held; items fall from the top at a random place, one at
 * a time.  A caught item scores, a missed one costs one of three lives.
 * The mode (0 to 2) sets the speed.</p>
 *
 * @see MainCanvas
 */
public final class GameMenu {

    // ---- timing -------------------------------------------------------------

    /** Frame time of play in milliseconds; set from the mode. */
    public static int frameTime = 60;

    /** Frame time of play for each mode. */
    private static final int[] frameTimes = new int[]{60, 50, 40};

    /** Pixels an item falls each frame, for each mode. */
    private static final int[] fallSteps = new int[]{3, 4, 6};

    // ---- geometry -----------------------------------------------------------

    /** Screen width in pixels. */
    private static int screenWidth;

    /** Screen height in pixels. */
    private static int screenHeight;

    /** Side of a falling item in pixels. */
    private static final int itemSize = 8;

    /** Width of the catcher: a fifth of the screen. */
    private static int catcherWidth;

    /** Top edge of the catcher; an item that reaches it is caught or missed. */
    private static int catcherY;

    /** Pixels the catcher moves each frame while a key is held. */
    private static final int catcherStep = 5;

    // ---- menu state ---------------------------------------------------------

    /** Entries of the options screen, framed by {@code -1} separators. */
    private static final byte[] optionItems = new byte[]{-1, 10, 12, 127, -1};

    /** Mode whose hi-score table the scores screen shows. */
    private static int scoreMode;

    // ---- game state ---------------------------------------------------------

    /** 1 while a game is in progress. */
    private static byte playing;

    /** Mode of the game: 0 to 2. */
    private static int mode;

    /** Number of items caught. */
    private static int score;

    /** Lives left. */
    private static int lives;

    /** Left edge of the catcher. */
    private static int catcherX;

    /** Left edge of the falling item. */
    private static int itemX;

    /** Top edge of the falling item. */
    private static int itemY;

    /** Localised label of the score. */
    private static String scoreText;

    /** Localised label of the lives. */
    private static String livesText;

    /** Places the falling items. */
    private static Random random = new Random();

    // =========================================================================
    // Layout
    // =========================================================================

    /**
     * Keeps the screen size for the layout.
     *
     * @param w screen width
     * @param h screen height
     */
    public static void setScreenSize(int w, int h) {
        // Call before startGame. dropItem needs screenWidth above itemSize (8), because
        // Random.nextInt throws on a bound of zero or less.
        screenWidth = w;
        screenHeight = h;
        // Example: a 240 by 320 screen gives a catcher 48 wide whose top is at y 310. It is drawn
        // 6 high, so it ends 4 pixels above the bottom.
        catcherWidth = w / 5;
        catcherY = h - 10;
    }

    // =========================================================================
    // Resources and defaults
    // =========================================================================

    /**
     * Fills the empty {@link MainCanvas#selectedTable} with default entries
     * in descending score and saves it.
     */
    public static void fillDefaultScores() {
        // Scores 10, 8, 6, 4, 2 keep the table in descending order.
        String[] names = new String[]{"ANNA", "BERT", "CARLA", "DAVE", "EMMA"};
        for (int i = 0; i < names.length; i++) {
            MainCanvas.selectedTable.insertPage(names[i], 10 - 2 * i);
        }
        MainCanvas.selectedTable.save();
    }

    /**
     * Loads the music started when the splash screen is left into
     * {@link MainCanvas#musicId}.
     */
    public static void loadMusic() {
        // loadSound returns -1 when the file cannot be loaded, and play ignores an id below 0, so
        // the game runs without music.
        MainCanvas.musicId = MainCanvas.soundPlayer.loadSound("/mu.mid");
    }

    // =========================================================================
    // Menu screens
    // =========================================================================

    /**
     * Returns the label of one of this class's menu items.
     *
     * @param index the menu item
     * @param state the current screen state
     * @return the localised label
     */
    public static String getMenuLabel(int index, int state) {
        // 70, 74 and 85 are the screen states; 10 and 12 are option entries. Any other index, such
        // as 127 (the back entry), falls through to "mba".
        if (index == 70) {
            return Strings.getString("msc");
        }
        if (index == 74) {
            return Strings.getString("mop");
        }
        if (index == 85) {
            return Strings.getString("mab");
        }
        if (index == 10) {
            // The label shows the current setting: soundMuted == 1 reads "off".
            return Strings.getString("mso") + " " + Strings.getString(MainCanvas.soundMuted == 1 ? "off" : "on");
        }
        if (index == 12) {
            return Strings.getString("mla");
        }
        return Strings.getString("mba");
    }

    /**
     * Prepares a screen of this class.  Coming from the game (state 2),
     * the scores show the game's mode and the main menu comes back with
     * the cursor the game left.
     *
     * @param from the current state
     * @param to   the requested state
     * @return the state to enter
     */
    public static int handleMenuAction(int from, int to) {
        // Entry 0 of optionItems is a -1 separator, so the cursor starts on the first real entry.
        if (to == 74) {
            MainCanvas.cursor = 1;
        }
        // This must run while mode still holds the finished game's mode, so the scores screen
        // opens on that table.
        if (from == 2) {
            scoreMode = mode;
            MainCanvas.lastCursor = MainCanvas.cursor;
        }
        return to;
    }

    /**
     * Takes a key on a screen of this class.
     *
     * @param key   key code
     * @param state the current state
     * @return -1, or the state to go to
     */
    public static int routeInput(int key, int state) {
        if (state == 74) {
            // The options screen closes on cancel, or on fire or confirm over entry 127. Every
            // other key only moves the cursor.
            if (KeyInput.isCancel(key)
                    || (optionItems[MainCanvas.cursor] == 127 && (KeyInput.isAction(key) || KeyInput.isConfirm(key)))) {
                return 1;
            }
            MainCanvas.moveCursor(key, optionItems, (byte) 0);
            return -1;
        }
        if (state == 70 && (KeyInput.isLeft(key) || KeyInput.isRight(key))) {
            // The result always stays in 0 to 2. Adding 2 and taking mod 3 steps back one: left
            // from 0 gives 2, and right from 2 gives 0.
            scoreMode = (scoreMode + (KeyInput.isLeft(key) ? 2 : 1)) % 3;
            return -1;
        }
        // Any other key on the scores or about screen returns state 1.
        return 1;
    }

    /**
     * Draws a screen of this class.
     *
     * @param g     the graphics context
     * @param state the current state
     * @return true when MainCanvas should draw the mascot on top
     */
    public static boolean paintMenuScreen(Graphics g, int state) {
        if (state == 74) {
            GraphicsUtil.setColor(g, 3170970);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            MainCanvas.drawItem(g, 0, screenHeight / 30, 0, MainCanvas.titleImage.getHeight(), MainCanvas.titleImage, 0, 0, 0, 0, null, 0, 0);
            // The top, 42 + screenHeight / 30, matches the band drawn by paintMiddleBar.
            MainCanvas.drawMenu(g, optionItems, 0, 42 + screenHeight / 30, screenWidth, 0, 1, 11382110, 15724463, 3);
            return false;
        }
        if (state == 70) {
            drawPage(g, Strings.getString("mmo" + scoreMode), "");
            PageCache table = MainCanvas.hiScoreTables[scoreMode];
            GraphicsUtil.setFont(g, MainCanvas.labelFont);
            int lineHeight = GraphicsUtil.getFontHeight(MainCanvas.labelFont);
            for (int i = 0; i < table.getCount(); i++) {
                // Rows start at 2, which leaves the title clear. With a 12-pixel font the first
                // entry is at y 32.
                int y = 8 + lineHeight * (i + 2);
                String points = String.valueOf(table.getPriority(i));
                GraphicsUtil.drawString(g, (i + 1) + ". " + table.getPage(i), 4, y, 0);
                // The points are right-aligned 4 pixels from the right edge.
                GraphicsUtil.drawString(g, points, screenWidth - 4 - GraphicsUtil.stringWidth(MainCanvas.labelFont, points), y, 0);
            }
        } else {
            drawPage(g, Strings.getString("mab"), Strings.getString("abt"));
        }
        return true;
    }

    /**
     * Draws the band behind the menu column.
     *
     * @param g    the graphics context
     * @param full whether the whole screen is redrawn
     */
    public static void paintMiddleBar(Graphics g, boolean full) {
        int top = 42 + screenHeight / 30;
        int width = MainCanvas.textBar.getWidth() + 8;
        GraphicsUtil.setColor(g, 2052191);
        // The band runs from top down to the bottom image, less a margin of screenHeight / 30.
        GraphicsUtil.fillRect(g, (screenWidth - width) / 2, top, width, screenHeight - MainCanvas.bottomImage.getHeight() - screenHeight / 30 - top);
    }

    /**
     * Draws the help screen (state 3).
     *
     * @param g    the graphics context
     * @param full whether the whole screen is redrawn
     */
    public static void paintHelp(Graphics g, boolean full) {
        drawPage(g, Strings.getString("mhe"), Strings.getString("hlp"));
    }

    /**
     * Takes a key on the help screen: back to the main menu.
     *
     * @param key key code
     */
    public static void handleHelpKey(int key) {
        MainCanvas.goToMainMenu();
    }

    /**
     * Draws a text page: a title, then the text wrapped to the screen width.
     *
     * @param g     the graphics context
     * @param title the title
     * @param text  the text, words separated by spaces
     */
    private static void drawPage(Graphics g, String title, String text) {
        GraphicsUtil.setColor(g, 2052191);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 0xFFFFFF);
        Font font = GraphicsUtil.getFont(g);
        int lineHeight = GraphicsUtil.getFontHeight(font);
        GraphicsUtil.drawString(g, title, 0, 4, 1);

        int y = 8 + lineHeight;
        String line = "";
        int start = 0;
        // An empty text skips the loop, and only the empty line is drawn. Two spaces in a row
        // produce an empty word.
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // The check is skipped for an empty line, so a word wider than the screen still goes
            // alone on its own line and is never split.
            if (line.length() > 0 && GraphicsUtil.stringWidth(font, longer) > screenWidth - 8) {
                GraphicsUtil.drawString(g, line, 4, y, 0);
                y += lineHeight;
                longer = word;
            }
            line = longer;
            // end + 1 steps over the space. After the last word it goes past length and ends the
            // loop.
            start = end + 1;
        }
        // The last line is still pending after the loop and must be drawn here.
        GraphicsUtil.drawString(g, line, 4, y, 0);
    }

    // =========================================================================
    // The game
    // =========================================================================

    /**
     * Starts a new game.
     *
     * @param newMode the mode chosen on the mode list, 0 to 2
     */
    public static void startGame(int newMode) {
        // mode must be set before startPlay, which uses it as an index.
        mode = newMode;
        score = 0;
        lives = 3;
        startPlay();
        updateTexts();
    }

    /** Sets the speed of the mode, centres the catcher and drops an item. */
    private static void startPlay() {
        playing = 1;
        // mode indexes frameTimes and fallSteps, so it must be 0 to 2, including when it is read
        // by loadState.
        frameTime = frameTimes[mode];
        catcherX = (screenWidth - catcherWidth) / 2;
        dropItem();
    }

    /** Starts a new item at the top, at a random place. */
    private static void dropItem() {
        // nextInt gives 0 to bound - 1, so the item always lies fully on screen. Example: width
        // 240 gives itemX from 0 to 231.
        itemX = random.nextInt(screenWidth - itemSize);
        itemY = 0;
    }

    /** Re-reads the game's texts; the language may have changed. */
    public static void updateTexts() {
        scoreText = Strings.getString("gsc");
        livesText = Strings.getString("gli");
    }

    /**
     * Runs one frame: moves the catcher while a key is held and lets the
     * item fall; when it reaches the catcher's line it is caught or missed.
     */
    public static void update() {
        if (playing == 0) {
            return;
        }
        // The held key moves the catcher on every frame. handleKey adds one step on the press
        // itself.
        moveCatcher(KeyInput.heldKey);
        itemY += fallSteps[mode];
        // The item keeps falling until its bottom edge reaches catcherY. It may pass that line by
        // up to one fall step.
        if (itemY + itemSize < catcherY) {
            return;
        }
        // An overlap of at least one pixel counts as a catch. Edges that only touch count as a
        // miss.
        if (itemX + itemSize > catcherX && itemX < catcherX + catcherWidth) {
            score++;
        } else {
            lives--;
        }
        // After a catch lives is still above 0, so a catch never ends the game.
        if (lives > 0) {
            dropItem();
            return;
        }

        // Game over: the score goes into the table of the game's mode
        playing = 0;
        PageCache table = MainCanvas.hiScoreTables[mode];
        if (table.findPosition(score) > 0) {
            table.insertPage(MainCanvas.playerPrefix, score);
            table.save();
        }
        // 70 is the scores screen, which follows the end of a game.
        MainCanvas.handleChoice(false, score, (byte) 0, 70, 2);
    }

    /**
     * Takes a key in the game; cancel is MainCanvas's.
     *
     * @param key key code
     */
    public static void handleKey(int key) {
        moveCatcher(key);
    }

    /**
     * Moves the catcher one step for left or right, within the screen.
     *
     * @param key key code
     */
    private static void moveCatcher(int key) {
        if (KeyInput.isLeft(key)) {
            catcherX = Math.max(0, catcherX - catcherStep);
        } else if (KeyInput.isRight(key)) {
            catcherX = Math.min(screenWidth - catcherWidth, catcherX + catcherStep);
        }
    }

    /**
     * Draws the game.
     *
     * @param g    the graphics context
     * @param full whether the whole screen is redrawn
     * @return true: MainCanvas draws the mascot
     */
    public static boolean paint(Graphics g, boolean full) {
        drawField(g);
        return true;
    }

    /**
     * Redraws the play field within a rectangle.
     *
     * @param g the graphics context
     * @param x left edge
     * @param y top edge
     * @param w width
     * @param h height
     */
    public static void paintFieldArea(Graphics g, int x, int y, int w, int h) {
        // The clip is reset to the whole screen afterwards, not to whatever clip was set before.
        g.setClip(x, y, w, h);
        drawField(g);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the play field: background, item, catcher, score and lives.
     *
     * @param g the graphics context
     */
    private static void drawField(Graphics g) {
        GraphicsUtil.setColor(g, 1056816);
        GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        GraphicsUtil.setColor(g, 16764928);
        GraphicsUtil.fillRect(g, itemX, itemY, itemSize, itemSize);
        GraphicsUtil.setColor(g, 0xFFFFFF);
        GraphicsUtil.fillRect(g, catcherX, catcherY, catcherWidth, 6);

        // The text is built once because it is both measured and drawn.
        String livesLine = livesText + " " + lives;
        GraphicsUtil.drawString(g, scoreText + " " + score, 2, 2, 0);
        GraphicsUtil.drawString(g, livesLine, screenWidth - 2 - GraphicsUtil.stringWidth(GraphicsUtil.getFont(g), livesLine), 2, 0);
    }

    /**
     * Called when the game is paused: saves the settings, and with them
     * the game.
     *
     * @return -1: the main menu with Resume
     */
    public static int onPause() {
        // saveSettings also writes this class's state through save, so a game in progress
        // survives.
        MainCanvas.saveSettings();
        return -1;
    }

    // =========================================================================
    // Persistence (part of the "Cfg" record)
    // =========================================================================

    /**
     * Writes the game in progress, or that there is none.
     *
     * @param dos the settings stream
     * @throws IOException when writing fails
     */
    public static void save(DataOutputStream dos) throws IOException {
        // Layout: a playing byte, then, only when it is 1, mode as a byte, score as an int and
        // lives as a byte. loadState reads the same order.
        dos.writeByte(playing);
        if (playing == 1) {
            dos.writeByte(mode);
            dos.writeInt(score);
            dos.writeByte(lives);
        }
    }

    /**
     * Reads back what {@link #save} wrote; a game in progress enables
     * Resume.
     *
     * @param dis the settings stream
     * @throws IOException when reading fails
     */
    public static void loadState(DataInputStream dis) throws IOException {
        // Only the stored values come back. startPlay recentres the catcher, drops a fresh item
        // and sets playing back to 1.
        if (dis.readByte() == 1) {
            mode = dis.readByte();
            score = dis.readInt();
            lives = dis.readByte();
            startPlay();
            // This enables Resume on the main menu.
            MainCanvas.gameStarted = 1;
        }
    }
}
