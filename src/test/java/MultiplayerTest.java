/*
 * Plays a hot-seat game through the harness: from the main menu into the multiplayer map list, on
 * through the briefing and texts to a hand-over screen, then ends a turn to check that play and
 * view both pass to the other side. Finally the second side removes every unit of the first, ends
 * its turn, and the test checks the result text, game over and the return to the main menu.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/** Hot-seat multiplayer, from the mode menu through the hand-overs to the result. */
public class MultiplayerTest extends GameHarness {

    @Test
    public void twoHumanSidesTakeTurnsThroughHandOversToTheResult() throws IOException {
        toMainMenu();
        GameCanvas g = game();
        // Transitions checked by the first assertSeen below are recorded from here on.
        mark();
        choose(20);
        waitState(24, 1000);
        choose(28);                                   // multiplayer
        waitState(51, 1000);
        assertEquals(asList(56, 57, 58, 59), shown()); // three maps and back
        choose(57);
        waitState(33, 5000);
        assertTrue(g.multiplayer);
        press(FIRE);
        waitState(52, 2000);
        press(FIRE);
        waitState(35, 1000);                          // hand-over before the first side looks
        assertSeen("1>24", "24>51", "33>4", "4>52", "52>35");
        // Item 57 must load a map as wide as level 12's file.
        assertEquals(CampaignMenuTest.levelColumns(12), g.mapCols);
        int first = g.currentArmy;
        assertEquals(first, g.viewArmy);
        // Side 0 gets text 119 and side 1 gets 120.
        assertEquals("player 1 or 2 is asked to take over", 119 + first, SaveLoadTest.field(g.font, "currentIndex"));
        // An exact ActionState, not a subclass, so no computer controller drives the other side.
        assertTrue("both sides human", g.armies[1 - first].getClass() == ActionState.class);

        press(FIRE);
        waitState(5, 1000);
        press(LEFT_SOFT);
        waitState(22, 1000);
        assertFalse("no objectives in multiplayer", shown().contains(12));
        mark();
        choose(10);                                   // end turn: the screen is handed over
        waitState(35, 1000);
        assertEquals(1 - first, g.currentArmy);
        assertEquals(1 - first, g.viewArmy);
        // The same 119 plus side rule: if side 0 began, side 1 now sees 120.
        assertEquals(120 - first, SaveLoadTest.field(g.font, "currentIndex"));
        press(FIRE);
        waitState(5, 1000);
        assertSeen("22>35", "35>5");

        int second = g.currentArmy;                   // this side wipes out the other one
        // State 70 on every unit from firstUnit through unitCount leaves the first side with none.
        quiet(() -> {
            ActionState other = g.armies[first];
            for (int i = other.firstUnit; i < other.firstUnit + other.unitCount; i++) {
                g.pieces[i].setState(70);
            }
        });
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(10);
        waitState(43, 1000);
        assertEquals(second, g.currentArmy);
        // The winner is still the side to move: 121 if side 0 won, 122 if side 1 did.
        assertEquals(second == 0 ? 121 : 122, g.resultTextId);
        assertTrue(g.gameOver);
        press(FIRE);
        waitState(1, 1000);
    }
}
