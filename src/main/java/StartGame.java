import javax.microedition.midlet.MIDlet;

/**
 * The demo side of the suite: the state that the demo screen, DemoScreen, shares
 * with the MIDlet.
 */
public abstract class StartGame extends MIDlet {
    //language of the demo screen ("EN" or "RU"), null until chosen
    public String lang;
    //the player has left the game: the demo screen makes its closing offer
    public boolean isExit;
    public boolean isSendSMS;
    //false once the demo screen itself ends the suite
    public boolean exitEnabled = true;

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Not activated: only isExit is set and the suite stays up. Once exitEnabled is false,
        // neither branch runs.
        if (!DemoScreen.isGameOk && exitEnabled) {
            //not activated: the demo screen makes its offer first
            isExit = true;
        } else if (exitEnabled) {
            notifyDestroyed();
        }
    }
}
