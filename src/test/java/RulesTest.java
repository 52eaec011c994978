/*
 * Checks the canvas's fixed-point helpers, GameSprite, SpriteAnimator and two private canvas
 * methods against worked numbers. One phone serves the whole class, and the private methods run on
 * its single running canvas, so state such as the high-score table is shared between the tests.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the game's jobs rest on. */
public class RulesTest {
    /**
     * One 75 ms frame expressed in seconds as fixed-point.
     */
    static final int TICK = DragonRiderCanvas.fixedDivide(DragonRiderCanvas.toFixed(75), DragonRiderCanvas.toFixed(1000));
    static Object canvas;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.fresh();
        canvas = Phone.screen();
    }

    @AfterClass
    public static void off() {
        Phone.off();
    }

    /** A private method of the running game canvas. */
    static Object call(String name, Object... arguments) throws Exception {
        // The method is matched by name only, so the arguments must suit the first method of that
        // name.
        for (Method method : canvas.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(canvas, arguments);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void fixedPointHelpers() {
        assertEquals(-7, DragonRiderCanvas.fromFixed(DragonRiderCanvas.toFixed(-7)));
        assertEquals(DragonRiderCanvas.toFixed(-6), DragonRiderCanvas.fixedMultiply(DragonRiderCanvas.toFixed(-3), DragonRiderCanvas.toFixed(2)));
        // 0.075 seconds is kept as 614, and the negative case gives exactly -614, so division
        // rounds toward zero.
        assertEquals(614, TICK);
        assertEquals(-TICK, DragonRiderCanvas.fixedDivide(DragonRiderCanvas.toFixed(-75), DragonRiderCanvas.toFixed(1000)));
        // 85 px/s over one tick is 6.375 px, of which 6 whole pixels remain.
        assertEquals(6, DragonRiderCanvas.fromFixed(DragonRiderCanvas.fixedMultiply(DragonRiderCanvas.toFixed(85), TICK)));
        // Division by zero gives Integer.MAX_VALUE instead of throwing.
        assertEquals(Integer.MAX_VALUE, DragonRiderCanvas.fixedDivide(1, 0));
    }

    @Test
    public void gameSpriteCapsFallingSpeedAndKeepsSubPixels() {
        GameSprite slow = new GameSprite(Image.createImage(16, 16), 16, 16);
        slow.setVelocityX(5);
        for (int i = 0; i < 16; i++) {
            // 5 px/s over 0.075 s is 0.375 px, but TICK is just under 0.075, so 16 ticks add up to
            // just under 6 px and the sprite has moved 5.
            slow.update(TICK);
        }
        assertEquals("0.375 px a tick adds up", 5, slow.getX());

        GameSprite falling = new GameSprite(Image.createImage(16, 16), 16, 16);
        falling.setMaxVelocityY(120);
        falling.setGravity(300);
        // Gravity 300 plus thrust -1300 makes -1000 px/s² for one tick, so the speed becomes -75
        // px/s and the sprite moves up.
        falling.setAccelerationY(-1300);
        falling.update(TICK);
        assertTrue("thrust pushes up", falling.getY() < 0);
        assertEquals("thrust lasts one update", 0, falling.getAccelerationY());
        int y = 0;
        // Gravity then adds 22.5 px/s per tick, so within 40 ticks the speed reaches the 120 cap,
        // about 9 px per tick.
        for (int i = 0; i < 40; i++) {
            y = falling.getY();
            falling.update(TICK);
        }
        assertEquals("capped at 120 px/s", 9, falling.getY() - y);
        falling.setMoving(false);
        falling.update(TICK);
        assertEquals(y + 9, falling.getY());
    }

    @Test
    public void animatorLoopsOrPlaysOnceOnItsOwnFrames() {
        Sprite bubble = new Sprite(Image.createImage(128, 64), 32, 16);
        SpriteAnimator once = new SpriteAnimator(bubble, new int[] {8, 9, 10, 11}, 0, 10);
        once.start();
        assertEquals(4, bubble.getFrameSequenceLength());
        // 10 fps for one second makes 10 frames due, but a play-once sequence of 4 stops at index
        // 3.
        once.update(DragonRiderCanvas.toFixed(1));
        assertEquals("stops on the last frame", 3, bubble.getFrame());

        Sprite fly = new Sprite(Image.createImage(128, 64), 32, 16);
        SpriteAnimator loop = new SpriteAnimator(fly, null, 1, 10);
        loop.start();
        // The sprite's own frames form a 4 by 4 grid of 32 by 16 pixels, so 20 steps from frame 0
        // wrap round to 4.
        loop.update(DragonRiderCanvas.toFixed(2));
        assertEquals("20 frames of 16 loop round", 4, fly.getFrame());
        loop.stop();
        loop.update(DragonRiderCanvas.toFixed(1));
        assertEquals(4, fly.getFrame());
    }

    @Test
    public void wrapTextBreaksAtWordsAndTilde() throws Exception {
        String text = "FLY AS FAR AS YOU CAN.~AVOID ENEMIES.";
        // The width is 166, the tilde starts a new line, and wrapped lines keep their trailing
        // space.
        int lines = (Integer) call("wrapText", text, 166, 1);
        String[] wrapped = (String[]) Phone.get(canvas, "wrappedLines");
        assertEquals(3, lines);
        assertEquals("FLY AS FAR AS YOU ", wrapped[0]);
        assertEquals("CAN.", wrapped[1]);
        assertEquals("AVOID ENEMIES.", wrapped[2]);
    }

    @Test
    public void highScoresStayOrderedAndReplaceTheLowest() throws Exception {
        // Six scores go into a table of five, which pushes 100 out.
        for (int score : new int[] {300, 100, 200, 400, 500, 250}) {
            call("saveNewHighScore", score);
        }
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, (int[]) Phone.get(canvas, "highScores"));
        assertFalse((Boolean) call("isHighScore", 199));
        // A score equal to the lowest entry counts as a high score.
        assertTrue((Boolean) call("isHighScore", 200));
    }
}
