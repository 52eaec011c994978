/*
 * Plays the game canvas through the phone's keys, on a fresh phone for each test. The tests read
 * the canvas's private fields by reflection to follow its state machine, the dragon's flight, the
 * scores and the settings. start brings every test to the title menu, and play moves from there
 * into a flight. Every wait goes through Phone.until, because the canvas changes state on its own
 * game-loop timer rather than in step with the key presses.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The game's jobs, played with the phone's keys. */
public class GameTest {
    /**
     * These are values of the canvas's state field; the key sequences below move between them.
     */
    static final int TITLE = 0, PAUSE_MENU = 1, SOUNDS = 2, LANGUAGE = 3, HELP = 10, NAME = 12, SCORES = 13, GAME = 20,
            CONFIRM_LEAVE = 22, CONFIRM_EXIT = 23;
    Object canvas;

    @Before
    public void start() throws Exception {
        Phone.fresh();
        canvas = Phone.screen();
        title();
    }

    @After
    public void off() {
        Phone.off();
    }

    void title() throws Exception {
        assertEquals("DragonRiderCanvas", canvas.getClass().getName());
        Phone.until("title menu", () -> state() == TITLE);
    }

    int state() throws Exception {
        return (Integer) Phone.get(canvas, "state");
    }

    int field(String name) throws Exception {
        return (Integer) Phone.get(canvas, name);
    }

    Sprite play() throws Exception {
        Phone.press(Phone.FIRE);
        // FIRE on the first title item starts a flight.
        Phone.until("play", () -> state() == GAME);
        return (Sprite) Phone.get(canvas, "dragon");
    }

    @Test
    public void playFliesRisesFallsAndDiesOnTerrain() throws Exception {
        Sprite dragon = play();
        int x = dragon.getX();
        // Gravity carries the dragon below y 80 while it flies to the right.
        Phone.until("falling", () -> dragon.getY() > 80);
        assertTrue("flies right", dragon.getX() > x);
        int y = dragon.getY();
        Phone.down(Phone.UP);
        // Holding UP for 1200 ms has to give enough climb to beat the fall.
        Phone.sleep(1200);
        assertTrue("rises while a key is held", dragon.getY() < y);
        Phone.up(Phone.UP);
        int top = dragon.getY();
        Phone.sleep(700);
        assertTrue("falls when it is let go", dragon.getY() > top);
        Phone.down(Phone.DOWN);
        // DOWN sets flyUp as well, so any held key lifts the dragon.
        Phone.until("any key held", () -> (Boolean) Phone.get(canvas, "flyUp"));
        Phone.up(Phone.DOWN);
        Phone.until("any key let go", () -> !(Boolean) Phone.get(canvas, "flyUp"));
        Phone.until("hits the terrain", () -> (Boolean) Phone.get(canvas, "dead"));
        assertTrue("score", field("distScore") > 0);
        // Sounds start off on a fresh phone, so soundIndex stays at -1.
        assertEquals("sounds are off: none plays", -1, field("soundIndex"));
    }

    @Test
    public void pauseResumeAndQuit() throws Exception {
        play();
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("pause menu", () -> state() == PAUSE_MENU);
        Phone.press(Phone.FIRE);
        Phone.until("resumed", () -> state() == GAME);
        // Showing another screen hides the canvas, and the test expects the game to pause.
        Phone.display().setCurrent(new TextBox("", "", 5, 0));
        Phone.until("paused when hidden", () -> state() == PAUSE_MENU);
        Phone.display().setCurrent((Displayable) canvas);
        Phone.press(Phone.FIRE);
        Phone.until("resumed", () -> state() == GAME);
        // RIGHT_SOFT, two DOWNs and FIRE lead to the quit question, and LEFT_SOFT then confirms
        // it.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.until("quit asks", () -> state() == CONFIRM_LEAVE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("title", () -> state() == TITLE);
    }

    @Test
    public void highScoreNameIsKeptAfterRestart() throws Exception {
        play();
        Phone.until("fell off", () -> (Boolean) Phone.get(canvas, "fellOff"));
        // Falling off ends the run, and the score that is kept is distance plus bonus.
        int score = field("distScore") + field("bonusScore");
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("name entry", () -> state() == NAME);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("NEXT waits for a name", NAME, state());
        // Key codes 50 and 51 are the 2 and 3 keys: two presses of 2 give B, the pause closes that
        // letter, and 3 gives D; the name is stored padded to six characters.
        Phone.press(50, 50);
        Phone.sleep(1100);
        Phone.press(51, Phone.RIGHT_SOFT);
        Phone.until("high scores", () -> state() == SCORES);
        // The restart keeps the record stores, so the table has to be read back from them.
        Phone.off();
        Phone.start();
        canvas = Phone.screen();
        title();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until("high scores", () -> state() == SCORES);
        assertEquals("BD    ", ((String[]) Phone.get(canvas, "highScoreNames"))[0]);
        assertEquals(score, ((int[]) Phone.get(canvas, "highScores"))[0]);
    }

    @Test
    public void soundsSetVolume() throws Exception {
        // The third title item opens the sound menu; each DOWN moves soundSelect, and volLevel
        // follows it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.until("sounds menu", () -> state() == SOUNDS);
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, field("soundSelect"));
        assertEquals(2, field("volLevel"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("title", () -> state() == TITLE);
    }

    @Test
    public void languageSwitchesMenusAndTitlePicture() throws Exception {
        int english = titleColour();
        // The fourth item is language: one DOWN picks language 1, and the title picture's top-left
        // pixel changes with it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.until("language menu", () -> state() == LANGUAGE);
        Phone.press(Phone.DOWN);
        assertEquals(1, field("language"));
        assertNotEquals(english, titleColour());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("title", () -> state() == TITLE);
        // After the switch the title menu has 7 items.
        assertEquals(7, field("itemCount"));
    }

    int titleColour() throws Exception {
        // each paint of the menu loads the picture again
        Image[] title = new Image[1];
        // A one-element array lets the lambda hand out the picture it found.
        Phone.until("title picture", () -> (title[0] = (Image) Phone.get(canvas, "titleImage")) != null);
        int[] pixel = new int[1];
        title[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The fifth item is help; the wait also needs linesPerPage to be above 0 before the test
        // compares lines.
        Phone.until("help", () -> state() == HELP && field("linesPerPage") > 0);
        assertTrue(field("totalLines") > field("linesPerPage"));
        Phone.press(Phone.DOWN);
        assertEquals(1, field("scrollLine"));
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(0, field("scrollLine"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("title", () -> state() == TITLE);
    }

    @Test
    public void exitConfirmsAndStopsTheLoop() throws Exception {
        // UP from the first title item reaches exit; RIGHT_SOFT declines, while LEFT_SOFT confirms
        // and stops the loop.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.until("exit asks", () -> state() == CONFIRM_EXIT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("title", () -> state() == TITLE);
        Phone.press(Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.until("loop stops", () -> !(Boolean) Phone.get(canvas, "running"));
    }
}
