import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas and controller.
 *
 * <p>Extends {@link javax.microedition.lcdui.Canvas} for low-level rendering
 * and key input, implements {@link Runnable} so the game loop runs on its own
 * thread, and implements {@link CommandListener} to turn soft-key commands
 * into the same key codes that {@link #keyPressed} handles.</p>
 *
 * <h3>Thread model</h3>
 * <p>The game loop runs at approximately {@link #frameInterval} ms per frame
 * (80&nbsp;ms outside of play).  Key events arrive on the J2ME event thread,
 * are stored in {@link #lastKey} and consumed (zeroed) by the game loop in
 * {@link #dispatchKey()}.</p>
 *
 * <h3>Screen state machine</h3>
 * <p>{@link #screenState} selects the screen.  The game loop, paint call, and
 * key handler all switch on this value independently; transitions go through
 * {@link #changeScreen(int)}.</p>
 *
 * <h3>Asset loading</h3>
 * <p>All assets are loaded in {@link #loadResources()}, which is called once
 * from {@link #run()} on the game thread.</p>
 *
 * @see GameMenu
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {

    // ---- rendering statics --------------------------------------------------

    /**
     * Graphics context stored during {@link #paint} so that sub-methods can
     * draw without receiving a Graphics parameter.
     */
    private static Graphics currentGraphics;

    /** MIDlet reference, used to call back into the application object. */
    public static Init midlet;

    /**
     * Most-recently-received key code from {@link #keyPressed}.
     * Zero means no new event; set by the event thread and consumed
     * once by {@link #dispatchKey()} on the game thread.
     */
    private static int lastKey = 0;

    /** Singleton instance, set in the constructor. */
    private static MainCanvas instance;

    /** The game loop thread; started at the end of the constructor. */
    public static Thread gameThread;

    // ---- fonts --------------------------------------------------------------

    /** Primary UI font; its size is chosen from the screen resolution. */
    public static Font mainFont;

    /** Small system font (SIZE_SMALL), used for the score tables. */
    public static Font labelFont;

    // ---- persistence / score tables -----------------------------------------

    /** Three score tables, named "HiS0" to "HiS2". */
    public static PageCache[] hiScoreTables;

    /** Currently active score table, swapped by {@link #applySelection()}. */
    public static PageCache selectedTable;

    // ---- audio --------------------------------------------------------------

    /** Helper created around the J2ME {@link Display}. */
    public static DisplayHelper displayHelper;

    /** Sound player. */
    public static SoundPlayer soundPlayer;

    // ---- localisation -------------------------------------------------------

    /** Localised strings loaded from "/t". */
    public static Strings textStore;

    // ---- cached images ------------------------------------------------------

    /** Footer image shown on the splash screen. */
    private static Image footerImage;

    /** Tiled background water image used by the menu screen. */
    public static Image waterImage;

    // ---- boot state ---------------------------------------------------------

    /** {@link Boot} instance created when the class is initialised. */
    public static Boot bootHelper = new Boot();

    // ---- display handle -----------------------------------------------------

    /** The J2ME {@link Display} instance passed in by {@link Init}. */
    public Display display;

    // ---- screen geometry ----------------------------------------------------

    /** Canvas width in pixels, set in {@link #run()}. */
    public static int screenWidth;

    /** Canvas height in pixels, set in {@link #run()}. */
    public static int screenHeight;

    // ---- timing -------------------------------------------------------------

    /**
     * Target frame duration in milliseconds; taken from
     * {@link GameMenu#frameTime} while playing and 80 ms otherwise.
     */
    private static int frameInterval = 80;

    // ---- loading progress ---------------------------------------------------

    /** Last reported boot-progress percentage (0–100). */
    private static int loadProgress;

    // ---- well-known colour palette (index 0 reused for white) ---------------

    /**
     * Single-element array containing white (0xFFFFFF).  The highlight scroller
     * cycles through this trivially, causing a static white animator.
     */
    public static final int[] highlightColors = new int[]{16777215};

    // ---- menu navigation state ----------------------------------------------

    /** Index of the selected entry on the list screen; persisted in the settings. */
    public static int selectedItem;

    /**
     * Array of integer case constants describing every item in the main menu,
     * in display order.  {@code -1} entries are non-interactive separators.
     */
    public static byte[] menuItems;

    /** Pending score-table index chosen on the mode-selection screen. */
    public static int pendingMode;

    /**
     * Entries of the mode-selection screen: modes 0 to 2 and 127 (back),
     * framed by {@code -1} separators.
     */
    private static byte[] modeItems;

    /** Sound ID of the title music loaded from "/ti.mid". */
    public static int titleSoundId = -1;

    /** Current cursor position in {@link #menuItems} or {@link #modeItems}. */
    public static int cursor = 2;

    /**
     * Cursor position saved when leaving the main menu for another screen,
     * restored when returning to the menu from a state above 50.
     */
    public static int lastCursor;

    /** Index of the {@link #hiScoreTables} entry currently active (0&ndash;2). */
    private static int tableIndex;

    /** Index of the {@link #hiScoreTables} entry confirmed on the mode-selection screen. */
    private static int currentTable;

    // ---- display state ------------------------------------------------------

    /** Label of the currently highlighted entry. */
    private static String selectedLabel;

    /** Menu mode flag checked by {@link #loadMenuAssets()}; never set here. */
    private static int menuMode;

    /**
     * Soft-key label text; starts as "Stop" and is set by
     * {@link #changeScreen} on screen changes.
     */
    public static String softKeyLabel;

    /** Current screen-state constant. */
    private static int screenState = 0;

    /** Whether {@link #loadResources()} has completed. */
    private static byte initialized;

    /** Set to 1 while {@link #paint} runs; the game loop waits for it to clear. */
    private static byte painting;

    /**
     * Set to 1 while the game is paused; the game screen is then neither
     * updated nor painted.
     */
    private static byte paused;

    /** Non-zero when the sound is muted. */
    public static byte soundMuted;

    /**
     * Last sound ID played with delay 0; {@code -2} after {@link #stopSound()},
     * {@code -1} after a delayed sound.
     */
    private static int soundRequest = -2;

    /** Extra persisted settings byte. */
    public static byte settingsByte;

    /** Set to 1 once a game has been started, which enables the resume entry. */
    public static byte gameStarted;

    /** Set to 1 once settings were loaded from or saved to the record store. */
    private static byte settingsStored;

    // ---- list screen state --------------------------------------------------

    private static byte showWaiting;   // 1: draw the waiting message on the next list frame
    private static byte loadRequested; // 1: apply the chosen list entry on the next list frame

    // ---- transition state ----------------------------------------------------

    /**
     * When true, {@link #dispatchKey()} and {@link #paint} do nothing,
     * so that key events are not handled while another one is processed.
     */
    public static boolean inputLocked = true;

    /**
     * When true, the next {@link #paint} call will do a full background fill
     * before drawing any content.
     */
    public static boolean needsRepaint = true;

    /** When 1, the game loop exits and the MIDlet is terminated. */
    private static byte quitFlag;

    /**
     * Set to 1 by {@link #pauseGame()} when a pause was requested while
     * painting; processed at the end of {@link #paint}.
     */
    private static byte pendingPause;

    // ---- splash state -------------------------------------------------------

    /** Upper splash image; nulled after the splash completes. */
    private static Image splashTop;

    /** Splash progress-bar image; nulled after the splash completes. */
    private static Image splashBottom;

    /**
     * System time at which loading finished; the splash screen advances one
     * second later.
     */
    private static long splashStartTime;

    /** Music ID started when leaving the splash screen; -1 means none. */
    public static int musicId = -1;

    // ---- intro state --------------------------------------------------------

    /** Intro image; nulled after the intro screen is left. */
    private static Image introImage;

    /**
     * System time at which the intro screen was first painted; the screen is
     * left 3 seconds later.
     */
    private static long introStartTime;

    /** Persisted string setting, "ANNO_" by default. */
    public static String playerPrefix = "ANNO_";

    // ---- main menu state (rendering) ----------------------------------------

    /** When 1, the title music is started on the next main-menu frame. */
    public static byte titleMusicPending;

    /** Left soft-key command; mapped to {@link KeyInput#softLeftKey()}. */
    public static Command softLeft;

    /** Right soft-key command; mapped to {@link KeyInput#softRightKey()}. */
    public static Command softRight;

    /** Last-drawn index in the list screen, used to skip unnecessary full fills. */
    private static int lastDrawnIndex;

    /** Y-coordinate of the highlighted row in the list screen. */
    private static int listTop;

    /**
     * Gap in pixels between consecutive list rows in the list screen.
     * Initialised to &minus;1 to signal "not yet calculated from screen height".
     */
    private static int lineSpacing = -1;

    // ---- menu assets (loaded by loadMenuAssets, cached for reuse) -----------

    /** Title image drawn at the top of the main-menu background. */
    public static Image titleImage;

    /** Bottom decoration image drawn at the bottom of the main-menu background. */
    public static Image bottomImage;

    /** Vertical scroll offset for the water tile; increased by 2 each frame. */
    public static int waterOffset;

    /** Number of visible entries in {@link #menuItems}. */
    public static int menuItemCount;

    /** Unselected menu-item background image. */
    public static Image textBar;

    /** Selected menu-item background image. */
    public static Image textBarSelected;

    /** Frame counter advanced on each list-screen frame. */
    private static int animFrame;

    // ---- idle / mascot state ------------------------------------------------

    /**
     * System time of the first key press in states 2 and 3; reset to 0 on
     * every screen change.
     */
    private static long idleStartTime;

    /** Pixel offset of the mascot image while it slides away; -1 = hidden. */
    private static int scrollPixels;

    /** Mascot image drawn in the bottom-right corner. */
    private static Image mascotImage;

    // ---- horizontal scroller state (selector screen) ------------------------

    /** Width (px) of the widest scroller character. */
    private static int charWidth;

    /** Extra horizontal offset applied to the scrolling flanking characters. */
    private static int textShift = 0;

    /** X start position of the centred text in the selector screen. */
    private static int textStartX;

    /** Accumulated pixel offset driving the flanking-character animation. */
    private static int wheelPosition;

    // =========================================================================
    // Constructor
    // =========================================================================

    /**
     * Initialises the canvas, makes it current, loads the splash-screen
     * images, sets the singleton and starts the game thread.
     *
     * @param init    MIDlet reference
     * @param display the J2ME {@link Display} passed from {@link Init}
     */
    public MainCanvas(Init init, Display display) {
        GraphicsUtil.setCanvas(this);
        KeyInput.setCanvas(this);
        midlet = init;
        this.display = display;
        this.display.setCurrent(this);

        // Load the splash images
        splashTop = GraphicsUtil.loadImage("/de1.png");
        splashBottom = GraphicsUtil.loadImage("/de2.png");
        footerImage = GraphicsUtil.loadImage("/xb");

        // Must be set before the thread starts: loadResources and setLoadProgress reach the canvas
        // through instance.
        instance = this;

        System.gc();

        // Launch the game loop thread
        gameThread = new Thread(this);
        // Started last, once the splash images and instance exist.
        gameThread.start();
    }

    // =========================================================================
    // Lifecycle -- hideNotify / showNotify
    // =========================================================================

    /**
     * Called by the platform when the canvas is hidden; marks the sound as
     * muted.
     */
    public final void hideNotify() {
        // showNotify does not clear this, so playSound stays silent after the canvas is shown
        // again, and the flag is saved with the settings.
        soundMuted = 1;
    }

    /**
     * Called by the platform when the canvas is shown again.  Requests a full
     * repaint; while playing (state 2) the game is paused.
     */
    public final void showNotify() {
        needsRepaint = true;

        // Only a running game (state 2) is paused; other screens just get a full repaint.
        int pendingAction = -1;
        if (screenState == 2) {
            pendingAction = pauseGame();
        }

        // Cleared after pauseGame, which drops any title-music request made by the switch to the
        // main menu.
        titleMusicPending = 0;
        KeyInput.heldKey = 0;

        if (pendingAction != -1) {
            changeScreen(pendingAction);
        }
    }

    // =========================================================================
    // paint()
    // =========================================================================

    /**
     * Main rendering entry-point, called by the J2ME graphics pipeline via
     * {@link #repaint()}.
     *
     * <p>Switches on {@link #screenState} and delegates to the appropriate
     * paint helper.  Nothing is drawn while {@link #painting} is set or
     * input is locked.</p>
     *
     * @param g the graphics context provided by the J2ME runtime
     */
    public final void paint(Graphics g) {
        // Short-circuit if the application has already requested termination
        if (quitFlag == 1) {
            // Cleared so the game loop's wait for painting cannot hang once quitting.
            painting = 0;
            return;
        }

        // Nothing is drawn before run() clears inputLocked, nor while a key is being handled.
        if (painting == 1 || inputLocked) {
            return;
        }
        // The game loop waits while this is set before handling keys and updating.
        painting = 1;

        currentGraphics = g;

        if (mainFont != null) {
            GraphicsUtil.setFont(currentGraphics, mainFont);
        }
        // Resets any clip left narrowed by the previous frame.
        g.setClip(0, 0, screenWidth, screenHeight);

        if (screenState == -1) {
            // State -1: paint nothing
        } else if (screenState == 0) {
            paintSplash(currentGraphics);
        } else if (screenState == 11) {
            paintIntro(currentGraphics);
        } else if (screenState == 12) {
            paintList(currentGraphics);
        } else if (screenState == 1 || screenState == 20) {
            // Main-menu / mode-selection screens
            if (screenState == 1 && titleMusicPending == 1 && soundMuted == 0) {
                // Cleared before playing so each titleMusicPending request starts the music once;
                // while muted the request stays pending.
                titleMusicPending = 0;
                playSound(titleSoundId, 0);
                needsRepaint = true;
            }

            currentGraphics.setClip(0, 0, screenWidth, screenHeight);

            // Background colour, tiled water, title and bottom images, then the item column
            GraphicsUtil.setColor(g, 3170970);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);

            if (waterImage != null) {
                // Scrolls the tiles 2 px per frame; once the offset passes 0 it drops back by one
                // tile height, so it stays in (-h, 0] and the first row always covers the top
                // edge. With h 32: 0 becomes 2, then -30.
                waterOffset += 2;
                if (waterOffset > 0) {
                    waterOffset -= waterImage.getHeight();
                }
                tileImage(g, waterImage, 0, waterOffset, (byte) 0, (byte) 0);
            }

            // The title sits 1/30 of the height below the top (10 px at 320); the bottom image
            // sits the same distance above the bottom edge.
            drawItem(g, 0, screenHeight / 30, 0, titleImage.getHeight(), titleImage, 0, 0, 0, 0, null, 0, 0);
            drawItem(g, 0, (screenHeight - bottomImage.getHeight()) - screenHeight / 30, 0, bottomImage.getHeight(), bottomImage, 0, 0, 0, 0, null, 0, 0);

            if (screenState == 20) {
                // The column runs from 42 + h/30 to 19 px below the top of the bottom image: for h
                // 320 and a 40 px bottom image, top 52 and height (320 - 40 - 10) - 52 + 19 = 237.
                // The mode screen shows at most 4 rows, its entries 0, 1, 2 and 127.
                drawMenu(g, modeItems, 0, 42 + screenHeight / 30, screenWidth,
                        ((((screenHeight - bottomImage.getHeight()) - screenHeight / 30) - (42 + screenHeight / 30)) + 19), 1,
                        11382110, 15724463, 4);
            } else {
                drawMenu(g, menuItems, 0, 42 + screenHeight / 30, screenWidth,
                        ((((screenHeight - bottomImage.getHeight()) - screenHeight / 30) - (42 + screenHeight / 30)) + 19), 1,
                        11382110, 15724463, menuItemCount);
            }
        } else if (screenState == 3) {
            // State 3: help screen via GameMenu
            paintHelpScreen(currentGraphics);
        } else if (screenState == 2) {
            // State 2: game screen, only while not paused
            if (paused == 0) {
                paintGame(currentGraphics);
            }
        } else if (screenState == 5) {
            // Quit -- clear screen and signal the game loop to exit
            if (needsRepaint) {
                GraphicsUtil.setColorRgb(currentGraphics, 0, 0, 0);
                GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            }
            // Returns before the pending-pause step; the game loop ends on quitFlag.
            quitFlag = 1;
            return;
        } else {
            // Any other state is drawn by GameMenu; the mascot is drawn
            // on top when GameMenu returns true.
            if (GameMenu.paintMenuScreen(g, screenState)) {
                paintMascot(g);
            }
        }

        // A pause requested while painting is completed here
        if (pendingPause == 1) {
            // onPause runs here because pauseGame found a paint in progress.
            int action = GameMenu.onPause();
            pendingPause = 0;
            if (action != -1) {
                changeScreen(action);
            }
        }

        painting = 0;
    }

    // =========================================================================
    // Input events
    // =========================================================================

    /**
     * J2ME key-down callback, called on the platform event thread.
     *
     * <p>Delegates to {@link KeyInput#onKeyPressed(int)} and stores non-zero
     * key codes in {@link #lastKey} for the game loop to consume.</p>
     *
     * @param e key code from the platform
     */
    public final void keyPressed(int e) {
        KeyInput.onKeyPressed(e);
        // Code 0 is the "nothing pending" marker, so it is not stored. Only the newest key between
        // two frames is kept; an earlier one is overwritten.
        if (e != 0) {
            lastKey = e;
        }
    }

    /**
     * J2ME key-up callback.
     * Delegates to {@link KeyInput#onKeyReleased(int)}.
     *
     * @param e key code from the platform
     */
    public final void keyReleased(int e) {
        KeyInput.onKeyReleased(e);
    }

    /**
     * Routes the left/right soft-key commands to {@link #keyPressed} with
     * the key codes from {@link KeyInput#softLeftKey()} and
     * {@link KeyInput#softRightKey()}.
     *
     * @param c the {@link Command} that was pressed
     * @param d the {@link Displayable} that received the event (ignored)
     */
    public final void commandAction(Command c, Displayable d) {
        // Commands are matched by label reference (==), not equals, against the two commands
        // created in loadResources.
        if (softLeft != null && softLeft.getLabel() == c.getLabel()) {
            instance.keyPressed(KeyInput.softLeftKey());
        } else if (softRight != null && softRight.getLabel() == c.getLabel()) {
            instance.keyPressed(KeyInput.softRightKey());
        }
    }

    // =========================================================================
    // Game loop
    // =========================================================================

    /**
     * Main game-loop thread body.
     *
     * <h3>Initialisation (runs once)</h3>
     * <ol>
     *   <li>Clear {@link #pendingPause}.</li>
     *   <li>Repaint and flush.</li>
     *   <li>Query actual screen dimensions and inform {@link GameMenu}.</li>
     *   <li>Clear {@link #inputLocked} and call {@link #loadResources()}.</li>
     * </ol>
     *
     * <h3>Per-frame loop</h3>
     * <ol>
     *   <li>Record frame start time; yield while {@link #painting} is set.</li>
     *   <li>Call {@link #dispatchKey()} to consume the pending key event.</li>
     *   <li>If in state 2 and not paused, call {@link GameMenu#update()}.</li>
     *   <li>Repaint and flush.</li>
     *   <li>Sleep for the rest of {@link #frameInterval}.</li>
     * </ol>
     *
     * <h3>Termination</h3>
     * <p>When {@link #quitFlag} becomes non-zero, the loop exits, sound is
     * stopped, settings are saved and the MIDlet is destroyed.</p>
     */
    public final void run() {
        // Nothing pending yet
        pendingPause = 0;

        repaint();
        serviceRepaints();

        // Read after the first repaint; loadResources picks the font from these values and paint
        // clips to them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameMenu.setScreenSize(screenWidth, screenHeight);

        // Cleared before loading so the setLoadProgress repaints can draw the splash; until now
        // paint() has drawn nothing.
        inputLocked = false;
        loadResources();

        long frameStart;
        long elapsed;

        while (quitFlag == 0) {
            frameStart = System.currentTimeMillis();

            // Wait until any in-flight paint() completes
            while (painting == 1) {
                // Keeps key handling and the update of the next frame out of a paint still running
                // on the event thread.
                Thread.yield();
            }

            dispatchKey();

            if (screenState == 2 && paused == 0) {
                GameMenu.update();
            }

            repaint();
            serviceRepaints();

            elapsed = System.currentTimeMillis() - frameStart;
            // A frame that took longer than frameInterval starts the next one at once, without
            // sleeping.
            if (elapsed < frameInterval) {
                try {
                    Thread.sleep(frameInterval - elapsed);
                } catch (Exception ex) {
                    // sleep interrupted -- proceed immediately
                }
            }
        }

        // Quit was requested: shut down audio and persist settings
        stopSound();
        saveSettings();
        midlet.destroyApp(false);
    }

    // =========================================================================
    // dispatchKey
    // =========================================================================

    /**
     * Dispatches the pending key event (stored in {@link #lastKey}) to the
     * handler of the current screen.
     *
     * <p>Zeros {@link #lastKey} before dispatching to prevent reprocessing.
     * The first key press in states 2 and 3 starts the mascot timer
     * {@link #idleStartTime}.  If the handler of an unlisted state returns a
     * new state, {@link #changeScreen} is called.</p>
     */
    private static void dispatchKey() {
        int nextId = -1;

        // A key arriving while painting or while another key is handled stays in lastKey and is
        // taken on a later frame.
        if (lastKey == 0 || painting == 1 || inputLocked) {
            return;
        }

        int keyCode = lastKey;
        // Cleared before handling, so a key stored by the event thread meanwhile is kept for the
        // next frame rather than wiped.
        lastKey = 0;
        // While this is set paint() returns at once, so no paint runs in the middle of a screen
        // change made by the handlers below.
        inputLocked = true;

        // Start the mascot timer on the first key press in states 2 and 3
        if ((screenState == 2 || screenState == 3) && idleStartTime == 0L) {
            idleStartTime = System.currentTimeMillis();
        }

        switch (screenState) {
            // State 0: splash screen -- cancel quits, other keys skip once loaded
            case 0:
                handleSplashKey(keyCode);
                break;

            // State 1: main-menu navigation
            case 1:
                moveCursor(keyCode, menuItems, (byte) 0);
                break;

            // State 2: game screen -- cancel pauses, other keys go to GameMenu
            case 2:
                handlePlayKey(keyCode);
                break;

            // State 3: help screen -- forward input directly to GameMenu
            case 3:
                forwardKey(keyCode);
                break;

            // State 11: intro image -- any key dismisses immediately
            case 11:
                onIntroKey();
                break;

            // State 12: list screen -- navigation + confirm
            case 12:
                handleListKey(keyCode);
                break;

            // State 5: quit
            case 5:
                quitFlag = 1;
                // Returns with inputLocked still set; paint() and the game loop both stop on
                // quitFlag.
                return;

            // State 20: mode-selection screen
            case 20:
                moveCursor(keyCode, modeItems, (byte) 0);
                break;

            default:
                // All other states: delegate to GameMenu, which may return
                // -1 or a new state to navigate to.
                nextId = GameMenu.routeInput(keyCode, screenState);
                break;
        }

        // Transition to the new screen if one was requested
        if (nextId > -1) {
            changeScreen(nextId);
        }

        inputLocked = false;
    }

    // =========================================================================
    // Boot-progress system
    // =========================================================================

    /**
     * Reports boot progress and triggers a full redraw of the splash screen.
     *
     * <p>Values at or below the current progress are ignored; values above
     * 100 are clamped to 100.</p>
     *
     * @param percent progress value (0–100) to display as the splash progress bar
     */
    public static void setLoadProgress(int percent) {
        // Progress only grows: after 70, a report of 63 changes nothing and causes no repaint.
        if (percent <= loadProgress) {
            return;
        }
        loadProgress = percent > 100 ? 100 : percent;
        // Loading runs on the game thread before the loop starts, so the splash is repainted here
        // directly; serviceRepaints waits until it is drawn.
        instance.repaint();
        instance.serviceRepaints();
    }

    // =========================================================================
    // Resource loading
    // =========================================================================

    /**
     * Loads all game assets from the JAR into memory.  Called once from the
     * game thread after the canvas dimensions have been set, reporting its
     * progress through {@link #setLoadProgress(int)}.
     *
     * <p>Creates the fonts, loads the settings, creates the sound player,
     * the score tables and the strings, loads the images and the title music,
     * and finally starts the splash timer.</p>
     */
    private static void loadResources() {
        // Runs once; a second call leaves everything as loaded.
        if (initialized == 1) {
            return;
        }

        soundRequest = -2;

        labelFont = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Choose the main font size from the screen resolution
        if (screenHeight > 120 && screenWidth > 120) {
            // Font by resolution: both sides above 230 (e.g. 240x320) give large bold, both above
            // 120 (e.g. 176x208) medium bold, anything else (e.g. 128x120) small plain.
            if (screenHeight > 230 && screenWidth > 230) {
                mainFont = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                mainFont = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }
        } else {
            mainFont = GraphicsUtil.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        setLoadProgress(0);

        softKeyLabel = "Stop";

        softLeft = new Command("OK", Command.OK, 1);
        softRight = new Command("Back", Command.BACK, 1);
        // commandAction matches these two commands by label reference.
        instance.addCommand(softLeft);
        instance.addCommand(softRight);
        instance.setCommandListener(instance);
        setLoadProgress(5);

        // load the persisted settings
        settingsStored = loadSaveData();

        setLoadProgress(10);

        soundPlayer = new SoundPlayer(7);
        soundPlayer.setVolume(20);
        // soundMuted was restored by loadSaveData; it reaches the player only when a settings
        // record was read.
        if (settingsStored == 1 && soundMuted == 1) {
            soundPlayer.setMuted(true);
        }

        setLoadProgress(15);

        setLoadProgress(14);

        displayHelper = new DisplayHelper(instance.display);

        setLoadProgress(17);

        setLoadProgress(21);

        // mode-selection entries: {-1, 0, 1, 2, 127, -1}
        modeItems = new byte[6];
        // Fills indices 1 to 3 with modes 0 to 2, so a mode is always its cursor index minus 1
        // (see changeScreen).
        for (int i = 1; i < modeItems.length - 2; i++) {
            modeItems[i] = (byte) (i - 1);
        }
        modeItems[0] = -1;
        modeItems[modeItems.length - 2] = 127;
        modeItems[modeItems.length - 1] = -1;

        // create three score tables "HiS0".."HiS2" with 10 entries each
        hiScoreTables = new PageCache[3];
        for (int i = 0; i < 3; i++) {
            hiScoreTables[i] = new PageCache("HiS" + i, 10);
        }
        selectedTable = hiScoreTables[0];

        setLoadProgress(28);

        // let GameMenu fill every table that is still empty
        for (int i = 0; i < 3; i++) {
            // fillDefaultScores works on selectedTable, so each empty table is selected first;
            // afterwards selectedTable is the last table filled, or table 0 if none was empty.
            if (hiScoreTables[i].getCount() == 0) {
                setLoadProgress(35);
                selectedTable = hiScoreTables[i];
                GameMenu.fillDefaultScores();
            }
        }

        setLoadProgress(38);

        GraphicsUtil.loadFont("/font.png");
        GraphicsUtil.setCustomFontEnabled(true);

        setLoadProgress(42);

        textStore = new Strings("/t");

        setLoadProgress(49);

        // The saved list index is applied only when a record was read and the index is still in
        // range.
        if (settingsStored == 1 && selectedItem < Strings.getCount()) {
            Strings.setCurrent((String) Strings.getList().elementAt(selectedItem));
        }

        setLoadProgress(56);

        setLoadProgress(59);

        // load intro image
        introImage = GraphicsUtil.loadImage("/bi.png");

        setLoadProgress(70);

        setLoadProgress(63);

        titleSoundId = soundPlayer.loadSound("/ti.mid");

        GameMenu.loadMusic();

        // Load mascot image
        mascotImage = GraphicsUtil.loadImage("/mb");

        setLoadProgress(100);

        System.gc();

        // A non-zero splashStartTime marks loading as done for paintSplash; the splash advances 1
        // s later.
        splashStartTime = System.currentTimeMillis();
        titleMusicPending = 1;

        // Set last, so a key on the splash skips it only after everything is loaded.
        initialized = 1;
    }

    // =========================================================================
    // changeScreen
    // =========================================================================

    /**
     * Central state machine transition function.
     *
     * <ol>
     *   <li>Restore or reset {@link #cursor} when returning to the main menu.</li>
     *   <li>Choosing item 2 on the main menu opens the mode-selection screen
     *       (state 20).</li>
     *   <li>On the mode-selection screen, 127 goes back to the main menu and
     *       any other choice starts a game with {@link #pendingMode}.</li>
     *   <li>Item 10 toggles the sound and saves the settings.</li>
     *   <li>Otherwise the new state is prepared (menu assets, resume, list
     *       screen, or {@link GameMenu#handleMenuAction}) and entered.</li>
     *   <li>Entering state 2 releases menu assets, sets {@link #frameInterval}
     *       from {@link GameMenu#frameTime}, and for a new game applies the
     *       selection.</li>
     * </ol>
     *
     * @param id the requested screen state or menu item
     */
    private static void changeScreen(int id) {
        int newId = id;
        boolean startsNewGame = false;

        // --- Step 1: cursor when returning to the main menu -----------------
        if (screenState > 50 && newId == 1) {
            // lastCursor was saved when leaving the main menu for a GameMenu screen.
            cursor = lastCursor;
        } else if (screenState > 4 && newId == 1 && gameStarted == 0) {
            // Index 2 of menuItems holds item 2, so the cursor lands on starting a game.
            cursor = 2;
        }

        // --- Step 2: item 2 on the main menu opens the mode-selection screen --
        if (newId == 2 && screenState == 1) {
            // Returns before the reset below, so the mascot timer and soft-key label keep their
            // values. Cursor 1 is modeItems[1], mode 0.
            screenState = 20;
            cursor = 1;
            return;
        }

        // --- Step 3: result of the mode-selection screen ---------------------
        // 127 (back) returns to the main menu; any other choice starts a game.
        if (screenState == 20) {
            if (newId == 127) {
                newId = 1;
                cursor = 2;
            } else {
                newId = 2;
                // modeItems[i] holds mode i - 1, e.g. cursor 3 gives mode 2.
                pendingMode = cursor - 1;
            }
        }

        // --- Step 4: toggle mute flag (option 10) ---------------------------
        if (newId == 10) {
            // Option 10 toggles the sound and returns without a screen change.
            if (soundMuted == 1) {
                // Was muted -> unmute
                soundMuted = 0;
                soundPlayer.setMuted(false);
                soundPlayer.setVolume(20);
                // paint() starts the title music again on the next menu frame.
                titleMusicPending = 1;
            } else {
                // Was unmuted -> mute
                soundPlayer.setVolume(0);
                soundMuted = 1;
                soundPlayer.setMuted(true);
                // Muting also resets soundRequest to -2 through stopSound.
                stopSound();
            }
            saveSettings();
            // Refresh the label of the highlighted entry
            selectedLabel = menuLabel(menuItems[cursor]);
            return;
        }


        // Re-entering the current state does nothing; the mascot timer keeps running.
        if (screenState == newId) {
            return;
        }

        // A screen change shows the mascot again (scrollPixels 0) and stops its slide until the
        // next key in state 2 or 3.
        idleStartTime = 0L;
        scrollPixels = 0;
        softKeyLabel = Strings.getString("m");

        if (newId == 5) {
            // Quit: silence audio then paint() sets quitFlag
            stopSound();
        } else if (newId == 1) {
            // Main-menu screen
            loadMenuAssets();
        } else if (newId == 4) {
            // Resume: reselect the current table and continue the game
            selectedTable = hiScoreTables[tableIndex];
            // Resume does not call applySelection: the game carries on, only the table and texts
            // are refreshed.
            stopSound();
            GameMenu.updateTexts();
            paused = 0;
            newId = 2;
        } else if (newId == 12) {
            // List screen
            if (Strings.getCurrent() == null) {
                // Nothing chosen yet: the label is "ok"
                softKeyLabel = "ok";
            }
            measureFonts();
        } else if (newId == 3) {
            // Help screen -- drawn by GameMenu
        } else if (newId != 2) {
            // Any state other than 2, 3, 11 or -1 is prepared by GameMenu
            if (newId != 11 && newId != -1) {
                if (screenState == 1) {
                    // Saved so the cursor comes back to this entry on returning from a state above
                    // 50.
                    lastCursor = cursor;
                }

                // GameMenu may turn the request into another state; a result of 2 starts a new
                // game.
                newId = GameMenu.handleMenuAction(screenState, newId);

                if (newId == 2) {
                    startsNewGame = true;
                }
            }
        } else {
            // State 2: start a new game
            startsNewGame = true;
        }

        // Update the screen state and repaint flag
        screenState = newId;
        // Every real screen change asks for a full background fill on the next paint.
        needsRepaint = true;

        // Entering play frees the water tile; loadMenuAssets loads it again on the way back.
        if (newId == 2) {
            // Entering play state: release menu-item assets to reclaim heap
            releaseAssets();
            frameInterval = GameMenu.frameTime;

            if (startsNewGame) {
                // Only a new game stops the sound and applies the chosen table; resume (4) does
                // not.
                stopSound();
                applySelection();
            }
        } else {
            frameInterval = 80;
        }

        System.gc();
    }

    // =========================================================================
    // paintGame
    // =========================================================================

    /**
     * Paints the game screen for state 2.
     *
     * <p>Delegates to {@link GameMenu#paint(Graphics, boolean)}; when that
     * returns {@code true}, the area under a sliding mascot is redrawn by
     * GameMenu and the mascot is drawn on top.</p>
     *
     * @param g the graphics context
     */
    private static void paintGame(Graphics g) {
        boolean needsPlayField = GameMenu.paint(g, needsRepaint);
        // Cleared only while still in state 2, so a screen change made inside GameMenu.paint keeps
        // its full repaint request.
        if (screenState == 2) {
            needsRepaint = false;
            frameInterval = GameMenu.frameTime;
        }
        if (!needsPlayField) {
            return;
        }

        // While the mascot slides, the field under its rectangle is redrawn first so its previous
        // position is painted over.
        if (scrollPixels > 0 && idleStartTime != 0L) {
            // Redraw the area under the mascot
            GameMenu.paintFieldArea(g,
                    (screenWidth - mascotImage.getWidth()),
                    (screenHeight - mascotImage.getHeight()),
                    mascotImage.getWidth(),
                    mascotImage.getHeight());
        }
        paintMascot(g);
    }

    // =========================================================================
    // applySelection
    // =========================================================================

    /**
     * Makes the score table chosen on the mode-selection screen
     * ({@link #pendingMode}) active, passes the choice to
     * {@link GameMenu#startGame(int)}, unpauses and sets {@link #gameStarted}.
     */
    private static void applySelection() {
        tableIndex = pendingMode;
        currentTable = tableIndex;
        selectedTable = hiScoreTables[currentTable];

        GameMenu.startGame(pendingMode);
        paused = 0;
        gameStarted = 1;
    }

    // =========================================================================
    // pauseGame
    // =========================================================================

    /**
     * Pauses the running game and returns to the main menu.
     *
     * <p>If the game is not yet paused it is marked as paused and
     * {@link GameMenu#onPause()} is asked for a state to go to; when painting
     * is in progress this is deferred to the end of {@link #paint}.</p>
     *
     * @return the state returned by {@link GameMenu#onPause()}, or -1 after
     *         switching to the main menu
     */
    private static int pauseGame() {
        // A pause request while already paused goes straight to the main menu.
        if (paused == 0) {
            paused = 1;
            // While a paint is in progress, onPause is left to the end of paint() through
            // pendingPause.
            if (painting == 1) {
                pendingPause = 1;
            } else {
                int action = GameMenu.onPause();
                if (action != -1) {
                    return action;
                }
            }
        }
        // Index 1 of menuItems is the resume entry (4).
        cursor = 1;
        changeScreen(1);
        return -1;
    }

    // =========================================================================
    // handleChoice (public bridge used by GameMenu)
    // =========================================================================

    /**
     * Bridge method called by {@link GameMenu} to finish a game or leave a
     * sub-screen.
     *
     * @param fromState   {@code true} to look up {@code score} in the
     *                    selected table and leave state -1 active
     * @param score       value passed to {@link PageCache#findPosition(int)}
     * @param cmd         0 clears {@link #gameStarted} and puts the cursor
     *                    on entry 2; otherwise the cursor goes to entry 1
     * @param navigateTo  state to navigate to when {@code fromState} is
     *                    {@code false}
     * @param prevCursor  cursor position to restore when {@code fromState}
     *                    is {@code false}
     */
    public static void handleChoice(boolean fromState, int score, byte cmd, int navigateTo, int prevCursor) {
        int newState;
        // cmd 0 ends the game: the resume entry is hidden and the cursor goes to start (index 2);
        // otherwise to resume (index 1).
        if (cmd == 0) {
            gameStarted = 0;
            cursor = 2;
        } else {
            cursor = 1;
        }

        // State -1 draws nothing; this is the result whenever fromState is true.
        newState = -1;
        if (fromState) {
            if (selectedTable.findPosition(score) == 0) {
                newState = -1;
            } else {
                newState = -1;
            }
        } else {
            // Back to the main menu with the given cursor
            loadMenuAssets();
            if (cursor > -1) {
                cursor = prevCursor;
            }
            // navigateTo is used as given, with the cursor taken from prevCursor.
            newState = navigateTo;
        }

        changeScreen(newState);
    }

    // =========================================================================
    // handlePlayKey
    // =========================================================================

    private static void handlePlayKey(int keyCode) {
        if (KeyInput.isCancel(keyCode)) {
            // Cancel key: pause the game
            int action = pauseGame();
            if (action != -1) {
                changeScreen(action);
            }
            return;
        }

        // All other keys: delegate to GameMenu
        GameMenu.handleKey(keyCode);
    }

    // =========================================================================
    // handleSplashKey
    // =========================================================================

    /**
     * Handles key events on the splash screen (state 0).
     *
     * <p>The cancel key stops the sound and quits; any other key leaves the
     * splash once loading has finished.</p>
     *
     * @param keyCode key code
     */
    private static void handleSplashKey(int keyCode) {
        if (KeyInput.isCancel(keyCode)) {
            stopSound();
            quitFlag = 1;
            return;
        }
        if (initialized == 1) {
            advanceFromSplash();
        }
    }

    // advanceFromSplash
    // =========================================================================

    /**
     * Advances from the splash screen to the appropriate next screen.
     *
     * <p>Shows the intro image (state 11) if there is one; otherwise goes to
     * the list screen (state 12) when there is more than one entry and no
     * valid saved choice, or to the main menu (state 1).</p>
     */
    private static void advanceFromSplash() {
        int nextState;

        // With an intro image, the list check is done later by advanceFromIntro.
        if (introImage != null) {
            introStartTime = 0L;
            nextState = 11;
        } else if (Strings.getCount() > 1 && (settingsStored != 1 || selectedItem >= Strings.getCount())) {
            // The list screen appears only with more than one entry and no saved index in range;
            // it starts at Strings.startIndex.
            selectedItem = Strings.startIndex;
            nextState = 12;
        } else {
            nextState = 1;
        }

        // Called from paintSplash, which returns right after, so the released images are not drawn
        // again.
        changeScreen(nextState);

        // Release splash images to reclaim memory
        splashTop = null;
        splashBottom = null;

        // Begin background music playback
        if (musicId >= 0) {
            // musicId -1 means no music is started.
            soundPlayer.playMusic(musicId);
        }

        System.gc();
    }

    // =========================================================================
    // advanceFromIntro
    // =========================================================================

    /**
     * Advances from the intro screen to the list or main menu.
     */
    private static void advanceFromIntro() {
        int nextState;

        if (Strings.getCount() > 1 && (settingsStored != 1 || selectedItem >= Strings.getCount())) {
            selectedItem = Strings.startIndex;
            nextState = 12;
        } else {
            nextState = 1;
        }

        changeScreen(nextState);
        introImage = null;

        System.gc();
    }

    // =========================================================================
    // paintSplash
    // =========================================================================

    /**
     * Paints the splash screen (state 0).
     *
     * <ol>
     *   <li>Dispatch any pending key.</li>
     *   <li>Leave the splash one second after loading has finished.</li>
     *   <li>Clear the screen to white and draw the upper splash image.</li>
     *   <li>Draw the progress bar, covering its unfinished part on both sides.</li>
     *   <li>Draw the footer image at the bottom-right corner.</li>
     * </ol>
     *
     * @param g the graphics context
     */
    private static final void paintSplash(Graphics g) {
        dispatchKey();

        GraphicsUtil.setColor(g, 0xFFFFFF);
        final int canvasWidth = instance.getWidth();
        final int canvasHeight = instance.getHeight();

        // Auto-advance if 1 second has elapsed since loading finished
        if (splashStartTime != 0L && splashStartTime + 1000L < System.currentTimeMillis()) {
            // splashStartTime stays 0 until loadResources ends, so this cannot fire during
            // loading.
            advanceFromSplash();
            return;
        }

        // Solid background
        GraphicsUtil.fillRect(g, 0, 0, canvasWidth, canvasHeight);

        // Upper image; both images together are centred vertically
        if (splashTop != null) {
            // The image pair plus a 3 px gap is centred: canvas 320 and heights 60 and 10 give y =
            // (320 - 73) / 2 = 123.
            GraphicsUtil.drawImage(g, splashTop,
                    0,
                    (canvasHeight - (splashTop.getHeight() + splashBottom.getHeight() + 3)) / 2,
                    Graphics.HCENTER);
        }

        // Progress bar: the unfinished part is covered from both sides
        if (splashBottom != null && loadProgress != 0) {
            // Half of the unfinished width, covered from each side so the bar grows from the
            // centre: a 100 px bar at 40 % gives (100 - 40) / 2 = 30 px covered at both ends.
            int barWidth = (splashBottom.getWidth() - (splashBottom.getWidth() * loadProgress / 100)) / 2;
            int logoY = (canvasHeight - (splashTop.getHeight() + splashBottom.getHeight() + 3)) / 2;
            int barY = logoY + splashTop.getHeight() + 3;
            int barX = (canvasWidth - splashBottom.getWidth()) / 2;

            GraphicsUtil.drawImage(g, splashBottom, barX, barY, 0);

            if (loadProgress < 100) {
                // Left cover (same colour as background)
                GraphicsUtil.setColor(g, 0xFFFFFF);
                GraphicsUtil.fillRect(g, barX, barY, barWidth, splashBottom.getHeight());

                // Right cover
                GraphicsUtil.setColor(g, 0xFFFFFF);
                GraphicsUtil.fillRect(g,
                        (barX + splashBottom.getWidth()) - barWidth,
                        barY,
                        barWidth,
                        splashBottom.getHeight());
            }
        }

        // Footer image in the bottom-right corner
        GraphicsUtil.drawImage(g, footerImage,
                screenWidth - footerImage.getWidth(),
                screenHeight - footerImage.getHeight(),
                0);
    }

    // =========================================================================
    // measureFonts
    // =========================================================================

    /**
     * Measures the pixel widths of the two arrow characters used by the
     * selector animation, choosing the wider as the uniform cell width.
     * Called when entering state 12 (list screen).
     */
    private static void measureFonts() {
        charWidth = Math.max(
                GraphicsUtil.charWidth(mainFont, '>'),
                GraphicsUtil.charWidth(mainFont, '<'));
    }

    // =========================================================================
    // paintIntro
    // =========================================================================

    /**
     * Paints the intro screen (state 11).
     *
     * <p>Draws the intro image on a white background and leaves the screen
     * via {@link #advanceFromIntro()} after 3 seconds or when there is no
     * image.</p>
     *
     * @param g the graphics context
     */
    private static void paintIntro(Graphics g) {
        // The 3 s timer starts at the first intro paint; advanceFromSplash resets it to 0.
        if (introStartTime == 0L) {
            introStartTime = System.currentTimeMillis();
        }

        // Check for timeout or missing image
        if (introImage == null || (introStartTime != 0L && introStartTime + 3000L < System.currentTimeMillis())) {
            // Without an intro image the screen is left at once.
            advanceFromIntro();
            return;
        }

        // Fill the background white when a full repaint is pending
        if (needsRepaint) {
            needsRepaint = false;
            GraphicsUtil.setColor(g, 0xFFFFFF);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
        }

        GraphicsUtil.drawImage(g, introImage, 0, 0, 3);
    }

    // =========================================================================
    // onIntroKey
    // =========================================================================

    /**
     * Called when a key is pressed on the intro screen.
     * Delegates to {@link #advanceFromIntro()}.
     */
    private static void onIntroKey() {
        advanceFromIntro();
    }

    // =========================================================================
    // paintHelpScreen
    // =========================================================================

    /**
     * Paints the help screen (state 3).
     *
     * <p>Forces a full repaint while the mascot is sliding, lets
     * {@link GameMenu#paintHelp(Graphics, boolean)} draw the screen and
     * draws the mascot on top.</p>
     *
     * @param g the graphics context
     */
    private static void paintHelpScreen(Graphics g) {
        // Force a full repaint whenever the mascot is sliding
        if (scrollPixels > 0 && idleStartTime != 0L) {
            // A full repaint covers the previous mascot position while it slides.
            needsRepaint = true;
        }

        GameMenu.paintHelp(currentGraphics, needsRepaint);
        needsRepaint = false;

        paintMascot(g);
    }

    /**
     * Returns to the main menu.
     */
    public static void goToMainMenu() {
        changeScreen(1);
    }

    // =========================================================================
    // forwardKey
    // =========================================================================

    /**
     * Forwards a key event from the help screen (state 3) to
     * {@link GameMenu#handleHelpKey(int)}.
     *
     * @param keyCode key code
     */
    private static void forwardKey(int keyCode) {
        GameMenu.handleHelpKey(keyCode);
    }

    // =========================================================================
    // handleListKey
    // =========================================================================

    /**
     * Handles key events on the list screen (state 12).
     *
     * <p>Up/Down move among the {@link Strings#getCount()} entries.  Fire,
     * confirm or cancel choose the entry: if it is already the current one,
     * the main menu is shown; otherwise a waiting message is drawn and the
     * entry is applied on the next frame.</p>
     *
     * @param keyCode key code from {@link #lastKey}
     */
    private static void handleListKey(int keyCode) {
        if (KeyInput.isUp(keyCode)) {
            // Up and down stop at the ends instead of wrapping, unlike moveCursor.
            if (selectedItem > 0) {
                selectedItem--;
            }
        } else if (KeyInput.isDown(keyCode)) {
            selectedItem++;
            if (selectedItem >= Strings.getCount()) {
                selectedItem = Strings.getCount() - 1;
            }
        } else if (KeyInput.isAction(keyCode) || KeyInput.isConfirm(keyCode) || KeyInput.isCancel(keyCode)) {
            // With settings stored and the chosen entry already current, nothing is reapplied.
            if (settingsStored != 0 && Strings.getCurrent() != null && Strings.getCurrent().compareTo((String) Strings.getList().elementAt(selectedItem)) == 0) {
                // Already the current entry: go to the main menu
                changeScreen(1);
                return;
            } else {
                // Draw the waiting message now, apply the entry on the next frame
                loadRequested = 1;
                showWaiting = 1;
                instance.repaint();
                instance.serviceRepaints();
                try { Thread.sleep(10L); } catch (Exception ex) {}
            }
        }
    }

    // =========================================================================
    // paintList
    // =========================================================================

    /**
     * Paints the list screen (state 12).
     *
     * <ol>
     *   <li>If {@link #showWaiting} is set, draws the name of the chosen entry
     *       (or "...") as a waiting message and returns.</li>
     *   <li>If {@link #loadRequested} is set, applies the chosen entry, goes to
     *       the main menu, saves the settings and returns.</li>
     *   <li>Otherwise redraws the whole list when needed and then draws the
     *       highlighted row with its arrow scroller.</li>
     * </ol>
     *
     * @param g the graphics context
     */
    private static void paintList(Graphics g) {
        // Step 1: waiting message
        if (showWaiting == 1) {
            showWaiting = 0;
            GraphicsUtil.setColor(g, 4405804);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 0xFFFFFF);
            String languageName = Strings.getName(selectedItem);
            // A null name is shown as "...".
            if (languageName == null) {
                languageName = "...";
            }
            GraphicsUtil.drawString(g, languageName, 0, 0, 3);
            return;
        }

        // Step 2: apply the chosen entry
        if (loadRequested == 1) {
            loadRequested = 0;
            // Apply, switch to the menu, then save, so the stored selectedItem is the applied
            // entry.
            Strings.setCurrent((String) Strings.getList().elementAt(selectedItem));
            changeScreen(1);
            saveSettings();
            return;
        }

        // Need full repaint if explicitly requested, selection changed, or mascot sliding
        if (needsRepaint || selectedItem != lastDrawnIndex || (scrollPixels > 0 && idleStartTime != 0L)) {
            // Full redraw only on request, on a selection change or while the mascot slides;
            // otherwise only the highlighted row is drawn over.
            int rowHeight = GraphicsUtil.getFont(g).getHeight();
            int rowCount = Strings.getCount();
            Vector languages = Strings.getList();

            lastDrawnIndex = selectedItem;
            needsRepaint = false;

            // Calculate line spacing once
            if (lineSpacing < 0) {
                // The gap is computed once: spare height over rowCount - 1 gaps, kept between 0
                // and one row height. Height 320, rows 20 px, 5 entries: (320 - 100) / 4 = 55,
                // clamped to 20; the list then starts at (320 - 100 - 80) / 2 = 70.
                lineSpacing = (screenHeight - rowHeight * rowCount) / (rowCount - 1);
                if (lineSpacing > rowHeight) {
                    lineSpacing = rowHeight;
                } else if (lineSpacing < 0) {
                    lineSpacing = 0;
                }
            }

            // Centre the list vertically
            listTop = (screenHeight - rowHeight * rowCount - (rowCount - 1) * lineSpacing) / 2;
            if (listTop < 0) {
                listTop = 0;
            }

            // Clear background
            GraphicsUtil.setColor(g, 4405804);
            GraphicsUtil.fillRect(g, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColor(g, 0xFFFFFF);

            // Draw each entry; the selected row gets the arrow scroller
            for (int row = 0; row < rowCount; row++) {
                String languageName = (String) languages.elementAt(row);
                int rowY = listTop + row * (rowHeight + lineSpacing);

                if (row == selectedItem) {
                    // recomputeStart 1 sets textStartX for the selected label; the per-frame call
                    // below passes 0 and reuses it.
                    drawScroller(g, 2, '>', '<', rowY, 3, languageName,
                            highlightColors, false, (byte) 1, screenWidth, 0);
                    // Kept for the per-frame highlight, which redraws only this row.
                    selectedLabel = languageName;
                }
                GraphicsUtil.setColor(g, 0xFFFFFF);
                GraphicsUtil.drawString(g, languageName, 0, rowY, 129);
            }

            // Re-anchor to the selected row
            listTop += selectedItem * (rowHeight + lineSpacing);
        }

        // Highlighted row
        animFrame++;
        animFrame = animFrame % highlightColors.length;
        GraphicsUtil.setColor(g, 16774656);
        GraphicsUtil.drawString(g, selectedLabel, 0, listTop, 129);
        // listTop is now the y of the selected row, re-anchored in the full redraw.
        drawScroller(g, 2, '>', '<', listTop, 3, selectedLabel,
                highlightColors, false, (byte) 0, screenWidth, 0);

        paintMascot(g);
    }

    // =========================================================================
    // loadMenuAssets
    // =========================================================================

    /**
     * Prepares the main menu: measures the scroller character, requests the
     * title music when coming from the game or the start, loads missing
     * images, builds {@link #menuItems} and counts its visible entries.
     */
    private static void loadMenuAssets() {
        // On the menu the scroller cell is the width of a space; measureFonts sets the arrow width
        // for the list screen.
        charWidth = GraphicsUtil.charWidth(mainFont, ' ');
        // Title music is requested when coming from play, or from states below 1 (splash, -1)
        // while menuMode is 0.
        if (screenState == 2 || (screenState < 1 && menuMode == 0)) {
            titleMusicPending = 1;
        }

        if (waterImage == null) {
            waterImage = GraphicsUtil.loadImage("/water");
        }

        // -1 entries are separators
        menuItems = new byte[]{-1, 4, 2, 70, 3, 74, 85, 5, -1};

        // The bar images are loaded once and kept; releaseAssets does not free them.
        if (textBar == null) {
            textBar = GraphicsUtil.loadImage("/text_bar");
        }
        if (textBarSelected == null) {
            textBarSelected = GraphicsUtil.loadImage("/text_bar_selected");
        }

        // Count visible entries: no separators, resume (4) only after a game
        // was started, entry 12 only with more than one list entry
        menuItemCount = 0;
        // With no game started 6 entries are counted (4, 2, 70, 3, 74, 85, 5 without 4), otherwise
        // 7; drawMenu gets this as its row limit.
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i] >= 0) {
                if (menuItems[i] != 4 || gameStarted != 0) {
                    if (menuItems[i] != 12 || Strings.getCount() > 1) {
                        menuItemCount++;
                    }
                }
            }
        }

        if (titleImage == null) {
            titleImage = GraphicsUtil.loadImage("/title");
        }
        if (bottomImage == null) {
            bottomImage = GraphicsUtil.loadImage("/bottom");
        }
    }

    // =========================================================================
    // releaseAssets
    // =========================================================================

    /**
     * Releases the water tile image when entering the game.
     *
     * <p>The text-bar, title and bottom images are kept.</p>
     */
    private static void releaseAssets() {
        waterImage = null;
        System.gc();
    }

    // =========================================================================
    // drawMenu
    // =========================================================================

    /**
     * Draws the vertical column of menu items.
     *
     * <p>For each visible row, draws a background image ({@link #textBar} or
     * {@link #textBarSelected} for the current selection) with the label of
     * the item, and animates the selected row with the arrow scroller.  If
     * not all items fit, the visible window is chosen around the cursor.</p>
     *
     * @param g             the graphics context
     * @param items         the menu items
     * @param columnX       x coordinate of the column
     * @param columnY       y coordinate of the column
     * @param columnWidth   column width
     * @param columnHeight  column height; 0 = down to the bottom of the screen
     * @param columns       divisor applied to the bar image heights
     * @param normalColor   text colour for non-highlighted rows
     * @param selectedColor text colour for the highlighted row
     * @param maxVisible    maximum number of visible rows
     */
    public static void drawMenu(Graphics g, byte[] items,
                                int columnX, int columnY, int columnWidth, int columnHeight,
                                int columns, int normalColor, int selectedColor,
                                int maxVisible) {
        // Auto-calculate the column height when the caller passes 0
        if (columnHeight == 0) {
            columnHeight = screenHeight - columnY;
        }

        // Row height from the taller bar image, or the font height
        int barHeight;
        if (textBar != null) {
            // Row pitch is the taller of the two bar images divided by columns, so selected and
            // plain rows line up.
            barHeight = textBar.getHeight() / columns;
            int selHeight = textBarSelected.getHeight() / columns;
            if (selHeight > barHeight) {
                barHeight = selHeight;
            }
        } else {
            barHeight = GraphicsUtil.getFontHeight(GraphicsUtil.getFont(g));
        }

        // Reduce maxVisible until all rows fit vertically
        int visibleRows = maxVisible;
        // Drops rows until they fit; e.g. bar height 30, column height 200 and a limit of 7 give 6
        // rows.
        while (visibleRows * barHeight > columnHeight) {
            visibleRows--;
        }

        // Vertically centre the column within columnHeight
        int startY = columnY + (columnHeight - visibleRows * barHeight) / 2;

        // Compute the item before the first visible one so the cursor stays centred
        int startIndex = 0;
        // startIndex is always one before the first entry to draw, because the draw loop
        // increments before reading. With a single row only the cursor entry is drawn.
        if (visibleRows == 1) {
            startIndex = cursor - 1;
        } else if (visibleRows != maxVisible) {
            // Only when rows were cut: count the visible entries after the cursor, using the same
            // hiding rules as loadMenuAssets and moveCursor (separators, item 4 before a game,
            // item 12 with one list entry); these places must stay in step.
            int itemsAfterCursor = 0;
            for (int i = cursor + 1; i < items.length; i++) {
                if (items[i] >= 0) {
                    if (items[i] != 4 || gameStarted != 0) {
                        if (items[i] != 12 || Strings.getCount() > 1) {
                            itemsAfterCursor++;
                        }
                    }
                }
            }
            int skipStart = 0;
            // With fewer entries after the cursor than the lower part of the window (visibleRows -
            // visibleRows / 2 rows, cursor row included), the window is pulled up so it ends on
            // the last entry instead of leaving empty rows.
            if (itemsAfterCursor < visibleRows - visibleRows / 2) {
                skipStart = visibleRows / 2 - itemsAfterCursor;
            }
            // skipCursor is the number of visible entries shown above the cursor. For 5 rows: 3 or
            // more entries after the cursor give 2 (cursor in the middle row), 1 after gives 3,
            // none after gives 4 (cursor on the last row).
            int skipCursor = skipStart + (visibleRows - visibleRows / 2 - 1);
            // Walks back from the cursor itself; when skipCursor reaches 0 the window starts at
            // that entry, so startIndex is set one before it.
            for (int i = cursor; i >= 0; i--) {
                if (items[i] >= 0) {
                    if (items[i] != 4 || gameStarted != 0) {
                        if (items[i] != 12 || Strings.getCount() > 1) {
                            if (skipCursor == 0) {
                                startIndex = i - 1;
                                break;
                            }
                            skipCursor--;
                        }
                    }
                }
            }
        }

        GameMenu.paintMiddleBar(g, needsRepaint);

        for (int row = 0; row < visibleRows; row++) {
            // Steps to the next shown entry. With all rows visible startIndex stays 0, and index 0
            // is a -1 separator in both item arrays, so drawing begins at the first real entry.
            do {
                startIndex++;
            } while (items[startIndex] < 0 || (items[startIndex] == 4 && gameStarted == 0) || (items[startIndex] == 12 && Strings.getCount() <= 1));

            boolean isSelected = (startIndex == cursor);
            int labelColor;
            Image bar;

            if (isSelected) {
                bar = textBarSelected;
                labelColor = selectedColor;
            } else {
                bar = textBar;
                labelColor = normalColor;
            }

            if (bar != null) {
                drawLabeledImage(g, bar,
                        columnX + (columnWidth - bar.getWidth()) / 2,
                        startY + row * barHeight,
                        0, 0, 0, barHeight,
                        menuLabel(items[startIndex]),
                        mainFont, labelColor,
                        133);
            } else {
                GraphicsUtil.setFont(g, mainFont);
                GraphicsUtil.setColor(g, labelColor);
                GraphicsUtil.drawString(g, menuLabel(items[startIndex]),
                        columnX + columnWidth / 2,
                        startY + row * barHeight,
                        133);
            }

            if (isSelected) {
                drawScroller(g, 0, ' ', ' ',
                        startY + row * barHeight, 0,
                        menuLabel(items[startIndex]),
                        highlightColors, true, (byte) 1, columnWidth, columnX);
            }
        }
    }

    // =========================================================================
    // drawLabeledImage
    // =========================================================================

    /**
     * Draws an image into a clipped rectangle and overlays a text label
     * within that rectangle, then resets the clip to the full canvas.
     *
     * @param g          the graphics context
     * @param img        the image to draw
     * @param x          destination x
     * @param y          destination y
     * @param srcX       source x within the image
     * @param srcY       source y within the image
     * @param destW      destination width; 0 or less = full image width
     * @param destH      destination height; 0 or less = full image height
     * @param text       label to overlay
     * @param font       font for the label
     * @param color      text colour
     * @param textAnchor anchor for the label; with the HCENTER bit the text
     *                   is centred horizontally in the rectangle
     */
    private static void drawLabeledImage(Graphics g, Image img,
                                         int x, int y,
                                         int srcX, int srcY,
                                         int destW, int destH,
                                         String text, Font font,
                                         int color, int textAnchor) {
        if (destW <= 0) {
            destW = img.getWidth();
        }
        if (destH <= 0) {
            destH = img.getHeight();
        }

        // The clip limits drawing to the destination rectangle, so srcX and srcY select a region
        // of a larger image.
        g.setClip(x, y, destW, destH);
        GraphicsUtil.drawImage(g, img, x - srcX, y - srcY, 0);
        GraphicsUtil.setFont(g, font);
        GraphicsUtil.setColor(g, color);

        if ((textAnchor & Graphics.HCENTER) != 0) {
            // Anchor 133 from drawMenu has the HCENTER bit, so menu labels are centred in the bar.
            x += destW / 2;
        }

        GraphicsUtil.drawString(g, text, x, y + destH / 2, textAnchor | Graphics.VCENTER);
        // Reset clip to the full canvas
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // =========================================================================
    // drawItem
    // =========================================================================

    /**
     * Draws a single item with an optional image and optional text label.
     *
     * <p>Used for the title and bottom images of the menu screen.</p>
     *
     * @param g         the graphics context
     * @param x         left position
     * @param y         top position
     * @param width     total item width; 0 = full canvas width (image only) or
     *                  image + margin + text width, centred on the canvas
     * @param height    item height; 0 = image height
     * @param img       image, or null for text-only mode
     * @param srcX      x offset into {@code img}
     * @param srcY      y offset into {@code img}
     * @param imgW      image blit width; 0 = Image.getWidth()
     * @param imgH      image blit height; 0 = Image.getHeight()
     * @param label     optional text; null for image-only items
     * @param textColor text colour
     * @param margin    horizontal margin between image and text
     */
    public static void drawItem(Graphics g, int x, int y, int width, int height,
                                Image img, int srcX, int srcY, int imgW, int imgH,
                                String label,
                                int textColor, int margin) {
        GraphicsUtil.setColor(g, textColor);

        if (img != null) {
            if (imgW == 0) {
                imgW = img.getWidth();
            }
            if (imgH == 0) {
                imgH = img.getHeight();
            }
            if (height == 0) {
                height = imgH;
            }

            if (label == null) {
                // Image-only: centre in the item rect
                if (width == 0) {
                    width = screenWidth;
                }
                // Image-only items are centred in the item rectangle and clipped to imgW by imgH.
                g.setClip(x + (width - imgW) / 2,
                        y + (height - imgH) / 2,
                        imgW, imgH);
                GraphicsUtil.drawImage(g, img,
                        x + width / 2,
                        y + height / 2,
                        7);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                // Image + text: auto-centre the combined width
                if (width == 0) {
                    // Width 0 centres image, margin and text together on the screen; the text is
                    // right-aligned to the end of that width.
                    width = imgW + margin + GraphicsUtil.stringWidth(mainFont, label);
                    x += (screenWidth - width) / 2;
                }
                g.setClip(x, y, imgW, imgH);
                GraphicsUtil.drawImage(g, img, x - srcX, y - srcY, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                GraphicsUtil.drawString(g, label,
                        x + width - GraphicsUtil.stringWidth(mainFont, label),
                        y + imgH / 2,
                        134);
            }
        } else if (label == null) {
            // Null image and null label -- no-op
        } else {
            // Text-only
            GraphicsUtil.drawString(g, label, x, y, 135);
        }
    }

    // =========================================================================
    // moveCursor
    // =========================================================================

    /**
     * Moves {@link #cursor} through the {@code items} array in the direction
     * indicated by {@code keyCode}, or applies the current item on
     * fire/confirm.
     *
     * <p>Skips negative entries, and on the main menu also item 4 while
     * {@link #gameStarted} is 0 and item 12 while {@link Strings#getCount()}
     * is at most 1.</p>
     *
     * @param keyCode key code from {@link #lastKey}
     * @param items   menu items array to navigate
     * @param useLR   1 to let right/left move like down/up
     */
    public static void moveCursor(int keyCode, byte[] items, byte useLR) {
        if (KeyInput.isDown(keyCode) || (useLR == 1 && KeyInput.isRight(keyCode))) {
            // Advance cursor, wrapping at the end
            while (true) {
                // Stays in range because both item arrays begin and end with a -1 separator: the
                // cursor never stops there and is reset at the last index before the next
                // increment.
                cursor++;
                if (items[cursor] >= 0) {
                    // Items 4 and 12 are hidden only on the main menu; the mode-selection array
                    // holds neither.
                    if ((screenState != 1 || items[cursor] != 4 || gameStarted != 0)
                            && (screenState != 1 || items[cursor] != 12 || Strings.getCount() > 1)) {
                        break;
                    }
                }
                // Example on the main menu with no game started: from index 7 (item 5) the cursor
                // passes index 8 (separator), wraps to 0, skips index 1 (item 4, hidden) and stops
                // at index 2.
                if (cursor == items.length - 1) {
                    cursor = 0;
                }
            }
        } else if (KeyInput.isUp(keyCode) || (useLR == 1 && KeyInput.isLeft(keyCode))) {
            // Retreat cursor, wrapping at the start
            while (true) {
                // Mirror of the downward step: index 0 is a separator, so reaching it resets the
                // cursor to the last index and the next decrement lands on the last real entry.
                cursor--;
                if (items[cursor] >= 0) {
                    if ((screenState != 1 || items[cursor] != 4 || gameStarted != 0)
                            && (screenState != 1 || items[cursor] != 12 || Strings.getCount() > 1)) {
                        break;
                    }
                }
                if (cursor == 0) {
                    cursor = items.length - 1;
                }
            }
        } else if (KeyInput.isAction(keyCode) || KeyInput.isConfirm(keyCode)) {
            // The item value itself is the requested state; on the mode screen changeScreen turns
            // 127 into "back" and any other value into a game start.
            changeScreen(items[cursor]);
        }
    }

    // =========================================================================
    // menuLabel
    // =========================================================================

    /**
     * Returns the localised label for a menu item.
     *
     * <p>On the main menu (state 1): -1 → "n/a"; 4 → "mre" when
     * {@link #gameStarted} is 1, otherwise an empty label (and the cursor is
     * set to 2); 2 → "mst"; 3 → "mhe"; 10 → "mso" followed by "on"/"off";
     * 12 → "mla"; 5 → "mqu"; other items come from
     * {@link GameMenu#getMenuLabel(int, int)}.</p>
     *
     * <p>On the mode-selection screen (state 20): "mmo" + index below 127,
     * "mba" otherwise.  Other states use {@link GameMenu#getMenuLabel}.</p>
     *
     * @param index the menu item
     * @return the localised label string
     */
    private static String menuLabel(int index) {
        if (screenState == 1) {
            if (index == -1) {
                return "n/a";
            }
            if (index == 4) {
                if (gameStarted == 1) {
                    return Strings.getString("mre");
                }
                // Asking for the hidden resume label also moves the cursor to the start entry.
                cursor = 2;
                return "";
            }
            if (index == 2) {
                return Strings.getString("mst");
            }
            if (index == 3) {
                return Strings.getString("mhe");
            }
            if (index == 10) {
                StringBuffer label = new StringBuffer(Strings.getString("mso"));
                label.append(" ");
                label.append(Strings.getString(soundMuted == 1 ? "off" : "on"));
                return label.toString();
            }
            if (index == -1) {
                return Strings.getString("msc");
            }
            if (index == 12) {
                return Strings.getString("mla");
            }
            return index == 5 ? Strings.getString("mqu") : GameMenu.getMenuLabel(index, screenState);
        }
        if (screenState == 20) {
            if (index < 127) {
                // Keys are "mmo0" to "mmo2".
                return Strings.getString("mmo" + index);
            }
            return Strings.getString("mba");
        }
        return GameMenu.getMenuLabel(index, screenState);
    }

    // =========================================================================
    // tileImage
    // =========================================================================

    /**
     * Tiles an image across the current clip rectangle, limited to the
     * screen.
     *
     * @param g       the graphics context
     * @param img     the image to tile
     * @param x       left edge of the first tile
     * @param y       top edge of the first tile
     * @param centreX 1 to shift the tiles so they are centred horizontally
     *                on the screen
     * @param centreY 1 to shift the tiles so they are centred vertically
     *                on the screen
     */
    private static void tileImage(Graphics g, Image img, int x, int y,
                                  byte centreX, byte centreY) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();

        // Offset x to centre the tiles on the screen when requested
        if (centreX == 1) {
            // Centres the partial tiles: screen 176 and tile 32 give remainder 16 and a shift of
            // -8, leaving 24 px of cut-off tile at both edges.
            int remainder = screenWidth % imgW;
            if (remainder != 0) {
                x += (remainder - imgW) / 2;
            }
        }

        // Offset y to centre the tiles on the screen when requested
        if (centreY == 1) {
            int remainder = screenHeight % imgH;
            if (remainder != 0) {
                y += (remainder - imgH) / 2;
            }
        }

        // Skip the tiles that lie entirely before the clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();

        // Jumps over whole tiles lying before the clip: clipY 100, y -20 and tile 32 give y += 96,
        // so the first row starts at 76 and still covers 100. Applied only for a positive clip
        // start.
        if (clipX > 0 && clipX > x) {
            x += (clipX - x) / imgW * imgW;
        }
        if (clipY > 0 && clipY > y) {
            y += (clipY - y) / imgH * imgH;
        }

        // Tiling stops at the clip or the screen edge, whichever comes first.
        int tileX = x;
        while (tileX < clipRight && tileX < screenWidth) {
            int tileY = y;
            while (tileY < clipBottom && tileY < screenHeight) {
                GraphicsUtil.drawImage(g, img, tileX, tileY, 0);
                tileY += imgH;
            }
            tileX += imgW;
        }
    }

    // =========================================================================
    // paintMascot
    // =========================================================================

    /**
     * Paints the mascot image in the bottom-right corner.
     *
     * <p>Nothing is drawn while {@link #scrollPixels} is negative.  From
     * 7.5 s after {@link #idleStartTime} the image slides down by one pixel
     * per 125 ms; once it is fully off-screen {@link #scrollPixels} becomes
     * -1 and {@link #idleStartTime} 0.</p>
     *
     * <p>The clip rect is restored after drawing.</p>
     *
     * @param g the graphics context
     */
    private static void paintMascot(Graphics g) {
        // -1 hides the mascot until changeScreen sets scrollPixels back to 0.
        if (scrollPixels < 0) {
            return;
        }

        // Draw with a full-canvas clip
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Drawn with a full-canvas clip so the caller's clip cannot cut it; the clip is put back
        // afterwards.
        g.setClip(0, 0, screenWidth, screenHeight);

        // slide down off-screen after 7.5 s
        if (idleStartTime != 0L) {
            // Slides one pixel per 125 ms once 7.5 s have passed since the first key: a 40 px
            // image is gone after 7.5 + 40 * 0.125 = 12.5 s. Without a running timer it stays
            // where it is.
            long elapsed = System.currentTimeMillis() - idleStartTime;
            if (elapsed > 7500L) {
                scrollPixels = (int) ((System.currentTimeMillis() - idleStartTime - 7500L) / 125L);
            }
            // Once fully below the screen, the mascot is hidden until the next screen change.
            if (scrollPixels >= mascotImage.getHeight()) {
                // Mascot is fully off-screen: reset state
                scrollPixels = -1;
                idleStartTime = 0L;
                return;
            }
        }

        GraphicsUtil.drawImage(g, mascotImage,
                (screenWidth - mascotImage.getWidth()),
                (screenHeight - mascotImage.getHeight()) +
                        scrollPixels,
                0);

        // Restore the clip rect
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // =========================================================================
    // loadSaveData
    // =========================================================================
    private static byte loadSaveData() {
        byte[] recordData;

        recordData = GraphicsUtil.loadRecord("Cfg");
        // Without a "Cfg" record the defaults stay and 0 is returned.
        if (recordData == null) {
            return 0;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
        DataInputStream dis = new DataInputStream(bais);
        byte hasData = 0;

        try {
            // A first byte of 0 counts as no data. Fields are read in the order saveSettings
            // writes them; change both together.
            if (dis.readByte() != 0) {
                // "Cfg" format:
                //   version byte (non-zero)
                //   selectedItem int
                //   soundMuted byte
                //   settingsByte
                //   playerPrefix UTF string
                //   GameMenu state
                selectedItem = dis.readInt();
                soundMuted = dis.readByte();
                settingsByte = dis.readByte();
                playerPrefix = dis.readUTF();
                GameMenu.loadState(dis);
                // 1 only when every field was read; after an exception the fields read so far keep
                // their new values and 0 is returned.
                hasData = 1;
            }
        } catch (Exception ex) {
        }

        try {
            dis.close();
        } catch (Exception ex) {
        }
        try {
            bais.close();
        } catch (Exception ex) {
        }
        return hasData;
    }

    // =========================================================================
    // saveSettings
    // =========================================================================

    /**
     * Serialises the current settings to the "Cfg" record.
     *
     * <p>Called after the sound is toggled, after a list entry is applied,
     * and by {@link #run()} on quit.</p>
     *
     * <p>The format is: version byte (1), selectedItem int, soundMuted,
     * settingsByte, playerPrefix UTF string, then the GameMenu state written
     * by {@link GameMenu#save(java.io.DataOutputStream)}.</p>
     */
    public static void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // "Cfg" format version byte
            dos.writeByte(1);

            // Core settings
            dos.writeInt(selectedItem);
            dos.writeByte(soundMuted);
            dos.writeByte(settingsByte);
            dos.writeUTF(playerPrefix);

            // Append GameMenu state
            GameMenu.save(dos);

            // settingsStored is set only after the record was written without an exception; errors
            // are swallowed.
            GraphicsUtil.saveRecord("Cfg", baos.toByteArray());
            settingsStored = 1;
        } catch (Exception ex) {
        }

        try {
            dos.close();
        } catch (Exception ex) {
        }
        try {
            baos.close();
        } catch (Exception ex) {
        }
    }


    // =========================================================================
    // drawScroller
    // =========================================================================

    /**
     * Draws two columns of arrow characters flanking a label, coloured from
     * {@code colors} in a cycling pattern.
     *
     * @param g                  the graphics context
     * @param arrowCount         number of arrows per side; 0 = as many as fit
     *                           left of the text
     * @param leftArrow          character drawn on the left
     * @param rightArrow         character drawn on the right
     * @param y                  y position of the arrow row
     * @param gap                distance subtracted from the text start
     * @param label              the label the arrows flank
     * @param colors             the cycling arrow colour array
     * @param mirrored           swaps the arrows and the colour direction
     * @param recomputeStart     1 to recompute {@link #textStartX} from the
     *                           label width
     * @param areaWidth          width of the area the label is centred in
     * @param areaX              x offset of that area
     */
    private static void drawScroller(Graphics g, int arrowCount, char leftArrow,
                                     char rightArrow, int y, int gap,
                                     String label, int[] colors,
                                     boolean mirrored, byte recomputeStart,
                                     int areaWidth, int areaX) {
        // Measured here only while charWidth is 0; loadMenuAssets and measureFonts set it
        // beforehand, and then the characters passed in are not measured.
        if (charWidth == 0) {
            charWidth = Math.max(
                    GraphicsUtil.charWidth(mainFont, leftArrow),
                    GraphicsUtil.charWidth(mainFont, rightArrow));
        }

        // Recompute textStartX from the text width when requested
        if (recomputeStart == 1) {
            // Centres the label in the area: an area 176 wide at x 0 and a label 80 wide give
            // textStartX 48. Calls with recomputeStart 0 reuse the value from the last call with
            // 1.
            textStartX = (areaWidth -
                    GraphicsUtil.stringWidth(GraphicsUtil.getFont(g), label)) / 2
                    + areaX;
        }

        // arrowCount == 0: as many arrows as fit left of the text
        if (arrowCount == 0) {
            // Enough arrows to reach the left edge: textStartX 48 and charWidth 6 give 48 / 6 + 1
            // = 9.
            arrowCount = textStartX / charWidth + 1;
        }

        // Advance the colour animation position
        wheelPosition++;
        // wheelPosition is shared by every call, so each call shifts the colour pattern by one;
        // with a one-element colour array the index stays 0.
        wheelPosition = wheelPosition % colors.length;

        // Mirror the arrows
        if (mirrored) {
            char tmp = leftArrow;
            leftArrow = rightArrow;
            rightArrow = tmp;
        }

        // Colour positions for the two columns
        int rPos = wheelPosition;
        // The right column starts arrowCount steps ahead and counts down while the left counts up,
        // so both sides use the same colour at the same distance from the label.
        int rRight = wheelPosition + arrowCount;
        while (rRight >= colors.length) {
            rRight -= colors.length;
        }

        int charX = (textStartX - gap) + textShift;

        // Draw each flanking column
        for (int k = 0; k < arrowCount; k++) {
            rPos++;
            rPos = rPos % colors.length;
            rRight--;
            if (rRight < 0) {
                rRight = colors.length - 1;
            }

            int lColor, rColor;
            if (mirrored) {
                lColor = rRight;
                rColor = rPos;
            } else {
                lColor = rPos;
                rColor = rRight;
            }

            // Left arrows end just before charX; right arrows mirror them about the screen centre
            // (screenWidth, not areaWidth). Example: screenWidth 176, textStartX 48, gap 3,
            // charWidth 6, two arrows: left at 33 and 39, right at 131 and 137, just past the
            // label end at 128.
            int lCharX = charX + (k - arrowCount) * charWidth;
            int rCharX = (screenWidth + k * charWidth) - charX;

            GraphicsUtil.setColor(g, colors[lColor]);
            GraphicsUtil.drawChar(g, leftArrow, lCharX, y, 0);

            GraphicsUtil.setColor(g, colors[rColor]);
            GraphicsUtil.drawChar(g, rightArrow, rCharX, y, 0);
        }
    }

    // =========================================================================
    // playSound
    // =========================================================================

    /**
     * Plays a sound via {@link SoundPlayer} unless the sound is muted.  With
     * a delay of 0 a repeated request for the last sound is ignored.
     *
     * @param id                   sound ID
     * @param synchronizationDelay value passed to the player; 0 records
     *                             {@code id} in {@link #soundRequest}
     */
    public static void playSound(int id, int synchronizationDelay) {
        // Repeated delay-0 requests for the sound last started are dropped, e.g. the title music
        // requested again while it plays. The markers -2 (after stopSound) and -1 (after a delayed
        // sound) never match an ID of 0 or more, so the next request plays.
        if (synchronizationDelay == 0) {
            if (soundRequest == id) {
                return;
            }
        }
        // Requests before loadResources creates the player are ignored.
        if (soundPlayer == null) {
            return;
        }
        // While muted soundRequest is not updated, so a muted request does not suppress the same
        // sound later.
        if (soundMuted == 0) {
            soundRequest = id;
            soundPlayer.play(id, synchronizationDelay);
        }

        // A delayed sound clears the record, so the next delay-0 request plays even for the same
        // ID; -2 is left as it is.
        if (synchronizationDelay != 0) {
            if (soundRequest > -1) {
                soundRequest = -1;
            }
        }
    }

    // =========================================================================
    // stopSound
    // =========================================================================

    /**
     * Stops any currently playing sound.  Only resets {@link #soundRequest}
     * if {@link #soundPlayer} is null.
     */
    public static void stopSound() {
        // Reset even without a player, so the next delay-0 request is never suppressed after a
        // stop.
        soundRequest = -2;
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }
}
