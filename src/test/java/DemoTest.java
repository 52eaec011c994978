/*
 * Drives the demo screen of the packaged suite through the Phone helper. Each test starts the
 * suite with a fresh or kept record store, shortens the trial through start, then presses keys and
 * waits on the demo's fields, which it reads by reflection. demoScreen and pickRegion bring any
 * test past the language and region questions to the demo menu, and untilDemo and demoStatic read
 * the demo's static state. Outgoing SMS are read back from Connection.lastAddress and lastText,
 * and the activation tests rely on Connection.accept to choose whether sending succeeds.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The demo screen's jobs: the trial, activation, settings, gifts and the exit. */
public class DemoTest {
    /**
     * These are the Text_Out values the tests wait for with untilDemo: the failure message and the
     * closing offer.
     */
    static final String SORRY = "Sorry. Your request is not fulfilled.";
    static final String OFFER = "Download more free demo games?";
    /**
     * The DemoScreen that runs in its own thread, or null when the MIDlet started none, as happens
     * after activation.
     */
    Object demo;

    @After
    public void off() {
        // Sets sending back to refused, so a test that calls accept(true) does not pass success on
        // to the next test.
        Connection.accept(false);
        Phone.off();
    }

    /** Starts the suite with a short trial time. */
    void start(boolean fresh, int trialTime) throws Exception {
        if (fresh) {
            Phone.fresh();
        } else {
            Phone.start();
        }
        // The demo is found after start and given the trial time in time_wait; a small value makes
        // it interrupt the game almost at once.
        demo = Phone.demo(trialTime);
    }

    /**
     * Waits for the demo screen, answering its language question with English
     * and its region list, while no number is known, with Saint Petersburg.
     */
    void demoScreen() throws Exception {
        Phone.until("demo screen", () -> Phone.screen() == demo || Phone.screen() instanceof List);
        // FIRE takes the first language, English; trialAsksLanguageAndKeepsIt shows that DOWN then
        // FIRE gives RU.
        if (Phone.get(Phone.midlet, "lang") == null) {
            Phone.press(Phone.FIRE);
        }
        // Text1 is compared by identity with Text_Out, and number must be set, so this wait ends
        // either on the ready menu or on the waiting region list.
        Phone.until("demo menu", () -> Phone.screen() instanceof List || (Boolean) Phone.get(demo, "isDemoShown")
                && Phone.get(demo, "Text1") == demoStatic("Text_Out") && demoStatic("number") != null);
        if (Phone.screen() instanceof List) {
            // Index 1 gives number 2222 and code DRGN2, as the region test checks.
            pickRegion(1);
        }
    }

    /** Chooses a region in the region list as FIRE does, then waits for the demo screen. */
    List pickRegion(int region) throws Exception {
        Phone.until("region list", () -> Phone.screen() instanceof List);
        List regions = (List) Phone.screen();
        regions.setSelectedIndex(region, true);
        // SELECT_COMMAND is what FIRE sends on an implicit List, so this call stands in for the
        // key.
        Phone.display().commandAction(List.SELECT_COMMAND, regions);
        Phone.until("demo screen", () -> Phone.screen() == demo);
        return regions;
    }

    Object demoStatic(String name) throws Exception {
        return Phone.get(Phone.suiteClass("DemoScreen"), name);
    }

    void untilDemo(String name, Object value) throws Exception {
        // value comes first in equals, so a field that is still null only keeps the wait going.
        Phone.until(name + " " + value, () -> value.equals(demoStatic(name)));
    }

    boolean ended() throws Exception {
        return (Boolean) Phone.get(Phone.midlet, "destroyed");
    }

    void exitGame() throws Exception {
        Object canvas = Phone.screen();
        Phone.until("title menu", () -> (Integer) Phone.get(canvas, "state") == 0);
        // UP then FIRE from the title menu reaches the exit question, as GameTest checks, and
        // LEFT_SOFT confirms it, which ends in the MIDlet's destroyApp.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.down(Phone.LEFT_SOFT);
    }

