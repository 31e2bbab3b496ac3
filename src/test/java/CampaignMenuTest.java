import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** A new campaign through its menus, and continue at the last reached level. */
public class CampaignMenuTest extends GameHarness {

    @Test
    public void newCampaignGoesThroughModeAndLevelMenusToTheRoundBanner() throws IOException {
        toMainMenu();
        GameCanvas g = game();
        mark();
        choose(20);                                   // new game
        waitState(24, 1000);
        assertEquals(asList(27, 28, 30), shown());    // campaign, multiplayer, back
        assertEquals(27, item());
        choose(27);
        waitState(36, 1000);
        assertEquals(31, item());
        choose(33);                                   // the third of the three choices
        waitState(33, 5000);                          // through the art loading (11) the first time
        assertEquals(2, g.selectedCampaign);
        assertEquals(1, g.level);
        assertFalse(g.multiplayer);
        assertNotNull("briefing art loaded", g.images[32]);
        press(FIRE);
        for (int i = 0; i < 10 && g.state == 50; i++) {
            press(FIRE);                              // an opening script comes before the banner
        }
        waitState(52, 1000);
        assertSeen("1>24", "24>36", "33>4");
        assertEquals(levelColumns(1), g.mapCols);
        assertEquals(1, g.turn);
    }

    @Test
    public void continueStartsTheLastLevelKeptInOptions() throws IOException {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            g.lastLevel = 3;
            g.saveOptions();
            g.lastLevel = -1;
            g.loadOptions();                          // as the start sequence reads it
            g.gameOver = true;
            g.setState(1);
        });
        assertTrue("continue shown", shown().contains(21));
        choose(21);
        waitState(33, 5000);
        assertEquals(3, g.level);
        press(FIRE);
        toPlay();
        assertEquals(levelColumns(3), g.mapCols);
    }

    /** The first byte of a level file, its column count. */
    static int levelColumns(int level) throws IOException {
        try (DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/level" + level))) {
            return in.readByte();
        }
    }
}
