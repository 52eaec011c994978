import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that moves by its speeds. Speeds are in pixels per second,
 * gravity and acceleration in pixels per second squared; update() takes the
 * frame time in seconds as a DragonRiderCanvas fixed-point number.
 */
public class GameSprite extends Sprite {
    //set while the explosion frames play
    public boolean exploding;
    private boolean moving = true;
    private int velocityX;
    //vertical speed as a fixed-point number
    private int velocityY;
    private int maxVelocityY;
    private int gravity;
    private int accelerationY;
    //sub-pixel remainders of the movement, fixed-point
    private int restX;
    private int restY;

    public GameSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void setVelocityX(int velocity) {
        velocityX = velocity;
    }

    public int getVelocityX() {
        return velocityX;
    }

    public void setVelocityY(int velocity) {
        velocityY = DragonRiderCanvas.toFixed(velocity);
    }

    //0 for no limit
    public void setMaxVelocityY(int velocity) {
        maxVelocityY = DragonRiderCanvas.toFixed(velocity);
    }

    public void setGravity(int g) {
        gravity = g;
    }

    public int getAccelerationY() {
        return accelerationY;
    }

    //thrust for the next update only
    public void setAccelerationY(int acceleration) {
        accelerationY = acceleration;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean move) {
        moving = move;
    }

    public void update(int delta) {
        if (!moving) {
            return;
        }
        velocityY += DragonRiderCanvas.fixedMultiply(DragonRiderCanvas.toFixed(gravity + accelerationY), delta);
        accelerationY = 0;
        if (maxVelocityY > 0) {
            if (velocityY > maxVelocityY) {
                velocityY = maxVelocityY;
            } else if (velocityY < -maxVelocityY) {
                velocityY = -maxVelocityY;
            }
        }
        restX += DragonRiderCanvas.fixedMultiply(DragonRiderCanvas.toFixed(velocityX), delta);
        restY += DragonRiderCanvas.fixedMultiply(velocityY, delta);
        int dx = DragonRiderCanvas.fromFixed(restX);
        int dy = DragonRiderCanvas.fromFixed(restY);
        restX -= DragonRiderCanvas.toFixed(dx);
        restY -= DragonRiderCanvas.toFixed(dy);
        move(dx, dy);
    }
}
