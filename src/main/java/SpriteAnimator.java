import javax.microedition.lcdui.game.Sprite;

/**
 * Steps a sprite through its frames at a rate in frames per second.
 */
public class SpriteAnimator {
    private Sprite sprite;
    //null: the sprite's own frames
    private int[] frames;
    //1 repeats the frames, 0 plays them once
    private int loop;
    private int frameRate;
    private boolean running;
    //frames due but not yet shown, fixed-point
    private int pending;

    public SpriteAnimator(Sprite sprite, int[] frames, int loop, int frameRate) {
        this.sprite = sprite;
        this.frames = frames;
        this.loop = loop;
        this.frameRate = frameRate;
    }

    public void start() {
        if (frames != null) {
            sprite.setFrameSequence(frames);
        }
        sprite.setFrame(0);
        pending = 0;
        running = true;
    }

    public void stop() {
        running = false;
    }

    //delta: the frame time in seconds, fixed-point
    public void update(int delta) {
        if (!running) {
            return;
        }
        pending += DragonRiderCanvas.fixedMultiply(DragonRiderCanvas.toFixed(frameRate), delta);
        for (int i = DragonRiderCanvas.fromFixed(pending); i > 0; i--) {
            if (loop == 0 && sprite.getFrame() == sprite.getFrameSequenceLength() - 1) {
                running = false;
                break;
            }
            sprite.nextFrame();
        }
        pending &= DragonRiderCanvas.toFixed(1) - 1;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int rate) {
        frameRate = rate;
    }
}
