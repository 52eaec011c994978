import java.util.TimerTask;

/**
 * One tick of the game loop: runs the game canvas's loop.
 */
public class GameLoopTask extends TimerTask {
    private Runnable loop;

    public GameLoopTask(DragonRiderCanvas canvas, Runnable loop) {
        this.loop = loop;
    }

    public void run() {
        loop.run();
    }
}
