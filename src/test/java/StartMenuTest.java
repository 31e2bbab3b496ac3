import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The start sequence, the main menu, the help and about pages. */
public class StartMenuTest extends GameHarness {

    @Test
    public void startRunsLogoLoadingHoldSplashThenMenu() {
        start();
        List<String> steps = new ArrayList<>(startSeen);
        steps.removeIf(s -> s.endsWith(">0") || s.endsWith(">19")); // before the first frame
        assertEquals(asList("19>2", "2>3", "3>48", "48>1"), steps);
        assertNull("the logo is released after its hold", game().images[0]);
        assertNull("the splash is released after the menu opens", game().images[1]);
    }

    @Test
    public void mainMenuShowsTheItemsTheGameAllows() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            g.gameOver = true;
            g.lastLevel = -1;
            g.savedCompanyLevel = -1;
            g.savedMultiLevel = -1;
            g.setState(1);
        });
        // new game, help, options, about, exit: no game to resume, no level reached, no save
        assertEquals(asList(20, 23, 24, 25, 26), walkMenu());

        // leaving a level through the in-game menu offers "resume" first, and it resumes play
        startLevel(1);
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(16);
        waitState(1, 1000);
        assertEquals(asList(19, 20, 23, 24, 25, 26), walkMenu());
        press(FIRE);
        waitState(5, 1000);
    }

    /** Presses down once around the menu, returning the items the cursor visits. */
    private static List<Integer> walkMenu() {
        List<Integer> items = new ArrayList<>();
        do {
            items.add(item());
            press(DOWN);
        } while (item() != items.get(0) && items.size() < 9);
        return items;
    }

    @Test
    public void helpAndAboutPagesScrollAndAboutCarriesTheVersion() {
        toMainMenu();
        GameCanvas g = game();
        choose(23);
        waitState(6, 1000);
        assertEquals(0, g.font.scrollOffset);
        hold(DOWN); // held, the page keeps scrolling (2 rows per 150 ms)
        sleep(400);
        release(DOWN);
        int scrolled = g.font.scrollOffset;
        assertTrue("help scrolled " + scrolled, scrolled > 2);
        press(UP);
        assertEquals(scrolled - 2, g.font.scrollOffset);
        press(FIRE);
        waitState(1, 1000);

        choose(25);
        waitState(7, 1000);
        assertEquals("about opens at its top", 0, g.font.scrollOffset);
        for (int i = 0; i < 20 && g.font.scrollOffset < g.font.maxScroll; i++) {
            press(DOWN);
        }
        assertEquals(g.font.maxScroll, g.font.scrollOffset);
        // the about text ends in an 8-byte slot stamped with MIDlet-Version from the JAD:
        // each part's digits, one separator byte after each part, the rest blank (-1)
        String version = GameMIDlet.getInstance().getAppProperty("MIDlet-Version");
        byte[] text = g.font.tileRows[124];
        int at = text.length - 8;
        for (String part : version.split("\\.")) {
            for (char digit : part.toCharArray()) {
                assertEquals(version, digit - '0', text[at++]);
            }
            at++;
        }
        while (at < text.length) {
            assertEquals(version, -1, text[at++]);
        }
        press(LEFT_SOFT);
        waitState(1, 1000);
    }
}