    @Test
    public void trialAsksLanguageAndKeepsIt() throws Exception {
        start(true, 300);
        Phone.until("demo screen", () -> Phone.screen() == demo);
        // A fresh record store holds no Lang record, so no language has been chosen yet.
        assertNull(Phone.get(Phone.midlet, "lang"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until("Russian", () -> "RU".equals(Phone.get(Phone.midlet, "lang")));
        Phone.off();
        // The record store is kept, so startApp reads the Lang record back before any question is
        // asked.
        start(false, 300);
        assertEquals("RU", Phone.get(Phone.midlet, "lang"));
        demoScreen();
    }

    @Test
    public void unpaidActivationFailsAndTheDemoStays() throws Exception {
        start(true, 300);
        demoScreen();
        Phone.press(Phone.LEFT_SOFT);
        untilDemo("Text_Out", SORRY);
        // LEFT_SOFT sends the activation request for region 1.
        assertEquals("sms://2222", Connection.lastAddress);
        assertEquals("DRGN2", Connection.lastText);
        assertTrue(Phone.screen() == demo);
        assertFalse((Boolean) demoStatic("isGameOk"));
    }

    @Test
    public void activationBringsTheGameBackForGood() throws Exception {
        Connection.accept(true);
        start(true, 300);
        demoScreen();
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("game", () -> Phone.screen().getClass().getName().equals("DragonRiderCanvas"));
        Phone.off();
        start(false, 300);
        // English was chosen by demoScreen, and the GameOk record makes startApp skip the demo
        // thread, so Phone.demo finds none.
        assertEquals("EN", Phone.get(Phone.midlet, "lang"));
        assertNull("no demo thread", demo);
        assertTrue((Boolean) demoStatic("isGameOk"));
        exitGame();
        // With isGameOk set, destroyApp calls notifyDestroyed straight away.
        Phone.until("suite ends", this::ended);
    }

    @Test
    public void declineReturnsToTheGameTwiceThenOffersExit() throws Exception {
        start(true, 2000);
        for (int time = 1; time <= 2; time++) {
            demoScreen();
            Phone.press(Phone.RIGHT_SOFT);
            Phone.until("game", () -> Phone.screen() != demo);
            // start_count counts the demo's appearances: 1 after the first decline, 2 after the
            // second.
            assertEquals(time, Phone.get(demo, "start_count"));
        }
        demoScreen();
        Phone.press(Phone.RIGHT_SOFT);
        // The third decline no longer returns to the game; it shows the closing offer.
        untilDemo("Text_Out", OFFER);
        Phone.press(Phone.RIGHT_SOFT);
        // A second RIGHT_SOFT moves to screen 16 while the suite keeps running.
        untilDemo("screen_index", 16);
        assertFalse(ended());
    }

    @Test
    public void exitWithoutActivationOffersDemosThenEnds() throws Exception {
        // The trial is too long to end on its own, so only the exit brings the demo screen up.
        start(true, 600000);
        exitGame();
        // Without activation, destroyApp sets isExit instead of ending the suite.
        Phone.until("closing offer", () -> (Boolean) Phone.get(Phone.midlet, "isExit"));
        demoScreen();
        Phone.until("third time", () -> (Integer) Phone.get(demo, "start_count") == 3);
        assertFalse(ended());
        Phone.press(Phone.RIGHT_SOFT);
        untilDemo("Text_Out", OFFER);
        Phone.press(Phone.RIGHT_SOFT);
        // Declining the offer and then pressing LEFT_SOFT ends the suite; the last check expects
        // the launcher that takes over to still have its context.
        Phone.down(Phone.LEFT_SOFT);
        Phone.until("suite ends", this::ended);
        Phone.until("launcher", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertNotNull("the suite ends once", MIDletBridge.getMIDletContext(MIDletBridge.getCurrentMIDlet()));
    }

    @Test
    public void regionListSetsNumberAndCodeAndOpensAgainFromTheMenu() throws Exception {
        start(true, 300);
        demoScreen();
        assertEquals("2222", demoStatic("number"));
        assertEquals("DRGN2", demoStatic("code"));
        assertEquals("85", demoStatic("PaymentText"));
        // RIGHT then LEFT_SOFT opens the region list again from the demo menu; index 2 is Other
        // regions.
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals("Other regions", pickRegion(2).getString(2));
        assertEquals("3333", demoStatic("number"));
        assertEquals("DRGN3", demoStatic("code"));
    }

    @Test
    public void operatorFoundFromThePhonesNetwork() throws Exception {
        // The network codes are read while the suite starts and are cleared in finally, so later
        // tests in the same JVM see none; they select the same number and code as index 2.
        System.setProperty("phone.mcc", "250");
        System.setProperty("phone.mnc", "99");
        try {
            start(true, 600000);
        } finally {
            System.clearProperty("phone.mcc");
            System.clearProperty("phone.mnc");
        }
        assertEquals("3333", demoStatic("number"));
        assertEquals("DRGN3", demoStatic("code"));
    }

    /** From the failed activation to the screen that offers a gift to a friend. */
    void giftScreen() throws Exception {
        start(true, 300);
        demoScreen();
        Phone.press(Phone.LEFT_SOFT);
        untilDemo("Text_Out", SORRY);
        Phone.press(Phone.LEFT_SOFT);
        // After SORRY, a second LEFT_SOFT leads to screen 7, the gift offer.
        untilDemo("screen_index", 7);
    }

    @Test
    public void sendToAFriendSendsTheDemoLink() throws Exception {
        giftScreen();
        Phone.press(Phone.LEFT_SOFT);
        Phone.until("number box", () -> Phone.screen() instanceof TextBox);
        TextBox number = (TextBox) Phone.screen();
        number.setString("+79876543210");
        // A new OK command labelled Send is delivered straight to the display, just as the
        // TextBox's own command would be.
        Phone.display().commandAction(new Command("Send", Command.OK, 1), number);
        Phone.until("sent", () -> "sms://+79876543210".equals(Connection.lastAddress));
        assertEquals("http://wap.example.com/dragonrider", Connection.lastText);
    }

    @Test
    public void moreGamesAsksThePhoneToOpenTheWapUrl() throws Exception {
        StringBuilder requests = new StringBuilder();
        // The test expects the platform request to arrive as a message text, so it collects every
        // text the emulator reports.
        Message.addListener((level, title, text, error) -> requests.append(text));
        giftScreen();
        // RIGHT moves to the gift screen's second choice.
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        Phone.until("platform request", () -> requests.toString().endsWith("http://wap.example.com/games"));
    }
}
