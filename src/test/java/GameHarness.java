import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs the one shared GameMIDlet in MicroEmulator's headless mode inside the test JVM and
 * drives it as a player does, with the game's key codes through GameCanvas.keyPressed and
 * keyReleased. Test classes extend GameHarness to call its helpers by their short names.
 *
 * The game loop runs a frame every 62 ms and acts on key edges: press(key) = hold(key) (waits
 * for the frame that sees the key down) + release(key) (waits for the frame that sees it up);
 * keep a key held between hold and release for the game's repeat handling. waitState(n, ms)
 * waits for a state. start() launches the MIDlet unless its loop runs (the helpers below call
 * it), so after a test that exits the game the next one relaunches it. toMainMenu() and
 * startLevel(n) bring the game to the main menu (1) or to map play (5) of campaign level n.
 * choose(item) selects a menu item by the game's own number (menu.baseIndex + menu.cursor, as
 * handleMenuKey reads it); shown() lists the items not hidden. mark() and assertSeen("a>b",..)
 * check the state changes since the mark. quiet(r) runs r on the live GameCanvas while its
 * loop is stopped, for tests that call the game's own methods. seed(n) seeds the dice.
 */
public class GameHarness {
    // GameCanvas.keyCodes: directions, fire, left and right soft key, '#', '*', '0'.
    public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26,
            LEFT_SOFT = -1, RIGHT_SOFT = -4, POUND = '#', STAR = '*', ZERO = '0';

    /** State changes seen since mark(), as "previousState>state"; startSeen holds the launch's. */
    private static final List<String> trace = new ArrayList<>();
    public static List<String> startSeen;

    static {
        Thread recorder = new Thread(() -> {
            GameCanvas seen = null;
            int last = -1;
            while (true) {
                GameCanvas g = GameCanvas.getInstance();
                if (g != null && (g != seen || g.state != last)) {
                    seen = g;
                    last = g.state;
                    synchronized (trace) {
                        trace.add(g.previousState + ">" + last);
                    }
                }
                sleep(1);
            }
        });
        recorder.setDaemon(true);
        recorder.start();
    }

    /** Test classes extend the harness to call its static helpers by their short names. */
    protected GameHarness() {}

    public static GameCanvas game() {
        return GameCanvas.getInstance();
    }

