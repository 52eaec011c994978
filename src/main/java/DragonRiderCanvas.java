/*
 * Runs a side-scrolling flying game on one MIDP GameCanvas. startGameLoop schedules a task every
 * 75 ms, and each call of run performs one frame: it turns the elapsed time into a fixed-point
 * step, applies the one key press that keyPressed buffered, advances whatever screen the state
 * field selects, and then repaints synchronously. Menus, text screens, name entry and the play
 * field all share this state machine, and paint picks its drawing from the same state value.
 * During play, two 176-pixel tile layers leapfrog ahead of the camera and are refilled by a seeded
 * random walk that also places pooled enemies and a bonus item. High scores sit in a five-entry
 * record store that is rewritten in full on each change, and the static fixed-point helpers are
 * configured once at class load.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements RecordComparator so that this same object can order high-score records when the store
 * is enumerated. Runnable's run is the per-frame step.
 */
public final class DragonRiderCanvas extends GameCanvas implements Runnable, RecordComparator {
    // -------------------------------------------------
    // private constants
    // -------------------------------------------------
    //game states
    private static final int ST_SOUND_PROMPT = -2;
    private static final int ST_LOGO = -1;
    /**
     * States 0 to 4 double as row indexes into the three menu tables, so resetMenu and paint can
     * read menus[state]. The menu branches in run test the range ST_TITLE..ST_CHOICE_NEWGAME for
     * the same reason, so renumbering these would break both.
     */
    private static final int ST_TITLE = 0;
    private static final int ST_MAIN = 1;
    private static final int ST_CHOICE_SOUND = 2;
    private static final int ST_CHOICE_LANGUAGE = 3;
    private static final int ST_CHOICE_NEWGAME = 4;
    private static final int ST_HELP = 10;
    private static final int ST_ABOUT = 11;
    private static final int ST_NAME = 12;
    private static final int ST_SCORE = 13;
    private static final int ST_GAME = 20;
    private static final int ST_OVER = 21;
    private static final int ST_CONFIRM_LEAVE = 22;
    private static final int ST_CONFIRM_EXIT = 23;
    private static final int ST_PAUSE = 30;
    private static final int ST_EXPIRED = 50;
    /**
     * Codes passed to setFontSize, which only changes the charSize and fontHeight metrics used for
     * layout.
     */
    private static final int FONT_MEDIUM = 0;
    private static final int FONT_SMALL = 1;
    //highest value of a bonus pickup
    private static final int MAX_PICKUP = 2000;

