import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu and from the in-game menu. Each ends the MIDlet through
 * notifyDestroyed; the emulator then drops its context and shows its launcher. The next test
 * starts the game again, as a phone would.
 */
public class ExitTest extends GameHarness {

    @After
    public void relaunch() {
        start();
    }

    @Test
    public void exitItemEndsTheMidlet() {
        toMainMenu();
        mark();
        choose(26);
        assertDestroyed();
        assertSeen("1>38");
    }

    @Test
    public void inGameExitAsksFirstThenEndsTheMidlet() {
        startLevel(1);
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(18);
        waitState(31, 1000);
        press(RIGHT_SOFT);                            // no: back to the map
        waitState(5, 1000);
        mark();
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(18);
        waitState(31, 1000);
        press(LEFT_SOFT);                             // yes
        assertDestroyed();
        assertSeen("22>31", "31>38");
    }

    private static void assertDestroyed() {
        GameMIDlet midlet = GameMIDlet.getInstance();
        waitUntil(() -> MIDletBridge.getMIDletContext(midlet) == null, 2000, "MIDlet not destroyed");
        assertNull("the game loop ended", game().gameThread);
    }
}
