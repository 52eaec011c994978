import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet of the suite: starts the game and, until the suite is
 * activated, the demo screen.
 */
public class GameMIDlet extends StartGame {
    private DragonRiderCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause; a kept canvas means the store is read and the demo
        // thread started only once.
        if (canvas != null) {
            return;
        }
        //read the language and the activation kept by the demo screen
        try {
            RecordStore store = RecordStore.openRecordStore("GameMIDletDEMOSTORE", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                String record = new String(re.nextRecord());
                if (record.startsWith("Lang")) {
                    // A record "LangRU" gives lang "RU".
                    lang = record.substring(4);
                } else if (record.equals("GameOk")) {
                    DemoScreen.isGameOk = true;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
        canvas = new DragonRiderCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startGameLoop();
        // The store is read before this test, so an activated suite never starts the demo.
        if (!DemoScreen.isGameOk) {
            new Thread(new DemoScreen(this)).start();
        }
    }
}