    private GameMIDlet midlet;
    private boolean running;
    private int state;
    /**
     * 0 selects the traditional-character tables, 1 the simplified ones, and any other value the
     * English ones. The language menu stores its selected row index here directly, so the order of
     * that menu's entries must match these codes.
     */
    private int language = 2;
    //dragon is breathing fire
    private boolean breathingFire = false;
    //animation frame sequences
    private int[] crashFrames = {18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20, 21, 21, 21, 21};
    /**
     * crashFrames repeats each frame number four times, so the crash animation shows a new picture
     * only every fourth nextFrame call. catchFrames is given to a burned enemy, and the enemy loop
     * hides that enemy when the last entry is reached.
     */
    private int[] catchFrames = {4, 4, 5, 5, 6, 6};
    //soft key label positions
    private int softKeyLeftX, softKeyRightX, softKeyY;
    /**
     * Chooses which splash image ST_LOGO shows, 0 or 1.
     */
    private int splashIndex;
    private Image[] splashImages;
    //start time of the logo and game over screens
    private long stateStartTime;
    //key pressed but not yet handled
    private int pendingKey;
    /**
     * pendingKey and keyPending are written by keyPressed and consumed once by run. If two keys
     * arrive between frames, only the later one is handled.
     */
    private boolean keyPending;
    //scrolling help text variables
    private static int linesPerPage;
    /**
     * Page layout for wrapped text. wrapText sets wrappedLines and totalLines. linesPerPage is
     * recalculated by drawScrollingText during paint, and run reads it to limit scrolling, so the
     * scroll limits follow the page that was last painted.
     */
    private static int totalLines;
    private static String[] wrappedLines;
    private static int charSize;
    private static int fontHeight;
    private static int scrollLine;
    //special situations
    private boolean fellOff = false;
    /**
     * fellOff is set once the dead dragon drops below y 220, and it gates the result message in
     * paint. hitThisFrame records an enemy collision without fire during the current frame.
     */
    private boolean hitThisFrame = false;
    //Menu items
    private String[][] traditionalMenus = {
            {"\u958b\u59cb", "\u5206\u6578", "\u8072\u97f3", "\u8a9e\u8a00", "\u5e6b\u52a9", "\u95dc\u65bc", "\u9000\u51fa"},
            {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u96e2\u958b"},
            {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8"},
            {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587"},
            {"\u7e7c\u7e8c", "\u65b0\u904a\u6232"}
    };
    private String[][] simplifiedMenus = {
            {"\u5f00\u59cb", "\u5206\u6570", "\u58f0\u97f3", "\u8a9e\u8a00", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"},
            {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u79bb\u5f00"},
            {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8"},
            {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587"},
            {"\u7ee7\u7eed", "\u65b0\u6e38\u620f"}
    };
    /**
     * In every table, row 0 is the title menu, 1 the pause menu, 2 the sound levels, 3 the
     * languages and 4 the continue/new-game pair, matching state codes 0 to 4. An index in row 2
     * also becomes volLevel, and an index in row 3 also becomes the language code.
     */
    private String[][] menus = {
            /* English menus*/
            {"PLAY GAME", "HIGHSCORES", "SOUNDS", "LANGUAGE", "HELP", "ABOUT", "EXIT"},
            {"RESUME", "SOUNDS", "QUIT"},
            {"OFF", "LOW", "MEDIUM", "HIGH"},
            {"TRADITIONAL CHINESE", "SIMPLIFIED CHINESE", "ENGLISH"},
            {"CONTINUE GAME", "NEW GAME"}
    };
    /**
     * In these texts '~' forces a line break when wrapText lays them out. A single space between
     * two '~' produces a line holding only that space, which works as vertical spacing.
     */
    private String traditionalAbout = " \u6d77\u5e95\u7e3d\u52d5\u54e1\u4e4b\u5947\u5e7b\u6b77\u96aa 1.0\u00a9 2009~ ~\u7248\u6b0a\u6240\u6709.~ ~\u904a\u6232\u958b\u767c\u548c\u767c\u884c: EXAMPLE STUDIO~";
    private String simplifiedAbout = " \u6d77\u5e95\u603b\u52a8\u5458\u4e4b\u5947\u5e7b\u5386\u9669 1.0\u00a9 2009 ~ ~\u7248\u6743\u6240\u6709.~ ~\u6e38\u620f\u5f00\u53d1\u548c\u53d1\u884c :EXAMPLE STUDIO~";
    private String englishAbout = " DRAGON RIDER VERSION 1.0 ~ [C] 2009 ALL RIGHTS RESERVED.~ ~GAME DEVELOPED AND PUBLISHED BY EXAMPLE STUDIO~";
    private String traditionalHelp = "\u5118\u53ef\u80fd\u6e38\u5f97\u8d8a\u9060\u8d8a\u597d.~ \u5c0f\u5fc3\u9031\u906d\u7684\u6575\u4eba,\u6309\u4efb\u4e00\u9375\u958b\u59cb\u98db\u884c~\u6309\u5c04\u64ca\u9375\u4f86\u5674\u5c04\u706b\u7130.~\u6309\u5de6\u53f3\u8edf\u9375\u53ef\u66ab~\u505c\u904a\u6232";
    private String simplifiedHelp = "\u5c3d\u53ef\u80fd\u7684\u98de\u7684\u8d8a\u8fdc\u8d8a\u597d. ~\u5c0f\u5fc3\u5468\u906d\u7684\u654c\u4eba.~\u6309\u4efb\u4e00\u952e\u5f00\u59cb\u98de\u884c. ~\u6309\u5c04\u51fb\u952e\u6765\u55b7\u5c04\u706b\u7130.~\u6309\u5de6\u53f3\u8f6f\u952e\u53ef\u6682~\u505c\u6e38\u620f";
    private String englishHelp = "FLY AS FAR AS YOU CAN. AVOID ENEMIES.PRESS ANY KEY TO FLY UP. PRESS FIRE KEY TO BREATHE FIRE.~PRESS LSK/RSK TO PAUSE THE GAME.";
    private String traditionalLeaveConfirm = "\u78ba\u8a8d\u96e2\u958b\u904a\u6232?";
    private String simplifiedLeaveConfirm = "\u786e\u8ba4\u79bb\u5f00\u6e38\u620f?";
    private String englishLeaveConfirm = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    private String traditionalExitConfirm = "\u78ba\u8a8d\u9000\u51fa\u904a\u6232?";
    private String simplifiedExitConfirm = "\u786e\u8ba4\u9000\u51fa\u6e38\u620f ?";
    private String englishExitConfirm = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    private String traditionalSoundPrompt = "\u904a\u6232\u9032\u884c\u4e2d\u958b\u8072\u97f3?";
    private String simplifiedSoundPrompt = "\u6e38\u620f\u8fdb\u884c\u4e2d\u5f00\u58f0\u97f3?";
    private String englishSoundPrompt = "DO YOU WANT SOUND IN THE GAME?";
    /**
     * Set by resetMenu from the current state's menu row. It bounds the wrap-around of menuIndex.
     */
    private int itemCount;
    //menu start position
    private int menuStartY;
    //selected menu item
    private int menuIndex;
    /**
     * Slot 0 holds the highest score and slot 4 the lowest, because loadHighScores enumerates in
     * ascending order and fills the slots from index 4 downward.
     */
    private String[] highScoreNames;
    private int[] highScores;
    /**
     * The store is closed after every load or save, so each later access must reopen it first.
     */
    private RecordStore recordStore;
    private Image sceneImage;
    private Image dragonTypeImage;
    private Image titleImage;
    private Image arrowImage;
    // Sound option
    private int soundSelect;
    //currently selected language
    private int languageSelect;
    /**
     * One Player per entry of soundFiles, in the same order. The indexes passed to playSound are
     * positions in this array.
     */
    private Player[] sounds;
    //1 when the screen was opened from the pause menu or after entering a name
    private int openedFromGame;
    // When paused keep the last frame time so we do not jump after being paused
    private long frameClockTime;
    /**
     * Saved by hideNotify so that handleSelect on the pause screen can return to it.
     */
    private int stateBeforePause;
    //cursor for menu item
    private Sprite menuItemCursor;
    /**
     * Fixed-rate timer created by startGameLoop.
     */
    private Timer gameTicker;
    //maximum length of name entry for high scores
    private static int maxNameLength = 6;
    //set while a name is being entered
    private boolean nameInput;
    /**
     * Fixed at six characters and padded with spaces. The whole array, padding included, becomes
     * the saved name.
     */
    private char[] nameText = {' ', ' ', ' ', ' ', ' ', ' '};
    /**
     * Count of characters entered, which is also the index where the next letter is written.
     */
    private int nameLength;
    /**
     * Number of taps of the same key so far. It picks which letter of that key's group replaces
     * the last character.
     */
    private int repeatCount;
    /**
     * The previous key. Together with keyTimeOut, it decides whether another press cycles the last
     * letter or appends a new one.
     */
    private int lastKey = -1;
    /**
     * Time until which a repeated press of lastKey cycles the letter instead of appending.
     */
    private long keyTimeOut;
    //time within which the same key cycles through its letters
    private static long keyRepeatDelay = 1000L;
    //fly up key is held
    private boolean flyUp;

    // -------------------------------------------------
    // private data members
    // -------------------------------------------------
    private LayerManager layers;
    /**
     * Count of terrain parts generated. The ceiling starts after four parts and bonus items after
     * six.
     */
    private int terrainSteps;
    /**
     * Frame time in seconds as a fixed-point value with power_Shift fractional bits. It is passed
     * to every sprite and animator update.
     */
    private int scrollDelta;
    private Image dragonBase;
    private GameSprite dragon;
    /**
     * Horizontal pixels the dragon moved this frame. The camera, backgrounds and terrain all
     * advance by this amount.
     */
    private int dragonDx;
    private SpriteAnimator dragonAnimator;
    private boolean dead;
    private boolean flyingUp;
    private Image flyImage;
    private GameSprite bonusItem;
    /**
     * Time in milliseconds, truncated to int, until which the bonus item keeps pace with the
     * dragon. 0 means the hold has not started yet.
     */
    private int timer;
    private SpriteAnimator bonusAnimator;
    private Image pointsImage;
    /**
     * Shared by the four bubble animators. scoreAnimator points at the one chosen by the bonus
     * value that was collected.
     */
    private Sprite scoreBubble;
    private SpriteAnimator animator4;
    private SpriteAnimator animator8;
    private SpriteAnimator animator12;
    private SpriteAnimator animator0;
    private SpriteAnimator scoreAnimator;
    private Image enemyImage;
    private GameSprite[] enemies;
    private SpriteAnimator[] enemyAnimators;
    /**
     * Records, per enemy slot, which side that enemy was placed on.
     */
    private boolean[] prevEnemyTop;
    /**
     * Alternates enemy placement between floor and ceiling.
     */
    private boolean nextOnTop;
    /**
     * World x of the last spawned enemy, used to space new ones.
     */
    private int lastObstacleX;
    private Image bgImage;
    private Sprite bg1;
    private Sprite bg2;
    /**
     * Whichever of bg1 and bg2 lies further left and will leave the view first.
     */
    private Sprite curBg;
    private Image tilesImage;
    private TiledLayer tiles1;
    private TiledLayer tiles2;
    /**
     * The tile layer that will be moved ahead and regenerated next.
     */
    private TiledLayer nextTiles;
    /**
     * Last slope type of the ceiling and the floor (0 down, 1 flat, 2 up). Both carry over between
     * calls so slopes join from one part to the next.
     */
    private int prevCeilingType;
    private int prevTerrainType;
    /**
     * Current ceiling row. At row 0 or above, no ceiling tiles are drawn in that column.
     */
    private int lowerRow;
    /**
     * Current floor surface row in the 13-row tile layer. generateTerrain keeps it between 9 and
     * 12.
     */
    private int upperRow;
    /**
     * Minimum row spacing used when choosing ceiling slopes and spawning enemies. It is set from
     * distScore each frame, from 10 down to 7.
     */
    private int gap;
    /**
     * Per-column floor and ceiling rows of the most recently generated part, read when placing
     * enemies on that part.
     */
    private int[] floorRows;
    private int[] ceilingRows;
    /**
     * distScore comes from horizontal distance and bonusScore from pickups. Their sum is the score
     * checked against the table.
     */
    private int distScore, bonusScore, bestScore;
    private int bonusValue;
    /**
     * Camera position in world pixels and view size, applied to the LayerManager each frame.
     */
    private int cameraX, cameraY, viewWidth, viewHeight;
    private int sceneCounter, appWidth, appHeight;
    // Data of sounds
    private String[] soundFiles = {"/fish_swim_up.mid", "fish_swim_up.mid", "fish_catch_fly.mid", "fish_die.mid"};
    /**
     * Index of the last sound started, or -1 before any has played.
     */
    private int soundIndex;
    private VolumeControl vc;
    /**
     * Volume level from 1 to 3 chosen in the sound menu. setVolume sets each player to volLevel *
     * 30.
     */
    private int volLevel;
    /**
     * Seeded from the clock in the constructor, so terrain differs from run to run.
     */
    private int randomSeed;
    /**
     * Number of fractional bits for the fixed-point helpers, applied by the static initializer.
     */
    private static int Default_Power_Shift = 13;
    private static int power_Shift = 0;
    /**
     * Has the low power_Shift bits set, and masks off the fraction part of a fixed-point value.
     */
    private static int fixedPointMask = 0;
    private static int digits;
    private static int scale;
    private static int oneInFixed;
    private static int Pi;
    /**
     * Each of these tables has a *_pre companion that setPowerAndShift fills with its entries
     * rescaled to power_Shift fractional bits.
     */
    private static final int[] consts = {16342350, 356589659};
    private static int[] consts_pre = new int[consts.length];
    private static final int[] consts2 = {-20110432, 79737141, 227756102, 1686557206};
    private static int[] consts2_pre = new int[consts2.length];
    private static final int[] siconsts = {1431655765, 858993459, 613566760, 477218077, 390489238, 328862160,
            317788895};
    private static int[] siconsts_pre = new int[siconsts.length];
    private static final int[] coconsts = {357913941, -5965232, 142029, -3550, 88};
    private static int[] coconsts_pre = new int[coconsts.length];

    static {
        // Runs at class load, so power_Shift, fixedPointMask and the scaled tables are ready
        // before run first uses fixed-point math.
        setPowerAndShift(Default_Power_Shift);
    }

    // -------------------------------------------------
    // Public methods
    // -------------------------------------------------

    public DragonRiderCanvas(GameMIDlet midletPointer) {
        // false keeps key events reaching keyPressed and keyReleased, which all input here depends
        // on.
        super(false);
        midlet = midletPointer;
        //initialize random number generator
        randomSeed = (int) (System.currentTimeMillis());
        setFullScreenMode(true);
        splashImages = new Image[2];
        // Must come before the cursor sprite is built, since that sprite uses dragonTypeImage. It
        // must also come before any resetMenu, which reads titleImage's height.
        loadImages(1);
        //load the menu item cursor
        menuItemCursor = new Sprite(dragonTypeImage, 60, 30);
        menuItemCursor.setFrame(0);

        //vertical placement of the soft key labels
        setFontSize(FONT_MEDIUM);
        // With the medium font height of 12, the soft key labels sit at y 220 - 12 - 6 = 202.
        softKeyY = 220 - fontHeight - 6;
        //horizontal ordinates for softkey labels
        softKeyLeftX = 6;
        // Right-aligned labels end at x 170 on the 176-pixel-wide screen.
        softKeyRightX = 170;
        highScoreNames = new String[5];
        highScores = new int[5];

        try {
            // true creates the store on first use. If opening fails, recordStore stays null, and
            // loadHighScores then only prints the exception it gets.
            recordStore = RecordStore.openRecordStore("HighScore", true);
        } catch (RecordStoreNotFoundException ex) {

        } catch (RecordStoreException ex) {
            System.out.println("Record Store Exception " + ex);
        } finally {
            //Load previous highscore
            loadHighScores();
        }
        // Pre-wraps the sound prompt so the prompt screen has its lines ready. The help, about and
        // confirm screens rewrap their own text when entered.
        if (language == 0) {
            totalLines = wrapText(traditionalSoundPrompt, 166, 1);
        } else if (language == 1) {
            totalLines = wrapText(simplifiedSoundPrompt, 166, 1);
        } else {
            totalLines = wrapText(englishSoundPrompt, 166, 1);
        }
        scrollLine = 0;
        //game initially in ST_LOGO
        state = ST_LOGO;
        splashIndex = 0;
        // Start time of the first splash image. run moves on after 2000 ms.
        stateStartTime = System.currentTimeMillis();
        // loadTextImage runs after loadImages(1) and replaces its title image with the one for the
        // current language.
        loadSounds();
        loadTextImage();
    }

    //****************************************
    //Start game timer and loop
    //****************************************
    public final void startGameLoop() {
        // running must be true before the first tick, because run destroys the midlet as soon as
        // it finds the flag false.
        running = true;
        gameTicker = new Timer();
        // Period of 75 ms starting at once. run measures the real interval itself, so a late tick
        // simply gives a larger step.
        gameTicker.scheduleAtFixedRate(new GameLoopTask(this, this), 0L, 75L);
    }

    /**
     * One frame: measure the elapsed time, apply at most one buffered key, advance the current
     * state, then repaint and wait for the paint to finish. Once running is false, the call
     * instead destroys the midlet and drops the images. Any exception is printed and swallowed, so
     * one bad frame does not stop later ticks.
     */
    public final void run() {
        try {
            if (running) {
                long now;
                //
                //Calculate how much time has passed
                //
                now = System.currentTimeMillis();
                // Gaps over 100 ms, such as after a stall, are cut to 100 ms. Example: 75 ms
                // becomes toFixed(75) = 614400 divided by toFixed(1000) = 8192000, which
                // fixedDivide returns as 614, about 0.075 s in 13-bit fixed point.
                scrollDelta = (int) (now - frameClockTime);
                //limit the step after a long pause
                if (scrollDelta > 100) {
                    scrollDelta = 100;
                }
                //frame time in seconds as a fixed-point number
                scrollDelta = fixedDivide(toFixed(scrollDelta), toFixed(1000));
                frameClockTime = now;
                //
                //Read keypresses
                //
                if (keyPending) {
                    keyPending = false;
                    // Key code -6 goes to handleSelect in every state. Key code -7 acts as a back
                    // key whose effect depends on the state, as below.
                    if (pendingKey == -6) {
                        handleSelect();
                    } else if (pendingKey == -7) {
                        if (state == ST_HELP || state == ST_ABOUT) {
                            state = ST_TITLE;
                            resetMenu();
                        } else if (state == ST_GAME) {
                            // Pause game
                            if (!dead) {
                                // Only the state changes. frameClockTime keeps updating on every
                                // tick whatever the state, so resuming play does not produce one
                                // large step.
                                state = ST_MAIN;
                                resetMenu();
                            }
                        } else if (state == ST_NAME && nameLength > 0) {
                            // Enter the name and save the new high score
                            openedFromGame = 1;
                            // Saving needs at least one entered character. The score replaces the
                            // lowest table entry, and the store is then reread.
                            saveNewHighScore(distScore + bonusScore);
                            state = ST_SCORE;
                        } else if (state == ST_SCORE) {
                            state = ST_TITLE;
                            resetMenu();
                        } else if (state == ST_EXPIRED) {
                            //exit app
                            running = false;
                        } else if (state == ST_CONFIRM_LEAVE) {
                            //return to the pause menu
                            state = ST_MAIN;
                            resetMenu();
                        } else if (state == ST_CONFIRM_EXIT) {
                            //return to main menu
                            state = ST_TITLE;
                            resetMenu();
                        } else if (state == ST_SOUND_PROMPT) {
                            //no sound, go to logo
                            soundSelect = 0;
                            // Declining sound sets both selections to 0, while accepting it in
                            // handleSelect sets both to 1.
                            languageSelect = 0;
                            state = ST_LOGO;
                            splashIndex = 0;
                            stateStartTime = System.currentTimeMillis();
                        } else if (state == ST_CHOICE_SOUND || state == ST_CHOICE_LANGUAGE) {
                            // openedFromGame 1 returns to the pause menu, anything else to the
                            // title menu.
                            if (openedFromGame == 1) {
                                state = ST_MAIN;
                                resetMenu();
                            } else {
                                state = ST_TITLE;
                                resetMenu();
                            }
                        }
                    } else if (state != ST_GAME) {
                        // Outside play, other keys are mapped to game actions. During play, any
                        // key other than -6 or -7 sets flyUp instead.
                        switch (getGameAction(pendingKey)) {
                            case UP:
                                if (state >= ST_TITLE && state <= ST_CHOICE_NEWGAME) {
                                    // Selection wraps around: on the seven-item title menu, UP
                                    // from index 0 goes to 6, and DOWN from 6 goes to 0.
                                    if (menuIndex <= 0) {
                                        menuIndex = itemCount - 1;
                                    } else {
                                        menuIndex--;
                                    }
                                    // Moving through the sound menu applies the choice at once.
                                    // Index 0 turns sound off, and indexes 1 to 3 become volLevel
                                    // and adjust every player.
                                    if (state == ST_CHOICE_SOUND) {
                                        soundSelect = menuIndex;
                                        if (menuIndex >= 1) {
                                            volLevel = menuIndex;
                                            setVolume(0);
                                        }
                                    }
                                    // Moving through the language menu switches the language at
                                    // once and reloads the title image to match.
                                    if (state == ST_CHOICE_LANGUAGE) {
                                        languageSelect = menuIndex;
                                        language = menuIndex;
                                        loadTextImage();
                                    }
                                }

                                // Help and about texts scroll one wrapped line per press, and
                                // scrolling up stops at the first line.
                                if (state == ST_HELP || state == ST_ABOUT) {
                                    // Scroll text up
                                    if (scrollLine > 0) {
                                        scrollLine--;
                                    }
                                }

                                break;

                            case DOWN:
                                if (state >= ST_TITLE && state <= ST_CHOICE_NEWGAME) {
                                    if (menuIndex >= itemCount - 1) {
                                        menuIndex = 0;
                                    } else {
                                        menuIndex++;
                                    }
                                    if (state == ST_CHOICE_SOUND) {
                                        soundSelect = menuIndex;
                                        if (menuIndex >= 1) {
                                            volLevel = menuIndex;
                                            setVolume(0);
                                        }
                                    }
                                    if (state == ST_CHOICE_LANGUAGE) {
                                        languageSelect = menuIndex;
                                        language = menuIndex;
                                        loadTextImage();
                                    }
                                }

                                // Scrolling down stops when the last page is full. With totalLines
                                // 8 and linesPerPage 5, scrollLine stops at 3.
                                if (state == ST_HELP || state == ST_ABOUT) {
                                    // Scroll text down
                                    if (scrollLine + linesPerPage < totalLines) {
                                        scrollLine++;
                                    }
                                }
                                break;

                            case FIRE:
                                // Fire selects menu items, but not during name entry or on the
                                // yes/no screens, where only the soft keys act.
                                if (state != ST_GAME && state != ST_NAME && state != ST_CONFIRM_LEAVE && state != ST_CONFIRM_EXIT && state != ST_SOUND_PROMPT) {
                                    handleSelect();
                                }

                                break;

                            default:
                                break;
                        }
                    } else {
                        // flyUp stays set until keyReleased clears it, so a single press keeps the
                        // dragon rising until the key is let go.
                        flyUp = true;
                    }
                }
                // Per-state update, run after input handling so a state change takes effect in the
                // same frame.
                switch (state) {
                    case ST_LOGO:
                        // Switch from logo to splash screen
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            // Every 2000 ms the next splash image is shown. After the second one,
                            // the title menu opens and the splash images are released.
                            splashIndex++;
                            if (splashIndex >= 2) {
                                state = ST_TITLE;
                                resetMenu();
                                unloadImages(1);
                            }
                            stateStartTime = System.currentTimeMillis();
                        }
                        break;

                    case ST_TITLE:
                    case ST_MAIN:
                    case ST_CHOICE_SOUND:
                    case ST_CHOICE_LANGUAGE:
                    case ST_CHOICE_NEWGAME:
                        // The menu cursor animation loops over frames 0 to 7 of the dragon sheet.
                        menuItemCursor.nextFrame();
                        //check for crossing end of next frame sequence and loop
                        if (menuItemCursor.getFrame() == 8) {
                            menuItemCursor.setFrame(0);
                        }
                        break;

                    case ST_GAME:
                        // getKeyStates reports any held game key, so holding one keeps the dragon
                        // rising even without a buffered press.
                        int keyStates = getKeyStates();

                        if (!dead) {
                            // Held keys and the flyUp flag from key presses together decide
                            // whether the dragon climbs this frame.
                            flyingUp = keyStates != 0;
                            if (flyUp) {
                                flyingUp = true;
                            }

                            //update dragon status
                            dragon.setGravity(300);
                            //check for bumping against ceiling or floor
                            int oldAccelY = dragon.getAccelerationY();
                            // The flags use the reference y and the acceleration from before this
                            // frame's changes. dragHitCeiling means y is above 0 while
                            // accelerating upward, dragHitFloor means y is beyond one sprite
                            // height, and aboveScreen means y is at or above 0 while accelerating
                            // upward.
                            int dragCeilPos = dragon.getRefPixelY();
                            boolean dragHitCeiling = dragCeilPos > 0 && oldAccelY < 0;
                            boolean dragHitFloor = dragCeilPos > dragon.getHeight();
                            boolean aboveScreen = dragCeilPos <= 0 && oldAccelY < 0;

                            // While flying with one of those flags set, the upward push is -1300
                            // if the previous acceleration was positive and -650 otherwise, so a
                            // falling dragon turns around faster.
                            if (flyingUp && (dragHitCeiling || dragHitFloor)) {
                                if (oldAccelY > 0) {
                                    dragon.setAccelerationY(-1300);
                                } else {
                                    dragon.setAccelerationY(-650);
                                }
                            } else if (aboveScreen) {
                                // Sound 1 plays while the dragon is at or above the top edge and
                                // still accelerating upward.
                                playSound(1);
                            }

                            int dragPrevX = dragon.getRefPixelX();
                            dragon.update(scrollDelta);
                            // dragonDx is measured from the reference x before and after the
                            // update, rather than taken from the velocity, so it is exactly the
                            // pixels moved this frame.
                            dragonDx = dragon.getRefPixelX() - dragPrevX;

                            //select dragon animation
                            if (!flyingUp) {
                                // Animation rate is 20 while gliding and 80 while flying up. It is
                                // set only when it changes.
                                if (dragonAnimator.getFrameRate() != 20) {
                                    dragonAnimator.setFrameRate(20);
                                }
                            } else if (dragonAnimator.getFrameRate() != 80) {
                                dragonAnimator.setFrameRate(80);
                            }
                            //check for crossing end of next frame sequence and loop
                            dragon.nextFrame();
                            // Frame layout: 0 to 7 for flying, 9 to 17 for fire breath started by
                            // keyReleased, and 18 to 21 for the crash. The breath and flying
                            // ranges wrap back to 0 at their ends, and anything reaching 22 also
                            // restarts at 0.
                            if (dragon.getFrame() == 22) {
                                dragon.setFrame(0);
                            }
                            if (breathingFire) {
                                if (dragon.getFrame() == 18) {
                                    dragon.setFrame(0);
                                    breathingFire = false;
                                }
                            } else {
                                if (dragon.getFrame() == 8) {
                                    dragon.setFrame(0);
                                }
                            }
                        } else {
                            // A dead dragon drops 5 pixels per frame until it passes y 220, which
                            // enables the result text in paint.
                            if (dragon.getY() > 220) {
                                //dragon has fallen below the screen
                                fellOff = true;
                            }
                            dragon.move(0, 5);
                        }

                        // Update enemies
                        for (int i = 0; i < 4; i++) {
                            // Hidden enemies are free pool slots and are skipped.
                            GameSprite enemy;
                            enemy = enemies[i];
                            if (!enemy.isVisible()) {
                                continue;
                            }

                            // An exploding enemy plays its sequence one step per frame. It is then
                            // hidden and given its swimming sequence back so the slot can be
                            // reused.
                            if (enemies[i].exploding) {
                                //if explosion animation end is reached
                                if (enemy.getFrame() == enemy.getFrameSequenceLength() - 1) {
                                    enemies[i].exploding = false;
                                    enemy.setVisible(false);
                                    enemy.setFrameSequence(new int[]{0, 1, 2, 3});
                                } else {
                                    enemy.nextFrame();
                                }
                            } else {
                                // Live enemies advance by the same fixed-point frame time as the
                                // dragon.
                                enemyAnimators[i].update(scrollDelta);
                                enemy.update(scrollDelta);
                            }

                            //stop the movement when off-screen-y or colliding with terrain tiles
                            if (enemy.isMoving() && (enemy.getY() < 0 || enemy.getY() + 30 >= 208
                                    || enemy.collidesWith(tiles1, false) || enemy.collidesWith(tiles2, false))) {
                                // Vertical motion stops at the top edge, at y 208 minus the enemy
                                // height of 30, or on touching terrain, so enemies come to rest
                                // against the floor or ceiling.
                                enemy.setMoving(false);
                            }

                            // Remove enemies off-screen
                            if (enemy.getX() + 46 < cameraX) {
                                // An enemy is recycled once its right edge, at x + 46 (the frame
                                // width), is left of the camera.
                                enemy.setVisible(false);
                            }
                        }

                        // Bonus item
                        if (bonusItem.isVisible()) {
                            // Missing the bonus item resets its value to 250, restarting the
                            // 250/500/1000/2000 chain.
                            if (bonusItem.getX() + bonusItem.getWidth() <= cameraX) {
                                bonusItem.setVelocityX(0);
                                bonusItem.setVisible(false);
                                bonusAnimator.stop();
                                bonusValue = 250;
                            } else {
                                // Once the item is at or behind the dragon, it matches the
                                // dragon's speed for a while and then drops back to 75, so the
                                // dragon passes it. While ahead of the dragon it moves at 75,
                                // slower than the dragon's 85, so the dragon catches up.
                                if (bonusItem.getRefPixelX() <= dragon.getRefPixelX()) {
                                    if (timer == 0) {
                                        // nextRandom(3000) / 1000 is 0, 1 or 2, so the hold lasts
                                        // 3, 4 or 5 seconds from the frame the item is first
                                        // reached.
                                        timer = (int) System.currentTimeMillis() + (3 + nextRandom(3000) / 1000) * 1000;
                                    }
                                    if ((int) System.currentTimeMillis() < timer) {
                                        bonusItem.setVelocityX(dragon.getVelocityX());
                                    } else {
                                        bonusItem.setVelocityX(75);
                                    }
                                } else {
                                    bonusItem.setVelocityX(75);
                                }
                                bonusItem.update(scrollDelta);
                                bonusAnimator.update(scrollDelta);
                            }
                        }

                        // Bonus score
                        if (scoreBubble.isVisible()) {
                            // The bubble hides once it has scrolled fully past the left edge of
                            // the view.
                            if (scoreBubble.getX() + scoreBubble.getWidth() < cameraX) {
                                scoreBubble.setVisible(false);
                                scoreAnimator.stop();
                            } else {
                                scoreAnimator.update(scrollDelta);
                            }
                        }

                        if (!dead) {
                            //check for collision with enemy
                            hitThisFrame = false;
                            // Only the first visible enemy touching the dragon is handled in a
                            // frame.
                            for (int i = 0; i < 4; i++) {
                                Sprite enemy;
                                enemy = enemies[i];
                                if (!enemy.isVisible() || !enemy.collidesWith(dragon, true)) {
                                    continue;
                                }
                                // With fire active, the enemy starts exploding instead of killing
                                // the dragon. An enemy that is already exploding is not restarted.
                                if (breathingFire) {
                                    if (!enemies[i].exploding) {
                                        enemy.setFrameSequence(catchFrames);
                                        enemies[i].exploding = true;
                                    }
                                } else {
                                    hitThisFrame = true;
                                }
                                break;
                            }

                            // Check for collision with terrain
                            if (hitThisFrame || dragon.collidesWith(tiles1, true) || dragon.collidesWith(tiles2, true)) {
                                // Death: sound 3 plays, dragonDx 0 stops the camera horizontally,
                                // the crash frames are set, and the dragon drops straight down at
                                // a speed of twice its height.
                                playSound(3);
                                dragonDx = 0;
                                dead = true;
                                dragon.setFrameSequence(crashFrames);
                                dragon.setGravity(0);
                                dragon.setVelocityX(0);
                                dragon.setVelocityY(2 * dragon.getHeight());
                            }

                            // Pick bonus item
                            if (bonusItem.isVisible() && dragon.collidesWith(bonusItem, false)) {
                                bonusItem.setVisible(false);
                                bonusAnimator.stop();
                                // The value credited is the current one, which then steps 250,
                                // 500, 1000, 2000 and stays at 2000. The bubble animator chosen
                                // shows frames 8–11 after 250, 12–15 after 500, 0–3 after 1000 and
                                // 4–7 after 2000.
                                bonusScore += bonusValue;
                                switch (bonusValue) {
                                    case 250:
                                        bonusValue = 500;
                                        scoreAnimator = animator8;
                                        break;

                                    case 500:
                                        bonusValue = 1000;
                                        scoreAnimator = animator12;
                                        break;

                                    case 1000:
                                        bonusValue = MAX_PICKUP;
                                        scoreAnimator = animator0;
                                        break;

                                    case MAX_PICKUP:
                                        bonusValue = MAX_PICKUP;
                                        scoreAnimator = animator4;
                                        break;

                                    default:
                                        break;
                                }
                                scoreBubble.setVisible(true);
                                // The bubble is placed at the world top, one bubble width right of
                                // the dragon's x.
                                scoreBubble.setRefPixelPosition(dragon.getX() + scoreBubble.getWidth(), 0);
                                scoreAnimator.start();
                                playSound(2);
                            }
                        }

                        // General variables
                        distScore = dragon.getRefPixelX() / 6;
                        // distScore is the reference x divided by 6, so the start at x 45 scores
                        // 7. The gap narrows from 10 to 7 as distance grows. At 2500 it is 8,
                        // unless a bonus item is visible, in which case the check falls through to
                        // 9.
                        if (distScore >= 3000 && !bonusItem.isVisible()) {
                            gap = 7;
                        } else if (distScore >= 2000 && !bonusItem.isVisible()) {
                            gap = 8;
                        } else if (distScore >= 1000) {
                            gap = 9;
                        } else {
                            gap = 10;
                        }

                        // Camera
                        int dragTop = dragon.getY();
                        // The vertical camera keeps the dragon between the lines one third and two
                        // thirds down the view. With viewHeight 220, these lines are at cameraY +
                        // 73 and cameraY + 146.
                        int dragBottom = dragon.getY() + dragon.getHeight();
                        // When the dragon's top reaches the world top or above, the view snaps up
                        // to it so the dragon stays visible.
                        if (dragTop <= 0) {
                            cameraY = dragTop;
                        }
                        int triggerTop = cameraY + viewHeight / 3;
                        int triggerBottom = cameraY + (viewHeight << 1) / 3;
                        // The camera scrolls up only while cameraY is positive. The clamp below
                        // keeps cameraY at most 208 - viewHeight, which is -12 for a 220-pixel
                        // view.
                        if (cameraY > 0 && dragTop < triggerTop) {
                            cameraY -= triggerTop - dragTop;
                        } else if (dragBottom > triggerBottom) {
                            cameraY += dragBottom - triggerBottom;
                        }
                        if (cameraY + viewHeight > 208) {
                            cameraY = 208 - viewHeight;
                        }
                        // The horizontal camera moves by exactly the dragon's displacement, so the
                        // dragon keeps its screen x.
                        cameraX += dragonDx;
                        layers.setViewWindow(cameraX, cameraY, viewWidth, viewHeight);

                        // Background and terrain
                        if (!dead) {
                            //update scrolling background
                            bg1.move(dragonDx - 1, 0);
                            // Both backgrounds move by dragonDx - 1, so on screen they slide left
                            // one pixel per frame.
                            bg2.move(dragonDx - 1, 0);
                            // When the leftmost background is fully past the camera, it jumps two
                            // image widths ahead, beyond the other one, and the roles swap. This
                            // lets the pair repeat without end.
                            if (curBg.getX() + curBg.getWidth() <= cameraX) {
                                curBg.move(curBg.getWidth() << 1, 0);
                                curBg = curBg.equals(bg1) ? bg2 : bg1;
                            }

                            // Grow the terrain
                            if (nextTiles.getX() + 176 <= cameraX) {
                                // Each tile layer is 11 columns of 16 pixels, 176 wide. A layer
                                // fully left of the camera moves 352 pixels, past its partner, and
                                // is regenerated in place.
                                nextTiles.move(352, 0);
                                generateTerrain(nextTiles);
                                // Place enemies on the new terrain
                                for (int col = 0; col < 11; col++) {
                                    // Each column of the new part uses the rows generateTerrain
                                    // just recorded. An enemy spawns when the last one is at least
                                    // 3 to 5 dragon widths back (180 to 300 pixels with a 60-pixel
                                    // dragon) and either no ceiling row is recorded or floor and
                                    // ceiling are more than gap rows apart.
                                    boolean enemyExists = ceilingRows[col] >= 0;
                                    // No enemy if gap is too small
                                    boolean gapTooSmall = floorRows[col] - ceilingRows[col] <= gap;
                                    // No enemy if last one is too close
                                    boolean lastTooClose = nextTiles.getX() + (col << 4) - lastObstacleX < dragon.getWidth() * (3 + nextRandom(3));
                                    // Create an enemy if allowed
                                    if (!lastTooClose && (!enemyExists || !gapTooSmall)) {
                                        GameSprite enemy = null;
                                        int j;
                                        // Takes the first hidden enemy from the pool of four.
                                        for (j = 0; j < 4; j++) {
                                            enemy = enemies[j];
                                            if (!enemy.isVisible()) {
                                                //make the disabled enemy visible
                                                enemy.setVisible(true);
                                                enemy.setMoving(true);
                                                break;
                                            }
                                        }
                                        //no free enemy left
                                        if (j == 4) {
                                            // With all four enemies in use, no more spawn in this
                                            // part.
                                            break;
                                        }
                                        int enemyX = nextTiles.getX() + (col << 4);
                                        lastObstacleX = enemyX;
                                        // Placements alternate between floor and ceiling.
                                        if (nextOnTop) {
                                            // Enemy goes onto the floor
                                            enemy.setRefPixelPosition(enemyX, viewHeight - 60);
                                            // Floor enemies start at y viewHeight - 60 moving up
                                            // at 28 and are lifted two pixels at a time until
                                            // clear of the new tiles. Ceiling enemies start at y
                                            // 30 moving down at 28 and are pushed down the same
                                            // way.
                                            enemy.setVelocityY(-28);
                                            // Move enemy up until it no longer collides with a tile
                                            while (enemy.collidesWith(nextTiles, false)) {
                                                enemy.move(0, -2);
                                            }
                                            prevEnemyTop[j] = nextOnTop;
                                            nextOnTop = false;
                                        } else { // Enemy goes onto the ceiling
                                            enemy.setRefPixelPosition(enemyX, 30);
                                            enemy.setVelocityY(28);
                                            // Move enemy down until it no longer collides with a tile
                                            while (enemy.collidesWith(nextTiles, false)) {
                                                enemy.move(0, 2);
                                            }
                                            prevEnemyTop[j] = nextOnTop;
                                            nextOnTop = true;
                                        }
                                    }
                                }
                                // Place a bonus item on the new terrain
                                if (terrainSteps > 5 && !bonusItem.isVisible()) {
                                    // A bonus item appears only after more than five parts and
                                    // while none is out. It is placed at the right end of the new
                                    // part at the world top, and timer 0 restarts its hold period.
                                    bonusItem.setRefPixelPosition(nextTiles.getX() + 176 - bonusItem.getWidth(), 0);
                                    bonusItem.setVisible(true);
                                    timer = 0;
                                    bonusAnimator.start();
                                }
                                // Prepare for next part
                                nextTiles = nextTiles.equals(tiles1) ? tiles2 : tiles1;
                            }
                        }

                        break;

                    case ST_OVER:
                        // Switch to submit score state
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            // After two seconds on the game-over screen, isHighScore chooses
                            // between name entry and the score table.
                            if (isHighScore(0)) {
                                state = ST_NAME;
                                // Erase former name
                                for (int i = maxNameLength - 1; i >= 0; i--) {
                                    nameText[i] = ' ';
                                }
                                nameLength = 0;
                                nameInput = true;
                            } else {
                                state = ST_SCORE;
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Request repaint and back buffer swap
                repaint();
                // serviceRepaints blocks until paint has finished, so each frame's state is drawn
                // before the next tick changes it.
                serviceRepaints();

                if (isShown() && soundSelect >= 1 && state != ST_SOUND_PROMPT && state != ST_MAIN && state != ST_PAUSE && state != ST_GAME) {
                    sounds[0].getState();
                }
            } else {
                // Reached on the first tick after running becomes false, from the exit prompt or
                // the expired screen.
                midlet.destroyApp(true);
                unloadImages(2);
            }

        } catch (Exception e) {
            System.out.println(" Exception in the main thread " + e.getMessage());
        }

    }

    // -------------------------------------------------
    // Rendering
    // -------------------------------------------------
    public final void paint(Graphics g) {
        // Every frame clears the full 176x220 screen to black and then draws only the current
        // state.
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        switch (state) {
            case ST_SOUND_PROMPT:
            case ST_HELP:
            case ST_ABOUT:
            case ST_CONFIRM_LEAVE:
            case ST_CONFIRM_EXIT:
                setFontSize(FONT_SMALL);
                g.drawImage(this.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                // The yes/no prompts start their wrapped text at 110 - fontHeight, near the
                // middle. Help and about start below a heading under the title image.
                if (state != ST_HELP && state != ST_ABOUT) {
                    g.translate(5, 0);
                    // Scroll text
                    drawScrollingText(g, 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, 0, 220 - (12 + titleImage.getHeight() + 10 + 12 + 6));
                    g.translate(-5, 0);

                    if (language == 0) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u662f", "\u5426");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                } else {
                    String title = "";
                    if (state == ST_HELP) {
                        if (language == 0) {
                            title = "\u5e6b\u52a9";
                        } else if (language == 1) {
                            title = "\u5e2e\u52a9";
                        } else {
                            title = "HELP";
                        }
                    }
                    if (state == ST_ABOUT) {
                        if (language == 0) {
                            title = "\u95dc\u65bc";
                        } else if (language == 1) {
                            title = "\u5173\u4e8e";
                        } else {
                            title = "ABOUT";
                        }
                    }
                    g.translate(5, 0);
                    setFontSize(FONT_MEDIUM);
                    drawOutlinedText(g, title, 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0, false);
                    setFontSize(FONT_SMALL);
                    drawScrollingText(g, 88, 12 + titleImage.getHeight() + 15 + 12, Graphics.HCENTER | Graphics.TOP, 1, 0, 220 - (12 + titleImage.getHeight() + 30 + 12 + 6));
                    g.translate(-5, 0);

                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }

                // Scroll arrows
                if (scrollLine > 0) {
                    // The scroll markers use halves of one arrows image. Left of centre, the
                    // image's right half shows when earlier lines exist. Right of centre, its left
                    // half shows when more lines follow. The clip is then reset so later drawing
                    // is not cut.
                    g.setClip(83 - arrowImage.getWidth() / 2, 220 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                    g.drawImage(arrowImage, 83, 220 - arrowImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
                }
                if (scrollLine + linesPerPage < totalLines) {
                    g.setClip(93, 220 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                    g.drawImage(arrowImage, 93, 220 - arrowImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                }
                g.setClip(0, 0, 176, 220);
                break;

            case ST_LOGO:
                // At splashIndex 1, the title image is drawn over the second splash.
                g.drawImage(splashImages[splashIndex], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                if (splashIndex == 1) {
                    g.drawImage(this.titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case ST_TITLE:
            case ST_MAIN:
            case ST_CHOICE_SOUND:
            case ST_CHOICE_LANGUAGE:
                // The title image is reloaded every frame, so a language change shows at once.
                loadTextImage();
                g.drawImage(this.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                // The sound and language menus add a heading, which shifts menuStartY down by one
                // line for this paint only. It is restored at the end of this case so the shift
                // does not build up across frames.
                int old_menu_y = menuStartY;
                setFontSize(FONT_MEDIUM);
                if (state == ST_CHOICE_SOUND) {
                    String ChoiceSoundMsg;
                    if (language == 0) {
                        ChoiceSoundMsg = "\u8072\u97f3";
                    } else if (language == 1) {
                        ChoiceSoundMsg = "\u58f0\u97f3";
                    } else {
                        ChoiceSoundMsg = "SOUNDS";
                    }
                    drawOutlinedText(g, ChoiceSoundMsg, 88, menuStartY, Graphics.HCENTER | Graphics.TOP, 1, false);
                    old_menu_y = menuStartY;
                    menuStartY += fontHeight + 5;
                    setFontSize(FONT_SMALL);
                }
                if (state == ST_CHOICE_LANGUAGE) {
                    String ChoiceLangMsg;
                    if (language == 0) {
                        ChoiceLangMsg = "\u8a9e\u8a00";
                    } else if (language == 1) {
                        ChoiceLangMsg = "\u8a9e\u8a00";
                    } else {
                        ChoiceLangMsg = "LANGUAGE";
                    }
                    drawOutlinedText(g, ChoiceLangMsg, 88, menuStartY, Graphics.HCENTER | Graphics.TOP, 1, false);
                    old_menu_y = menuStartY;
                    menuStartY += fontHeight + 5;
                    setFontSize(FONT_SMALL);
                }
                // Items are spaced fontHeight + 5 apart. The selected item gets the animated
                // cursor, placed 60 pixels left of where the label is estimated to start.
                for (int i = 0; i < itemCount; i++) {

                    // selected item
                    if (i == menuIndex) {
                        if (language == 0) {
                            menuItemCursor.setPosition(88 - traditionalMenus[state][i].length() * charSize / 2 - 60, menuStartY + i * (fontHeight + 5) - 10);
                        } else if (language == 1) {
                            menuItemCursor.setPosition(88 - simplifiedMenus[state][i].length() * charSize / 2 - 60, menuStartY + i * (fontHeight + 5) - 10);
                        } else {
                            // by default, use English menus
                            menuItemCursor.setPosition(88 - menus[state][i].length() / 2 * charSize / 2 - 60, menuStartY + i * (fontHeight + 5) - 10);
                        }
                        menuItemCursor.paint(g);
                        if (language == 0) {
                            drawOutlinedText(g, traditionalMenus[state][i], 88, menuStartY + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 0, false);
                        } else if (language == 1) {
                            drawOutlinedText(g, simplifiedMenus[state][i], 88, menuStartY + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 0, false);
                        } else {
                            // by default, use English menus
                            drawOutlinedText(g, menus[state][i], 88, menuStartY + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 0, false);
                        }
                    } // normal item
                    else {
                        if (language == 0) {
                            drawOutlinedText(g, traditionalMenus[state][i], 88, menuStartY + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 0, false);
                        } else if (language == 1) {
                            drawOutlinedText(g, simplifiedMenus[state][i], 88, menuStartY + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 0, false);
                        } else {
                            // by default, use English menus
                            drawOutlinedText(g, menus[state][i], 88, menuStartY + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 0, false);
                        }
                    }
                }

                // The title and pause menus have no BACK label.
                if (state != ST_MAIN && state != ST_TITLE) {

                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }

                if (state == ST_CHOICE_SOUND || state == ST_CHOICE_LANGUAGE) {
                    menuStartY = old_menu_y;
                }
                break;

            case ST_NAME:
                // Paint the enter name screen
                g.drawImage(this.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                setFontSize(FONT_MEDIUM);
                if (language == 0) {
                    drawOutlinedText(g, "\u8f38\u5165\u4f60\u7684\u540d\u5b57 ", 88, 110 - 4 * fontHeight, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else if (language == 1) {
                    drawOutlinedText(g, "\u8f93\u5165\u4f60\u7684\u540d\u5b57 ", 88, 110 - 4 * fontHeight, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else {
                    drawOutlinedText(g, "ENTER NAME ", 88, 110 - 4 * fontHeight, Graphics.HCENTER | Graphics.TOP, 0, false);
                }

                setFontSize(FONT_SMALL);
                // The whole six-character buffer is drawn, padding included. The underscore
                // marking the next slot moves four pixels right of centre per entered character.
                drawOutlinedText(g, new String(nameText), 88, 110 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP, 1, false);
                drawOutlinedText(g, "_", 88 + (nameLength << 2), 110 - fontHeight / 2 + 3, Graphics.HCENTER | Graphics.TOP, 1, false);
                // Soft key labels appear only once something is entered, matching run, which saves
                // only when nameLength > 0.
                if (nameLength > 0) {
                    if (language == 0) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u6e05\u9664", "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;

            case ST_SCORE:
                g.drawImage(this.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                setFontSize(FONT_MEDIUM);
                if (language == 0) {
                    drawOutlinedText(g, "\u5206\u6578", 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else if (language == 1) {
                    drawOutlinedText(g, "\u5206\u6570", 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else {
                    drawOutlinedText(g, "HIGHSCORES", 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0, false);
                }
                setFontSize(FONT_SMALL);
                for (int i = 0; i < 5; i++) {
                    // Entries with a score of 0 are skipped, so the default entries stay hidden.
                    if (highScores[i] > 0) {
                        drawOutlinedText(g, "" + highScoreNames[i], 68, 12 + titleImage.getHeight() + 5 + 3 * fontHeight + i * (fontHeight + 5), Graphics.RIGHT | Graphics.TOP, 1, false);
                        drawOutlinedText(g, "" + highScores[i], 108, 12 + titleImage.getHeight() + 5 + 3 * fontHeight + i * (fontHeight + 5), Graphics.LEFT | Graphics.TOP, 1, false);
                    }
                }
                // The label is NEXT after entering a name and BACK when opened from the title
                // menu. Key -7 returns to the title in both cases.
                if (openedFromGame == 1) {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u4e0b\u4e00\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u4e0b\u4e00\u9875");
                    } else {
                        drawSoftKeys(g, null, "NEXT");
                    }
                } else {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }
                break;

            case ST_GAME:
                g.setColor(0);
                g.fillRect(0, 0, appWidth, 220);
                g.drawImage(this.sceneImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                // The layers are drawn lower than the screen top, leaving room for the score lines
                // drawn there.
                layers.paint(g, 0, 2 * fontHeight + 2);
                setFontSize(FONT_SMALL);
                // BEST shows highScores[0], the top stored score, not bestScore.
                if (language == 0) {
                    drawOutlinedText(g, "\u5206\u6578: " + Integer.toString(distScore + bonusScore), 0, 0, Graphics.LEFT | Graphics.TOP, 1, false);
                    drawOutlinedText(g, "\u6700\u4f73: " + Integer.toString(highScores[0]), 0, fontHeight + 10, Graphics.LEFT | Graphics.TOP, 1, false);
                } else if (language == 1) {
                    drawOutlinedText(g, "\u5206\u6570: " + Integer.toString(distScore + bonusScore), 0, 0, Graphics.LEFT | Graphics.TOP, 1, false);
                    drawOutlinedText(g, "\u6700\u4f73: " + Integer.toString(highScores[0]), 0, fontHeight + 10, Graphics.LEFT | Graphics.TOP, 1, false);
                } else {
                    drawOutlinedText(g, "SCORE: " + Integer.toString(distScore + bonusScore), 0, 0, Graphics.LEFT | Graphics.TOP, 1, false);
                    drawOutlinedText(g, "BEST: " + Integer.toString(highScores[0]), 0, fontHeight + 10, Graphics.LEFT | Graphics.TOP, 1, false);
                }

                if (dead) {
                    // The crash animation advances here in paint, because run no longer steps the
                    // dragon's frames once it is dead.
                    dragon.nextFrame();
                    // The result text waits until the dragon has fallen off screen. It uses the
                    // same high-score test that handleSelect applies when CONTINUE is chosen.
                    if (fellOff) {
                        if (isHighScore(distScore + bonusScore)) {
                            // Enter your name [Continue]
                            if (language == 0) {
                                drawOutlinedText(g, "\u606d\u559c\u4f60\u7372\u5f97\u5206\u6578", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "\u9078\u64c7\u7e7c\u7e8c\u4e26", 88, 110 + 3 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "\u8f38\u5165\u4f60\u7684\u540d\u5b57", 88, 110 + 5 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                            } else if (language == 1) {
                                drawOutlinedText(g, "\u606d\u559c\u4f60\u83b7\u5f97\u5206\u6570", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "\u9009\u62e9\u7ee7\u7eed\u5e76", 88, 110 + 3 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "\u8f93\u5165\u4f60\u7684\u540d\u5b57", 88, 110 + 5 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                            } else {
                                drawOutlinedText(g, "CONGRATULATIONS", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "HIGH SCORE!", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "SELECT CONTINUE TO", 88, 110 + 3 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "ENTER YOUR NAME", 88, 110 + 5 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                            }
                        } else {
                            // New game [Continue]
                            if (language == 0) {
                                drawOutlinedText(g, "\u518d\u8a66\u4e00\u6b21!", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "\u9078\u64c7\u7e7c\u7e8c\u4e26\u91cd\u65b0\u958b\u59cb", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                            } else if (language == 1) {
                                drawOutlinedText(g, "\u518d\u8bd5\u4e00\u6b21!", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "\u9009\u62e9\u7ee7\u7eed\u5e76\u91cd\u65b0\u5f00\u59cb", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                            } else {
                                drawOutlinedText(g, "TRY AGAIN!", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "SELECT CONTINUE TO", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                                drawOutlinedText(g, "RESTART", 88, 110 + 3 * fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                            }
                        }
                        if (language == 0) {
                            drawSoftKeys(g, "\u7e7c\u7e8c", null);
                        } else if (language == 1) {
                            drawSoftKeys(g, "\u7ee7\u7eed", null);
                        } else {
                            drawSoftKeys(g, "CONTINUE", null);
                        }
                    }
                }
                break;

            case ST_OVER:
                g.drawImage(this.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                if (language == 0) {
                    drawOutlinedText(g, " \u904a\u6232\u7d50\u675f ", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else if (language == 1) {
                    drawOutlinedText(g, " \u6e38\u620f\u7ed3\u675f ", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                } else {
                    drawOutlinedText(g, " GAME OVER ", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                }
                break;

            case ST_PAUSE:
                // [Select] Continue
                setFontSize(FONT_SMALL);
                // This screen is left through handleSelect, which restores stateBeforePause.
                g.drawImage(this.bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(this.titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                if (language == 0) {
                    drawOutlinedText(g, "\u6309\u9078\u64c7\u9375\u7e7c\u7e8c\u904a\u6232", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "\u9078\u64c7", null);
                } else if (language == 1) {
                    drawOutlinedText(g, "\u6309\u9009\u62e9\u952e\u7ee7\u7eed\u6e38\u620f", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "\u9009\u62e9", null);
                } else {
                    drawOutlinedText(g, "PRESS SELECT TO", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawOutlinedText(g, "CONTINUE GAME", 88, 110 + fontHeight + 5, Graphics.HCENTER | Graphics.TOP, 1, false);
                    drawSoftKeys(g, "SELECT", null);
                }
                break;

            case ST_EXPIRED:
                if (language == 0) {
                    drawOutlinedText(g, "\u904a\u6232\u5df2\u8d85\u904e\u6642\u9593", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else if (language == 1) {
                    drawOutlinedText(g, "\u6e38\u620f\u5df2\u8d85\u8fc7\u65f6\u95f4", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "\u9000\u51fa");
                } else {
                    drawOutlinedText(g, "GAME EXPIRED", 88, 110, Graphics.HCENTER | Graphics.TOP, 0, false);
                    drawSoftKeys(g, null, "EXIT");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only records the key. run applies it on its next call, so key presses change state in step
     * with the frame loop.
     */
    protected final void keyPressed(int keyCode) {
        keyPending = true;
        pendingKey = keyCode;
    }

    /**
     * Key releases act at once rather than through run. During play they stop flying and can start
     * fire breath, and during name entry they drive the multi-tap editor.
     */
    protected final void keyReleased(int keyCode) {
        if (state == ST_GAME) {
            // Stop flying up
            if (keyCode != -5) {
                flyUp = false;
            } else {
                // Breathe fire
                flyUp = false;
                // Releasing key code -5 starts the breath at frame 9. run ends it when the
                // animation reaches frame 18.
                breathingFire = true;
                dragon.setFrame(9);
            }
        } else if (nameInput) {
            // Character input
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                // Another press of the same key within keyRepeatDelay replaces the last character
                // with the next one in that key's group. KEY_NUM1 is excluded because it only ever
                // enters '-'.
                if (lastKey == keyCode && keyCode != Canvas.KEY_NUM1 && keyTimeOut > System.currentTimeMillis() && nameLength > 0) {
                    // Delete the last character and
                    // replace it with the next one in cycle
                    nameLength--;
                    // repeatCount is raised before the switch, so a second press of KEY_NUM2
                    // (repeatCount 1) gives 'B'.
                    repeatCount++;
                    keyTimeOut = System.currentTimeMillis() + keyRepeatDelay;
                    lastKey = keyCode;
                    switch (keyCode) {
                        // KEY_NUM7 has four letters, starting at 'A' + 3 * 5 = 'P': P, Q, R and S.
                        // The fifth press gives its digit, and the sixth gives P again.
                        case Canvas.KEY_NUM7:
                            if (repeatCount < 4) {
                                nameText[nameLength++] = (char) ('A' + 3 * (keyCode - Canvas.KEY_NUM2) + repeatCount);
                            } else if (repeatCount == 4) {
                                // Casting the key code yields the digit itself, because the
                                // KEY_NUM constants equal the character codes '0' to '9'.
                                nameText[nameLength++] = (char) (keyCode);
                            } else { // last repeat
                                repeatCount = 0;
                                nameText[nameLength++] = (char) ('A' + 3 * (keyCode - Canvas.KEY_NUM2));
                            }
                            break;

                        // KEY_NUM8 starts at 'T' rather than 'A' + 18 = 'S', because KEY_NUM7
                        // holds four letters. It cycles T, U, V, the digit, then T again.
                        case Canvas.KEY_NUM8:
                            if (repeatCount < 3) {
                                nameText[nameLength++] = (char) ('T' + repeatCount);
                            } else if (repeatCount == 3) {
                                nameText[nameLength++] = (char) (keyCode);
                            } else { // last repeat
                                repeatCount = 0;
                                nameText[nameLength++] = 'T';
                            }
                            break;

                        // KEY_NUM9 cycles W, X, Y, Z, the digit, then W again.
                        case Canvas.KEY_NUM9:
                            if (repeatCount < 4) {
                                nameText[nameLength++] = (char) ('W' + repeatCount);
                            } else if (repeatCount == 4) {
                                nameText[nameLength++] = (char) (keyCode);
                            } else { // last repeat
                                repeatCount = 0;
                                nameText[nameLength++] = 'W';
                            }
                            break;

                        default:
                            // Keys 2 to 6 have three letters each. For KEY_NUM3 the cycle is D, E,
                            // F, '3', then D again.
                            if (repeatCount < 3) {
                                nameText[nameLength++] = (char) ('A' + 3 * (keyCode - Canvas.KEY_NUM2) + repeatCount);
                            } else if (repeatCount == 3) {
                                nameText[nameLength++] = (char) (keyCode);
                            } else { // last repeat
                                repeatCount = 0;
                                nameText[nameLength++] = (char) ('A' + 3 * (keyCode - Canvas.KEY_NUM2));
                            }
                            break;
                    }
                } else if (nameLength < maxNameLength) {
                    // Continuing fresh
                    repeatCount = 0;
                    // A different key, or the same key after the delay, appends a new character
                    // while fewer than six are entered.
                    keyTimeOut = System.currentTimeMillis() + keyRepeatDelay;
                    lastKey = keyCode;
                    switch (keyCode) {
                        case Canvas.KEY_NUM1:
                            // KEY_NUM1 enters '-' and never cycles.
                            nameText[nameLength++] = '-';
                            break;

                        case Canvas.KEY_NUM8:
                            nameText[nameLength++] = 'T';
                            break;

                        case Canvas.KEY_NUM9:
                            nameText[nameLength++] = 'W';
                            break;

                        default:
                            nameText[nameLength++] = (char) ('A' + 3 * (keyCode - Canvas.KEY_NUM2));
                            break;
                    }
                }
            } // Erase
            else if ((keyCode == -8 || keyCode == -6) && nameLength > 0) {
                // Key codes -8 and -6 delete the last character. Ending the timeout makes the next
                // press start a fresh letter.
                nameLength--;
                nameText[nameLength] = ' ';
                keyTimeOut = System.currentTimeMillis();
            } // Raise a time-out
            else if (keyCode == -4) {
                // Key code -4 only ends the timeout, letting the same key enter two letters in a
                // row, such as "AA".
                keyTimeOut = System.currentTimeMillis();
            } //ok key
            else if (keyCode == -5) {
                // Key code -5 ends editing only once something is entered. Clearing nameInput
                // stops further key releases from changing the name.
                if (nameLength >= 1) {
                    nameInput = false;
                }
            }
        }
    }

    /**
     * hideNotify can switch to the pause menu without resetting it, so the menu is reset here when
     * the canvas is shown again.
     */
    protected final void showNotify() {
        if (state == ST_MAIN) {
            resetMenu();
        }
    }

    /**
     * When the screen is lost, sound stops. A game in progress goes to the pause menu. Any other
     * screen except the pause screens is replaced by ST_PAUSE, and the screen to return to is
     * remembered.
     */
    protected final void hideNotify() {
        stopSound();
        if (state == ST_GAME && !dead) {
            state = ST_MAIN;
        } else if (state != ST_PAUSE && state != ST_MAIN) {
            stateBeforePause = state;
            state = ST_PAUSE;
        }
    }

    /**
     * Each language has its own title image. A failed load is printed.
     */
    private void loadTextImage() {
        // Load title image for the current language
        titleImage = null;
        try {
            if (language == 0) {
                titleImage = Image.createImage("/text_t.png");
            } else if (language == 1) {
                titleImage = Image.createImage("/text_s.png");
            } else {
                titleImage = Image.createImage("/text_e.png");
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage());
        }
    }

    /**
     * Mode 1 loads what the splash screens and menus need at startup, and mode 2 loads the play
     * graphics when a game starts. All loads in a mode share one try, so one failure skips the
     * remaining images of that mode.
     */
    private void loadImages(int mode) {
        try {
            switch (mode) {
                case 1:
                    // Logos, menu and title graphics
                    splashImages[0] = Image.createImage("/lg.png");
                    splashImages[1] = Image.createImage("/splash.png");
                    bgImage = Image.createImage("/bg.png");
                    sceneImage = Image.createImage("/sky.png");
                    // Both Chinese languages get the same title image here. loadTextImage, called
                    // later in the constructor, loads the matching one.
                    if (language == 0 || language == 1) {
                        titleImage = Image.createImage("/text_t.png");
                    } else {
                        // By default, use English language
                        titleImage = Image.createImage("/text_e.png");
                    }
                    // Arrow graphics
                    arrowImage = Image.createImage("/arrows.png");
                    // Dragon graphics
                    dragonTypeImage = Image.createImage("/drg.png");
                    // The play sprite reuses the menu cursor's image sheet.
                    dragonBase = dragonTypeImage;
                    break;

                case 2:
                    // Enemy graphics
                    enemyImage = Image.createImage("/jelly.png");
                    // Terrain graphics
                    tilesImage = Image.createImage("/tiles.png");
                    // Bonus item graphics
                    flyImage = Image.createImage("/dfly.png");
                    // Bonus score graphics
                    pointsImage = Image.createImage("/points.png");
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in state " + mode);
        }
    }

    /**
     * Mode 1 drops the splash images after the logo screens, and mode 2 drops all graphics on
     * exit. The garbage collector is then asked to run.
     */
    private void unloadImages(int mode) {
        try {
            switch (mode) {
                case 1:
                    splashImages[0] = null;
                    splashImages[1] = null;
                    break;

                case 2:
                    enemyImage = null;
                    tilesImage = null;
                    flyImage = null;
                    pointsImage = null;
                    dragonBase = null;
                    arrowImage = null;
                    titleImage = null;
                    dragonTypeImage = null;
                    sceneImage = null;
                    bgImage = null;
                    break;

                default:
                    break;
            }
            System.gc();
        } catch (Exception ex) {
            System.out.println("Exception in loading images " + ex.getMessage() + " in state " + mode);
        }
    }

    /**
     * Handler for key -6 and, outside play and prompts, the fire key. Each state branch returns,
     * so only one of them runs.
     */
    private void handleSelect() {
        // User has pressed the select/fire key
        if (state == ST_PAUSE) {
            // Resumes the screen that hideNotify replaced.
            state = stateBeforePause;
            return;
        }
        if (state == ST_TITLE) {
            switch (menuIndex) {
                case 0: // Start a new game
                    // Starting a game stops the menu sound, loads the play graphics and rebuilds
                    // every game object before play begins.
                    stopSound();
                    dead = false;
                    loadImages(2);
                    resetGame();
                    state = ST_GAME;
                    break;

                case 1: // Show high scores
                    openedFromGame = 0;
                    state = ST_SCORE;
                    break;

                case 2: // Sounds
                    state = ST_CHOICE_SOUND;
                    resetMenu();
                    openedFromGame = 0;
                    // The sound menu opens on the current choice: 0 for off, or the stored volume
                    // level when sound is on.
                    menuIndex = soundSelect;
                    if (menuIndex == 1) {
                        menuIndex = volLevel;
                    }
                    break;

                case 3: // Language
                    state = ST_CHOICE_LANGUAGE;
                    resetMenu();
                    openedFromGame = 0;
                    menuIndex = languageSelect;
                    break;

                case 4: // Show help
                    if (language == 0) {
                        // Help, about and the exit prompt are rewrapped each time they open, so
                        // they match the current language and start from the top line.
                        totalLines = wrapText(traditionalHelp, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(simplifiedHelp, 166, 1);
                    } else {
                        // By default, use English language
                        totalLines = wrapText(englishHelp, 166, 1);
                    }
                    scrollLine = 0;
                    state = ST_HELP;
                    break;

                case 5: // Show about
                    if (language == 0) {
                        totalLines = wrapText(traditionalAbout, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(simplifiedAbout, 166, 1);
                    } else {
                        // By default, use English language
                        totalLines = wrapText(englishAbout, 166, 1);
                    }
                    scrollLine = 0;
                    state = ST_ABOUT;
                    break;

                case 6: // Exit
                    if (language == 0) {
                        totalLines = wrapText(traditionalExitConfirm, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(simplifiedExitConfirm, 166, 1);
                    } else {
                        // By default, use English language
                        totalLines = wrapText(englishExitConfirm, 166, 1);
                    }
                    scrollLine = 0;
                    state = ST_CONFIRM_EXIT;
                    break;

                default:
                    break;
            }
            return;
        }
        if (state == ST_MAIN) {
            switch (menuIndex) {
                case 0: // Resume
                    // Resuming only changes the state. The game objects were left as they were.
                    state = ST_GAME;
                    break;

                case 1: // Sounds
                    state = ST_CHOICE_SOUND;
                    resetMenu();
                    menuIndex = soundSelect;
                    if (menuIndex == 1) {
                        menuIndex = volLevel;
                    }
                    // openedFromGame 1 makes BACK return to this pause menu.
                    openedFromGame = 1;
                    break;

                case 2: // Quit
                    if (language == 0) {
                        totalLines = wrapText(traditionalLeaveConfirm, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(simplifiedLeaveConfirm, 166, 1);
                    } else {
                        // By default, use English language
                        totalLines = wrapText(englishLeaveConfirm, 166, 1);
                    }
                    scrollLine = 0;
                    state = ST_CONFIRM_LEAVE;
                    break;

                case 3: // Language
                    state = ST_CHOICE_LANGUAGE;
                    resetMenu();
                    openedFromGame = 0;
                    menuIndex = languageSelect;
                    break;

                default:
                    break;
            }
            return;
        }
        if (state == ST_GAME) {
            if (!dead) {
                state = ST_MAIN;
                resetMenu();
                return;
            }
            // Try again
            if (isHighScore(distScore + bonusScore)) {
                // A dead game with a qualifying score opens name entry. Otherwise the best score
                // is updated and a new run starts at once.
                state = ST_NAME;
                // Erase former name
                for (int i = maxNameLength - 1; i >= 0; i--) {
                    nameText[i] = ' ';
                }
                nameLength = 0;
                nameInput = true;
                return;
            }
            if (distScore + bonusScore > bestScore) {
                bestScore = distScore + bonusScore;
            }
            // The play images loaded for the first game are still held, so resetGame can rebuild
            // without loadImages.
            dead = false;
            resetGame();
            return;
        }
        if (state == ST_CONFIRM_LEAVE) {
            state = ST_TITLE;
            resetMenu();
            return;
        }
        if (state == ST_CONFIRM_EXIT) {
            // The next tick sees running false and shuts down.
            running = false;
            return;
        }
        if (state == ST_SOUND_PROMPT) {
            // Sound on, go to logo
            soundSelect = 1;
            // Accepting sound sets both selections to 1 and restarts the logo timing.
            languageSelect = 1;
            state = ST_LOGO;
            splashIndex = 0;
            stateStartTime = System.currentTimeMillis();
        }
    }

    // Font metrics for the text size
    private static void setFontSize(int size) {
        // Only records metrics for layout; no Graphics font is set. Medium uses 12 pixels per
        // character and per line, and small uses 9.
        if (size == FONT_MEDIUM) {
            charSize = 12;
            fontHeight = 12;
        } else if (size == FONT_SMALL) {
            fontHeight = 9;
            charSize = 9;
        }
    }

    /**
     * Splits text into wrappedLines, with at most width pixels per line at the small metric of 9
     * per character, and returns the number of lines. With width 166, a line overflows once it
     * reaches 19 characters, or 171 pixels.
     */
    private int wrapText(String text, int width, int option) {
        // Wrap text at word boundaries; '~' forces a new line
        setFontSize(FONT_SMALL);
        String wrapBuffer = "";
        // A new 150-line array is made on each call. Entries past the returned count stay null,
        // and drawScrollingText skips them.
        wrappedLines = new String[150];
        int wrappedIndex = 0;
        int lastSpacePos = 0;
        int lastSpacePosInLine = 0;
        int charCount = 0;
        for (int pos = 0; pos < text.length(); pos++) {
            char c = text.charAt(pos);
            charCount++;
            wrapBuffer += text.charAt(pos);
            int bufferTextSize = wrapBuffer.length() * charSize;
            // Spaces and these punctuation marks are break points. The position is remembered both
            // in the text and within the current line.
            if (c == ' ' || c == '.' || c == '!' || c == '?' || c == ',' || c == '-' || c == '=') {
                lastSpacePos = pos;
                lastSpacePosInLine = charCount;
            }
            // ~ sign : start a new line
            if (c == '~') {
                // '~' closes the current line without the '~' itself. A '~' at the very start of a
                // line emits nothing.
                if (charCount != 1) {
                    if (wrapBuffer.length() > 0) {
                        wrappedLines[wrappedIndex] = wrapBuffer.substring(0, wrapBuffer.length() - 1);
                    } else {
                        wrappedLines[wrappedIndex] = "";
                    }
                    wrappedIndex++;
                }

                // Empty line buffer
                wrapBuffer = "";
                charCount = 0;
                lastSpacePosInLine = 0;
            }

            // Acts when the line is full or the last character has been read.
            if (bufferTextSize >= width || pos >= text.length() - 1) {
                if (lastSpacePosInLine <= 0) {
                    // If everything left fits, it becomes the final line and the count is returned
                    // at once.
                    if (bufferTextSize < width) {
                        wrappedLines[wrappedIndex] = wrapBuffer.substring(0, wrapBuffer.length());
                        return wrappedIndex + 1;
                    }
                    // With no break point in the line, the last character is dropped from it, and
                    // pos-- makes the loop read that character again as the start of the next
                    // line.
                    if (wrapBuffer.length() > 0) {
                        wrappedLines[wrappedIndex] = wrapBuffer.substring(0, wrapBuffer.length() - 1);
                    } else {
                        wrappedLines[wrappedIndex] = "";
                    }

                    pos--;
                    wrappedIndex++;
                    wrapBuffer = "";
                    charCount = 0;
                    lastSpacePosInLine = 0;
                } else {
                    if (bufferTextSize < width) {
                        wrappedLines[wrappedIndex] = wrapBuffer.substring(0, wrapBuffer.length());
                        return wrappedIndex + 1;
                    }
                    // With a break point, the line ends just after it. pos jumps back there, so
                    // the characters after the break are read again into the next line.
                    wrappedLines[wrappedIndex] = wrapBuffer.substring(0, lastSpacePosInLine);
                    pos = lastSpacePos;
                    wrappedIndex++;
                    wrapBuffer = "";
                    charCount = 0;
                    lastSpacePosInLine = 0;
                }
            }
        }
        // Empty text ends here with a count of 0.
        return wrappedIndex;
    }

    // Draw the visible page of the wrapped text
    private void drawScrollingText(Graphics g, int x, int y, int anchor, int style, int color, int areaHeight) {
        setFontSize(FONT_SMALL);
        // Each line takes the small font height plus 11 pixels, which is 20.
        int lineHeightWithSpace = fontHeight + 3 + 8;
        // Example: an area 140 pixels high holds 7 lines per page.
        linesPerPage = areaHeight / lineHeightWithSpace;
        for (int i = scrollLine; i < scrollLine + linesPerPage; i++) {
            // Null entries past the wrapped count are skipped.
            if (wrappedLines[i] != null) {
                drawOutlinedText(g, wrappedLines[i], 88, y + (i - scrollLine) * lineHeightWithSpace, Graphics.HCENTER | Graphics.TOP, 1, false);
            }
        }
    }

    // Draw outlined text
    private void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int typeText, boolean hasOutline) {
        // Color settings, style 0: yellow on blue, style 1: white on red
        int outerCol = 0x000000;
        int innerCol = 0xFFFFFF;
        boolean outline;
        // Style 0 draws yellow over dark blue, style 1 white over red, and any other value plain
        // white without an outline.
        if (typeText == 0) {
            outline = true;
            outerCol = 0xAA;
            innerCol = 0xFFFF00;
        } else if (typeText == 1) {
            outline = true;
            outerCol = 0xFF0000;
            innerCol = 0xFFFFFF;
        } else {
            outline = false;
        }

        int i = s.length();
        // An empty string draws nothing.
        if (i > 0) {
            if (outline) {
                g.setColor(outerCol);
                // The outline is four one-pixel diagonal copies drawn first, so the inner text
                // lands on top of them.
                g.drawString(s, x - 1, y - 1, anchor);
                g.drawString(s, x - 1, y + 1, anchor);
                g.drawString(s, x + 1, y + 1, anchor);
                g.drawString(s, x + 1, y - 1, anchor);
            }
            g.setColor(innerCol);
            g.drawString(s, x, y, anchor);
        }
    }

    // Reset the menu of the current state
    private void resetMenu() {
        // Needs a state from 0 to 4 and a loaded title image. The item count comes from the
        // state's menu row, and items start one medium line below the title image.
        if (language == 0) {
            itemCount = traditionalMenus[state].length;
        } else if (language == 1) {
            itemCount = simplifiedMenus[state].length;
        } else {
            // By default, use English language
            itemCount = menus[state].length;
        }
        setFontSize(FONT_MEDIUM);
        // Example: a title image 40 pixels high gives menuStartY = 12 + 40 + 12 = 64.
        menuStartY = 12 + titleImage.getHeight() + fontHeight;
        menuIndex = 0;
    }

    // Draw left/right menu key labels
    private void drawSoftKeys(Graphics g, String left, String right) {
        // Draw left/right menu key labels in small font
        setFontSize(FONT_SMALL);
        if (left != null) {
            drawOutlinedText(g, left, softKeyLeftX, softKeyY + 2, Graphics.LEFT | Graphics.TOP, 1, false);
        }
        if (right != null) {
            drawOutlinedText(g, right, softKeyRightX, softKeyY + 2, Graphics.RIGHT | Graphics.TOP, 1, false);
        }
        // Leaves the medium metrics set after drawing in small.
        setFontSize(FONT_MEDIUM);
    }

    //store records in an array with 5 indices (high score)
    //if the record store is empty then write default scores
    private void loadHighScores() {
        // Reads the store into the two arrays, writing defaults when it is empty. The store is
        // closed on both paths.
        try {
            if (recordStore.getNumRecords() == 0) {
                // Create default high scores
                saveHighScores(true);
            } else {
                //enumerate the records in ascending order, lowest score goes last
                RecordEnumeration re = recordStore.enumerateRecords(null, this, false);
                // The comparator sorts ascending and the loop fills from slot 4 downward, so slot
                // 0 ends with the highest score. This relies on there being five records, which
                // saveHighScores writes.
                int i = 4;
                //while there are still records in the enum
                while (re.hasNextElement()) {
                    //read in the byte[] of the record
                    byte[] raw = re.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(raw, 0, raw.length);
                    DataInputStream dis = new DataInputStream(bais);
                    // Each record is an int score followed by a UTF name. This is the layout
                    // saveHighScores writes and compare reads.
                    highScores[i] = dis.readInt();
                    highScoreNames[i] = dis.readUTF();
                    dis.close();
                    i--;
                }
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * With reset true, five default entries are written into the open store. With reset false, the
     * store is deleted and recreated, so the five current entries replace all old records instead
     * of adding to them. The store is closed at the end.
     */
    private void saveHighScores(boolean reset) {
        int i;
        try {
            if (!reset) {
                // Delete previous data
                RecordStore.deleteRecordStore("HighScore");
                recordStore = RecordStore.openRecordStore("HighScore", true);
            }
            for (i = 0; i < 5; i++) {
                if (reset) { // Fill blank default scores
                    highScoreNames[i] = "XXX";
                    highScores[i] = 0;
                }

                // Write new data
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Same record layout that loadHighScores and compare parse.
                dos.writeInt(highScores[i]);
                dos.writeUTF(highScoreNames[i]);
                dos.close();
                byte[] raw = baos.toByteArray();
                recordStore.addRecord(raw, 0, raw.length);
            }
            // Close record store
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store Writing exception " + e);
        }
    }

    /**
     * Compares with slot 4, the lowest entry, and a tie also qualifies. Example: while the lowest
     * entry is 0, any score of 0 or more qualifies.
     */
    private boolean isHighScore(int score) {
        // Compare with the lowest stored score
        if (score >= highScores[4]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only slot 4 is overwritten. Saving and reloading lets the enumeration re-sort the table,
     * which moves the new entry to its rank.
     */
    private void saveNewHighScore(int score) {
        // Replace the lowest score
        highScores[4] = score;
        // The full six-character buffer is stored, trailing spaces included.
        highScoreNames[4] = new String(nameText);
        try {
            // Resave and then re-read the store
            saveHighScores(false);
            // Reopened because saveHighScores closes the store and loadHighScores expects it open.
            recordStore = RecordStore.openRecordStore("HighScore", true);
            loadHighScores();
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Orders records by their leading int only, ascending. A record that cannot be read counts as
     * 0, so two unreadable records compare equal.
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        // Comparator simply compares high scores
        ByteArrayInputStream bais = new ByteArrayInputStream(rec1);
        DataInputStream dis = new DataInputStream(bais);
        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dis2 = new DataInputStream(bais2);

        int value1;
        int value2;

        value1 = 0;
        value2 = 0;

        try {
            value1 = dis.readInt();
            value2 = dis2.readInt();
        } catch (EOFException eof) {
            System.out.println(eof);
            eof.printStackTrace();
        } catch (IOException io) {
            System.out.println(io);
            io.printStackTrace();
        }

        //Comparison of two integer values
        if (value1 == value2) {
            return 0;
        } else if (value1 < value2) {
            return -1;
        } else {
            return 1;
        }
    }

    // Initialize gameplay
    private void resetGame() {

        // Reset variables used in gameplay
        flyingUp = false;
        // resetGame rebuilds every game object for a fresh run and needs both image sets loaded.
        // It must finish before run handles ST_GAME, since it creates the sprites, layers and
        // pools that the frame step uses.
        distScore = 0;
        bonusScore = 0;
        terrainSteps = 0;
        prevCeilingType = 1;
        prevTerrainType = 1;
        // The ceiling row starts at -2, above the screen, so early parts have no ceiling tiles.
        lowerRow = -2;
        upperRow = 0;
        cameraX = 0;
        lastObstacleX = 0;
        timer = 0;
        fellOff = false;
        // Each new run restarts the bonus chain at 250.
        bonusValue = 250;
        // Scene properties
        sceneCounter = 0;
        appWidth = 176;
        appHeight = 220;
        cameraX = 0;
        cameraY = 0;
        viewWidth = appWidth;
        viewHeight = appHeight;
        // Overrides the earlier 0, so the floor's random walk starts on the bottom row.
        upperRow = 12;
        floorRows = new int[11];
        ceilingRows = new int[11];

        // Create dragon graphic
        dragon = new GameSprite(dragonBase, 60, 30);
        dragon.setRefPixelPosition(45, 0);
        // Caps vertical speed at 120. The horizontal speed of 85 is what the bonus item's 75 is
        // slower than.
        dragon.setMaxVelocityY(120);
        dragon.setVelocityX(85);
        dragonAnimator = new SpriteAnimator(dragon, new int[]{0, 1, 2, 3, 4}, 1, 20);
        // Bonus item
        bonusItem = new GameSprite(flyImage, 16, 16);
        bonusItem.defineReferencePixel(8, 8);
        bonusItem.setVisible(false);
        // The bonus item is drawn mirrored.
        bonusItem.setTransform(Sprite.TRANS_MIRROR);
        bonusAnimator = new SpriteAnimator(bonusItem, null, 1, 100);
        // Score bubble
        scoreBubble = new Sprite(pointsImage, 32, 16);
        scoreBubble.defineReferencePixel(16, 8);
        scoreBubble.setVisible(false);
        // One bubble animator per bonus value
        animator4 = new SpriteAnimator(scoreBubble, new int[]{4, 5, 6, 7}, 0, 10);
        animator8 = new SpriteAnimator(scoreBubble, new int[]{8, 9, 10, 11}, 0, 10);
        animator12 = new SpriteAnimator(scoreBubble, new int[]{12, 13, 14, 15}, 0, 10);
        animator0 = new SpriteAnimator(scoreBubble, new int[]{0, 1, 2, 3}, 0, 10);

        // First background
        bg1 = new Sprite(bgImage);
        // Both backgrounds sit 38 pixels above the world top.
        bg1.setPosition(0, -38);
        bg1.setVisible(true);

        // Second background (mirrored)
        Image mirrorBg = Image.createImage(bgImage, 0, 0, bgImage.getWidth(), bgImage.getHeight(), Sprite.TRANS_MIRROR);
        bg2 = new Sprite(mirrorBg);
        // The mirrored copy is placed right after bg1, so together they cover twice the image
        // width.
        bg2.setPosition(bgImage.getWidth(), -38);
        bg2.setVisible(true);
        curBg = bg1;

        // Enemies
        enemies = new GameSprite[4];
        enemyAnimators = new SpriteAnimator[4];
        prevEnemyTop = new boolean[4];
        for (int i = 0; i < 4; i++) {
            GameSprite enemy;
            // Enemies use 46x30 frames with the reference point at the centre. The off-screen
            // check in run relies on this 46-pixel width.
            enemy = new GameSprite(enemyImage, 46, 30);
            enemy.defineReferencePixel(23, 15);
            enemy.setVisible(false);
            enemies[i] = enemy;

            // Create enemy animator
            enemyAnimators[i] = new SpriteAnimator(enemies[i], new int[]{0, 1, 2, 3}, 1, 20);
            // Animators run from the start even for hidden enemies, but run updates only visible
            // ones.
            enemyAnimators[i].start();
        }

        // Create terrain layers
        tiles1 = new TiledLayer(11, 13, tilesImage, 16, 16);
        // The two layers are generated in order, so the second continues the first's floor and
        // ceiling rows. tiles2 sits at x 176, and tiles1 is recycled first.
        generateTerrain(tiles1);
        tiles2 = new TiledLayer(11, 13, tilesImage, 16, 16);
        generateTerrain(tiles2);
        tiles2.setPosition(176, 0);
        nextTiles = tiles1;

        // Create layer manager
        layers = new LayerManager();
        // In a LayerManager the first appended layer is drawn on top, so the dragon appears over
        // everything and the backgrounds at the back.
        layers.append(dragon);
        layers.append(scoreBubble);
        layers.append(bonusItem);
        for (int i = 0; i < 4; i++) {
            layers.append(enemies[i]);
        }
        layers.append(tiles1);
        layers.append(tiles2);
        layers.append(bg1);
        layers.append(bg2);
    }

    /**
     * Fills an 11x13 tile layer. Rows 0 to 11 are cleared, a floor walks between rows 9 and 12
     * with fill below it, decorations are scattered, row 12 becomes ground, and after four parts a
     * ceiling hangs from the top. upperRow, lowerRow and the previous types carry over, so
     * consecutive parts join.
     */
    private void generateTerrain(TiledLayer layer) {
        // Generate tile-map
        int newType;
        boolean nUp;
        boolean nDown;
        // Clear the sky
        layer.fillCells(0, 0, 11, 12, 0);

        for (int i = 0; i < 11; i++) {
            // Floor: nUp blocks rising, nDown blocks falling
            nUp = upperRow - 1 < 9 || prevTerrainType == 0;
            // Rising is blocked once the floor is at row 9 or has just sloped down. Falling is
            // blocked at row 12 or just after a slope up, so opposite slopes never meet directly.
            nDown = upperRow + 1 >= 13 || prevTerrainType == 2;
            // If both directions are blocked, the column is flat. If one is blocked, one of the
            // two remaining types is picked. Otherwise any of the three can be picked.
            if (nDown && nUp) {
                newType = 1;
            } else if (nDown) {
                // 1 + nextRandom(2) gives flat or up, and nextRandom(2) alone gives down or flat.
                newType = 1 + nextRandom(2);
            } else if (nUp) {
                newType = nextRandom(2);
            } else {
                newType = nextRandom(3);
            }

            switch (newType) {
                case 0: // Slope down
                    // Tile 3 is the down-slope surface, 11 the flat one and 1 the up-slope one.
                    // Below the surface, each column is filled with tile 2 down to row 12.
                    layer.setCell(i, upperRow, 3);
                    floorRows[i] = upperRow;
                    layer.fillCells(i, upperRow + 1, 1, 13 - upperRow - 1, 2);
                    // A slope down is drawn at the current row before the floor is lowered. A
                    // slope up raises the floor first, so the slope tile sits on the higher of the
                    // two rows.
                    upperRow++;
                    break;

                case 1: // Flat
                    floorRows[i] = upperRow;
                    layer.setCell(i, upperRow, 11);
                    // On row 12 there is nothing below to fill.
                    if (upperRow + 1 < 13) {
                        layer.fillCells(i, upperRow + 1, 1, 13 - upperRow - 1, 2);
                    }
                    break;

                case 2: // Slope up
                    upperRow--;
                    layer.setCell(i, upperRow, 1);
                    floorRows[i] = upperRow;
                    layer.fillCells(i, upperRow + 1, 1, 13 - upperRow - 1, 2);
                    break;

                default:
                    break;
            }

            // Add decorations below the floor surface
            int decoRow = nextRandom(13 - upperRow);
            // A 70% chance (nextRandom(10) < 7) puts tile 7, 8 or 9 somewhere below the surface. A
            // depth of 0 would overwrite the surface, so it is skipped.
            if (decoRow > 0 && nextRandom(10) < 7) {
                layer.setCell(i, upperRow + decoRow, 7 + nextRandom(3));
            }

            // Ground
            layer.fillCells(0, 12, 11, 1, 10);
            // Kept for the next column and for the next part.
            prevTerrainType = newType;

            // Ceiling
            if (terrainSteps > 3) {
                // The ceiling walks between row -2 and the row where lowerRow + 1 reaches upperRow
                // - gap. For example, with the floor at 12 and gap 10, descending stops once
                // lowerRow reaches 1.
                nUp = lowerRow - 1 <= -3 || prevCeilingType == 0;
                nDown = lowerRow + 1 >= upperRow - gap || prevCeilingType == 2;
                if (nDown && nUp) {
                    newType = 1;
                } else if (nDown) {
                    newType = 1 + nextRandom(2);
                } else if (nUp) {
                    newType = nextRandom(2);
                } else {
                    newType = nextRandom(3);
                }

                switch (newType) {
                    case 0: // Down
                        lowerRow++;
                        // Tiles are drawn only at row 1 or below. At row 0 or above, the column
                        // has no ceiling and ceilingRows keeps its earlier value.
                        if (lowerRow >= 1) {
                            layer.setCell(i, lowerRow, 4);
                            ceilingRows[i] = lowerRow;
                            // Rows 1 to lowerRow - 1 are filled with tile 2 above the edge tile,
                            // which is 4 when going down, 12 when flat and 6 when going up. Row 0
                            // stays empty.
                            layer.fillCells(i, 1, 1, lowerRow - 1, 2);
                        }
                        break;

                    case 1: // Flat
                        if (lowerRow >= 1) {
                            ceilingRows[i] = lowerRow;
                            layer.setCell(i, lowerRow, 12);
                            layer.fillCells(i, 1, 1, lowerRow - 1, 2);
                        }
                        break;

                    case 2: // Up
                        if (lowerRow >= 1) {
                            layer.setCell(i, lowerRow, 6);
                            ceilingRows[i] = lowerRow;
                            layer.fillCells(i, 1, 1, lowerRow - 1, 2);
                        }
                        // Going up draws at the current row before raising the ceiling.
                        lowerRow--;
                        break;

                    default:
                        break;
                }

                prevCeilingType = newType;
            }
        }

        // Increment number of terrain parts generated
        terrainSteps++;
    }

    /**
     * Creates one Player per file: MIDI for names ending in "mid", WAV otherwise. A failure stops
     * the loop and leaves the later slots null.
     */
    private void loadSounds() {
        try {
            // Load music and sounds
            sounds = new Player[4];
            String type = "mid";
            for (int i = 0; i < 4; i++) {
                InputStream is = getClass().getResourceAsStream(soundFiles[i]);
                if (soundFiles[i].endsWith(type)) {
                    sounds[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    sounds[i] = Manager.createPlayer(is, "audio/wav");
                }
            }

            // soundIndex -1 means nothing has been started, and the volume level starts at 1.
            soundIndex = -1;
            volLevel = 1;
        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sets every player's volume to volLevel * 30, so levels 1 to 3 give 30, 60 and 90. Level 0
     * changes nothing. A failure is printed and ends the loop.
     */
    private void setVolume(int i) {
        int j = 0;
        System.out.println("in setVolume j:" + j);
        int k = 0;
        try {
            for (k = 0; k < 4; k++) {
                if (volLevel != 0) {
                    vc = (VolumeControl) sounds[k].getControl("VolumeControl");
                    vc.setLevel(volLevel * 30);
                }
            }

        } catch (Exception e) {
            System.out.println("caught " + e + " with i=" + k);
        }
    }

    /**
     * Does nothing while sound is off. Asking for a different sound first stops the one started
     * last. The player is prefetched unless already prefetched, then started.
     */
    private void playSound(int index) {
        if (soundSelect == 0) {
            return;
        }
        //stop the previous sound if another one is requested
        if (soundIndex != -1 && soundIndex != index) {
            stopSound();
        }
        try {
            //prefetch the sound if needed
            if (sounds[index].getState() != Player.PREFETCHED) {
                sounds[index].prefetch();
            }

            //start the sound
            sounds[index].start();
            //and set the index to the current sound
            soundIndex = index;
        } catch (Exception e) {
            System.out.println(" Play sound exception " + e.getMessage());
        }

    }

    private void stopSound() {
        try {
            // Stops the last started player unless it is closed. Before any sound has started,
            // nothing happens.
            if (soundIndex != -1 && sounds[soundIndex].getState() != Player.CLOSED) {
                //stop the current sound
                sounds[soundIndex].stop();
            }
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /**
     * Returns a value from 0 to val - 1, so val must be positive.
     */
    private int nextRandom(int val) {
        // Linear congruential generator, 24-bit state
        randomSeed = randomSeed * -554899859 + 11 & 0xFFFFFF;
        // The state is kept to 24 bits, and its top 16 bits give a value from 0 to 65535 before
        // the remainder is taken.
        return (randomSeed >>> 8) % val;
    }

    /**
     * Converts an integer into a fixed-point number.
     */
    public static int toFixed(int value) {
        // Negative values are shifted as magnitudes and the sign is applied afterwards. Example:
        // with 13 fractional bits, toFixed(3) = 24576 and toFixed(-3) = -24576.
        if (value < 0) {
            return -(-value << power_Shift);
        } else {
            return value << power_Shift;
        }
    }

    /**
     * Converts a fixed-point number back into an integer.
     */
    public static int fromFixed(int value) {
        if (value < 0) {
            // Rounds toward zero for negatives: fromFixed(-12288), which is -1.5, gives -1, where
            // a plain arithmetic shift would give -2.
            return -(-value >> power_Shift);
        } else {
            return value >> power_Shift;
        }
    }

    /**
     * Multiplies two fixed-point numbers, splitting them into integer and
     * fraction parts to avoid overflow.
     */
    public static int fixedMultiply(int a, int b) {
        // Each operand is split into an integer part times 2^shift plus a fraction. The product
        // divided by 2^shift is then the integer parts' product shifted left, plus both cross
        // terms, plus the fractions' product shifted right. Example: 3.0 × 0.5, as 24576 × 4096,
        // gives 0 + 0 + 3 × 4096 + 0 = 12288, which is 1.5.
        if (a == 0 || b == 0) {
            return 0;
        } else {
            int _sign_a = 0, _sign_b = 0, _result;

            if (a < 0) {
                _sign_a = 1;
                a = -a;
            }

            if (b < 0) {
                _sign_b = 1;
                b = -b;
            }

            // The integer parts' product shifted left by power_Shift must still fit in an int, so
            // its magnitude must stay below 2^31.
            _result = ((a >> power_Shift) * (b >> power_Shift) << power_Shift) + (a & fixedPointMask) * (b >> power_Shift)
                    + (a >> power_Shift) * (b & fixedPointMask)
                    + (((a & fixedPointMask) * (b & fixedPointMask)) >> power_Shift);
            // Negate the result if exactly one operand was negative
            if ((_sign_a ^ _sign_b) == 1) {
                _result = -_result;
            }
            return _result;
        }
    }

    /**
     * Divides two fixed-point numbers.
     */
    public static int fixedDivide(int a, int b) {
        if (a == 0) {
            return 0;
        } else if (b == 0) {
            // Division by zero saturates to the largest magnitude with the dividend's sign.
            if (a < 0) {
                return Integer.MIN_VALUE + 1;
            } else {
                return Integer.MAX_VALUE;
            }
        } else {
            int _sign_a, _sign_b, _result;

            _sign_a = 0;
            _sign_b = 0;

            if (a < 0) {
                _sign_a = 1;
                a = -a;
            }
            if (b < 0) {
                _sign_b = 1;
                b = -b;
            }

            // Shift the dividend up and the divisor down as far as possible
            int aShift = 0;
            int bShift = 0;
            // The dividend is shifted left until its top bit reaches bit 30, and the divisor right
            // past its trailing zeros, to keep the integer quotient precise. The leftover factor,
            // power_Shift - aShift - bShift, is applied afterwards. For 75/1000 in run: aShift is
            // 11 and bShift is 16, the quotient is 10066329, and shifting it right by 14 gives
            // 614.
            for (; (a & 1 << 30 - aShift) == 0; aShift++) {
            }
            for (; (b & 1 << bShift) == 0; bShift++) {
            }

            int _ashift = power_Shift - (aShift + bShift);
            _result = (a << aShift) / (b >> bShift);
            if (_ashift > 0) {
                _result = _result << _ashift;
            } else {
                _result = _result >> -_ashift;
            }

            // Negate the result if exactly one operand was negative
            if ((_sign_a ^ _sign_b) == 1) {
                _result = -_result;
            }

            return _result;
        }
    }

    /**
     * Sets the number of fractional bits, ignoring values outside 0 to 30, and derives every
     * dependent value from it: Pi, one, the mask, the rescaled constant tables, and the decimal
     * digits that fit in the integer range.
     */
    private static void setPowerAndShift(int power) {
        int mem_toConst;

        if (power > 30 || power < 0) {
            return;
        }

        power_Shift = power;

        if (power > 29) { // because Pi is 29-bit
            mem_toConst = 1686629713 << (power - 29);
        } else {
            mem_toConst = 1686629713 >> (29 - power);
        }

        // Pi is rescaled from the literal's 29 fractional bits to power_Shift bits.
        Pi = mem_toConst;

        // With 13 bits, one is 8192 and the mask is 8191.
        oneInFixed = 1 << power_Shift;

        for (int count = 0; count < consts.length; count++) {
            consts_pre[count] =
                    (power <= 31) ? (consts[count] >> (31 - power)) : (consts[count] << (power - 31));
        }

        for (int count = 0; count < consts2.length; count++) {
            consts2_pre[count] =
                    (power <= 30) ? (consts2[count] >> (30 - power)) : (consts2[count] << (power - 30));
        }

        for (int count = 0; count < siconsts.length; count++) {
            siconsts_pre[count] =
                    (power <= 31) ? (siconsts[count] >> (31 - power)) : (siconsts[count] << (power - 31));
        }

        for (int count = 0; count < coconsts.length; count++) {
            coconsts_pre[count] =
                    (power <= 31) ? (coconsts[count] >> (31 - power)) : (coconsts[count] << (power - 31));
        }

        fixedPointMask = (oneInFixed) - 1;
        mem_toConst = 1 << (30 - power_Shift);
        // Finds the largest power of ten not above 1 << (30 - power_Shift). With 13 bits that
        // limit is 131072, so the loop stops when scale reaches 1000000, and the adjustments below
        // leave scale 100000 and digits 5.
        for (digits = 0, scale = 1; scale <= mem_toConst; digits++) {
            scale *= 10;
        }
        scale /= 10;
        digits--;
    }

}
