import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The goal kinds a level lists, checked on the shipped levels read into
 * the canvas: win kinds 0-3 through GameCanvas.checkGoals, loss kinds 1-5 and "all units lost"
 * through checkWinCondition (3 a loss goal met, 4 no unit left, 0 play on). Units are killed and
 * moved with the game's own GamePiece methods; the map-play helpers are TurnAndAiTest's.
 */
public class GoalRulesTest extends GameHarness {

    private static void stage(int n) {
        try {
            Field f = GameCanvas.class.getDeclaredField("stageNumber");
            f.setAccessible(true);
            f.setInt(game(), n);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void winGoalsNeedEveryEnemyOutOrTheListedUnitsGoneInPlaceOrObjectsDestroyed() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            TurnAndAiTest.read(1);                    // kind 0: every enemy out
            byId(11).die();
            assertFalse(g.checkGoals());
            byId(12).die();
            assertTrue(g.checkGoals());

            TurnAndAiTest.read(3);                    // stage 2, kind 1: unit 13 gone
            stage(2);
            assertFalse(g.checkGoals());
            byId(13).die();
            assertTrue(g.checkGoals());
            TurnAndAiTest.read(3);                    // no goal for the stage: won at once
            stage(3);
            assertTrue(g.checkGoals());

            TurnAndAiTest.read(4);                    // kind 2: unit 1 or 3 inside (3,0)-(6,1)
            TurnAndAiTest.put(byId(1), 3, 2);
            assertFalse(g.checkGoals());
            TurnAndAiTest.put(byId(1), 3, 1);
            assertTrue(g.checkGoals());

            TurnAndAiTest.read(2);                    // kind 3: the object of group 1 destroyed
            assertFalse(g.checkGoals());
            g.destroyObject(g.findObjectByGroup(1));
            assertTrue(g.checkGoals());
        });
    }

    @Test
    public void lossGoalsAndLosingEveryUnit() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            TurnAndAiTest.read(5);                    // kind 1: unit 2 gone
            assertEquals(0, g.checkWinCondition());
            byId(2).die();
            assertEquals(3, g.checkWinCondition());

            TurnAndAiTest.read(4);                    // kind 2: enemy 11 or 12 in rows 10-11
            TurnAndAiTest.put(byId(11), 2, 9);
            assertEquals(0, g.checkWinCondition());
            TurnAndAiTest.put(byId(11), 2, 10);
            assertEquals(3, g.checkWinCondition());

            TurnAndAiTest.read(1);                    // kind 3: five turns
            g.turn = 5;
            assertEquals(0, g.checkWinCondition());
            g.turn = 6;
            assertEquals(3, g.checkWinCondition());

            TurnAndAiTest.read(3);                    // kind 4: unit 1 dead
            byId(1).die();
            assertEquals(3, g.checkWinCondition());

            TurnAndAiTest.read(2);                    // kind 5: fewer than two infantry left
            byId(1).die();
            assertEquals(0, g.checkWinCondition());
            byId(2).die();
            assertEquals(3, g.checkWinCondition());

            TurnAndAiTest.read(1);                    // no loss goal met, but no unit left
            TurnAndAiTest.killArmy(0);
            assertEquals(4, g.checkWinCondition());
        });
    }
}