    /** Launches the MIDlet unless its loop runs, and waits through the start to the main menu. */
    public static synchronized void start() {
        GameCanvas g = game();
        if (g != null && g.gameThread != null && !g.stopRequested) {
            return;
        }
        mark();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "device/device.xml", "--propertiesjad", "target/tactics.jad", "GameMIDlet"});
        waitState(48, 20000); // the logo hold (3) ends by itself after 2 s
        press(FIRE);          // the title splash waits for a key
        waitState(1, 2000);
        startSeen = seen();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitUntil(BooleanSupplier done, long timeoutMs, String what) {
        for (long end = System.currentTimeMillis() + timeoutMs; !done.getAsBoolean(); sleep(2)) {
            if (System.currentTimeMillis() > end) {
                Assert.fail(what + " (" + timeoutMs + " ms); state " + game().state + ", seen " + seen());
            }
        }
    }

    public static void waitState(int state, long timeoutMs) {
        waitUntil(() -> game().state == state, timeoutMs, "state " + state + " not reached");
    }

    private static int bit(int keyCode) {
        GameCanvas g = game();
        for (int i = 0; i < g.keyCodes.length; i++) {
            if (g.keyCodes[i] == keyCode) {
                return g.keyBits[i];
            }
        }
        throw new IllegalArgumentException("not a game key: " + keyCode);
    }

    /** Puts the key down and waits for the frame that sees it (or for the loop to end). */
    public static void hold(int keyCode) {
        GameCanvas g = game();
        int bit = bit(keyCode);
        g.keyPressed(keyCode);
        waitUntil(() -> (g.prevKeyState & bit) != 0 || g.stopRequested, 2000, "key " + keyCode + " not seen");
    }

    public static void release(int keyCode) {
        GameCanvas g = game();
        int bit = bit(keyCode);
        g.keyReleased(keyCode);
        waitUntil(() -> (g.prevKeyState & bit) == 0 || g.stopRequested, 2000, "key " + keyCode + " release not seen");
    }

    public static void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
    }

    public static void mark() {
        synchronized (trace) {
            trace.clear();
        }
    }

    public static List<String> seen() {
        synchronized (trace) {
            return new ArrayList<>(trace);
        }
    }

    /** Asserts that these state changes ("from>to") were seen since mark(), in this order. */
    public static void assertSeen(String... steps) {
        List<String> all = seen();
        int at = 0;
        for (String step : steps) {
            while (at < all.size() && !all.get(at).equals(step)) {
                at++;
            }
            Assert.assertTrue("state change " + step + " not seen in order in " + all, at++ < all.size());
        }
    }

    /** The menu that the current state's keys move (as in GameCanvas.handleMenuKey). */
    public static CircularSelector menu() {
        GameCanvas g = game();
        switch (g.state) {
            case 1: return g.mainMenu;
            case 21: return g.optionsMenu;
            case 22: return g.inGameMenu;
            case 24: return g.modeMenu;
            case 36: return g.levelMenu;
            case 47: return g.unitMenu;
            case 51: return g.levelNumberMenu;
            default: throw new IllegalStateException("no menu in state " + g.state);
        }
    }

    /** The item under the cursor, numbered as the game numbers it. */
    public static int item() {
        return menu().baseIndex + menu().cursor;
    }

    /** The items the menu shows (not hidden), top to bottom. */
    public static List<Integer> shown() {
        CircularSelector m = menu();
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < m.size; i++) {
            if (!m.hidden[i]) {
                items.add(m.baseIndex + i);
            }
        }
        return items;
    }

    /** Moves the cursor down to the item, which must be shown, and selects it with fire. */
    public static void choose(int item) {
        for (int i = 0; item() != item; i++) {
            Assert.assertTrue("item " + item + " not shown in state " + game().state, i < menu().size);
            press(DOWN);
        }
        press(FIRE);
    }

    /** Runs r on the live canvas with the game loop stopped, then starts the loop again. */
    public static void quiet(Runnable r) {
        GameCanvas g = game();
        Thread loop = g.gameThread;
        g.stopRequested = true;
        try {
            if (loop != null) {
                loop.join(2000);
            }
            r.run();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            g.stopRequested = false;
            g.gameThread = new Thread(g);
            g.gameThread.start();
        }
    }

    /** Brings the game to the main menu (state 1) from wherever it is. */
    public static void toMainMenu() {
        start();
        for (long end = System.currentTimeMillis() + 10000; game().state != 1; ) {
            Assert.assertTrue("main menu not reached; seen " + seen(), System.currentTimeMillis() < end);
            GameCanvas g = game();
            switch (g.state) {
                case 2: case 4: case 11: case 19: case 26:
                    sleep(20);           // passing states
                    break;
                case 3: case 6: case 7: case 21: case 24: case 36: case 48: case 51:
                    press(LEFT_SOFT);    // back
                    break;
                case 22:
                    choose(16);          // in-game menu: main menu
                    break;
                default:
                    quiet(() -> g.setState(1));
            }
        }
    }

    /**
     * Starts campaign level n the way "continue" does (main item 21 with lastLevel n), then
     * presses fire through the briefing, round banner and opening texts to map play (state 5).
     */
    public static void startLevel(int n) {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            g.lastLevel = n;
            g.gameOver = true;
            g.setState(1);
        });
        choose(21);
        waitState(33, 5000);
        press(FIRE);
        toPlay();
    }

    /** Presses fire through the round banner (52), opening script (50) and tips (29) to state 5. */
    public static void toPlay() {
        for (long end = System.currentTimeMillis() + 10000; game().state != 5; ) {
            Assert.assertTrue("map play not reached; seen " + seen(), System.currentTimeMillis() < end);
            int s = game().state;
            if (s == 29 || s == 50 || s == 52) {
                press(FIRE);
            } else {
                sleep(10);
            }
        }
    }

    /** Seeds the game's dice (GameCanvas.random). */
    public static void seed(long seed) {
        GameCanvas.random.setSeed(seed);
    }

    /** The piece with this id (GamePiece.slot) in the loaded level. */
    public static GamePiece byId(int id) {
        return game().pieces[game().findPieceIndexById(id)];
    }

    /** The text id the font laid out last: the page or description on screen. */
    public static int textShown() {
        try {
            Field f = TileTextRenderer.class.getDeclaredField("currentIndex");
            f.setAccessible(true);
            return f.getInt(game().font);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
