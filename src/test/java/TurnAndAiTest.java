import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Ending a unit's turn hands play to the other side and a new round refreshes
 * every unit; the computer picks a unit, moves, attacks and hands back, hurried by the right soft
 * key. Then the rules it plays by: a fresh routine on each level, path search, target choice and
 * its level. The static helpers here serve OutcomeTest and GoalRulesTest too.
 */
public class TurnAndAiTest extends GameHarness {

    static void put(GamePiece p, int x, int y) {
        p.setPosition(game().tileToPixelX(x), game().tileToPixelY(y));
    }

    /** Kills every unit in play of army a (0 the player, 1 the computer). */
    static void killArmy(int a) {
        ActionState army = game().armies[a];
        for (int i = army.firstUnit; i < army.firstUnit + army.unitCount; i++) {
            if (game().pieces[i].status != 70) {
                game().pieces[i].die();
            }
        }
    }

    /** Reads campaign level n into the canvas without playing it; call inside quiet(..). */
    static void read(int n) {
        GameCanvas g = game();
        g.multiplayer = false;
        g.gameOver = true;
        g.level = n;
        g.readLevel("/level" + n);
    }

    /** The text id of the nth (from 0) script step of this type and param in the level. */
    static int scriptText(int type, int param, int nth) {
        GameCanvas g = game();
        for (int i = 0; i < g.scriptCount; i++) {
            if (g.scriptSteps[i][0] == type && g.scriptSteps[i][1] == param && nth-- == 0) {
                return g.scriptSteps[i][3] + GameCanvas.scriptTextBase[g.level - 1];
            }
        }
        throw new AssertionError("no script step " + type + "," + param);
    }

    /** True when the player's army may act in map play. */
    static boolean playerMayMove() {
        GameCanvas g = game();
        return g.state == 5 && g.currentArmy == 0 && (g.armies[0].state == 10 || g.armies[0].state == 20);
    }

    /** Presses through banners and texts until the player may move in map play. */
    static void awaitPlayer() {
        GameCanvas g = game();
        for (long end = System.currentTimeMillis() + 30000; !playerMayMove(); sleep(10)) {
            assertTrue("player's move not reached; seen " + seen(), System.currentTimeMillis() < end);
            if (g.state == 29 || g.state == 52) {
                press(FIRE);
            }
        }
    }

    /** Ends the current unit's turn through the in-game menu (item 10). */
    static void endTurnByMenu() {
        awaitPlayer();
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(10);
    }

    @Test
    public void endingTurnsSwitchesSidesAndANewRoundRefreshesEveryUnit() {
        seed(3);
        startLevel(1);
        GameCanvas g = game();
        GamePiece first = g.pieces[g.armies[0].selected];
        // Behind its own unit at (4,7) the selected unit sees no enemy, so the right soft key
        // reads "end turn" (50) rather than cycling targets.
        quiet(() -> {
            put(first, 4, 8);
            g.resetReach();
            g.floodReach(first);
            g.setCursor(first.pixelX, first.pixelY, 22);
            g.updateCursorInfo();
        });
        press(FIRE);                                  // deselect
        assertEquals(10, g.armies[0].state);
        assertEquals(50, g.rightCommand);
        press(RIGHT_SOFT);
        assertEquals("the computer moves next", 1, g.currentArmy);
        assertEquals("the unit's moves are spent", 0, first.morale);
        for (int i = 0; ; i++) {                      // the other units end through the menu
            assertTrue("round 1 does not end", i < 4);
            waitUntil(() -> g.turn > 1 || playerMayMove(), 30000, "player's move or round 2");
            if (g.turn > 1) {
                break;
            }
            endTurnByMenu();
        }
        assertEquals(52, g.state);                    // the round banner
        assertEquals(2, g.turn);
        for (int i = 0; i < g.combatPieceCount; i++) {
            GamePiece p = g.pieces[i];
            if (p.status != 70) {
                assertEquals("unit " + p.slot + " refreshed", p.getMaxMorale(), p.morale);
            }
        }
    }

    @Test
    public void theTurnComesBackToUnitsThatHaveMovedPartly() {
        startLevel(1);
        GameCanvas g = game();
        ActionState army = g.armies[0];
        quiet(() -> {
            for (int i = army.firstUnit; i < army.firstUnit + army.unitCount; i++) {
                g.pieces[i].morale = g.pieces[i].getMaxMorale() - 1;
            }
        });
        endTurnByMenu();
        assertEquals("the computer moves, then hands back", 1, g.currentArmy);
        awaitPlayer();
        GamePiece picked = g.pieces[army.selected];
        assertTrue("a unit with moves left is picked", picked.status != 70 && picked.morale > 0);
    }

    @Test
    public void computerPicksAUnitMovesAttacksAndHandsBackItsTurn() {
        toMainMenu();
        GameCanvas g = game();
        choose(20);
        waitState(24, 1000);
        choose(27);
        waitState(36, 1000);
        choose(31);                                   // the first of the three levels
        waitState(33, 5000);
        assertEquals(0, g.selectedCampaign);
        press(FIRE);
        toPlay();
        seed(3);
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(10);                                   // end the player's turn
        assertEquals(1, g.currentArmy);
        assertTrue(g.aiArmy.isRunning);
        GamePiece unit = g.pieces[g.aiArmy.selected];
        int x = unit.tileX;
        int y = unit.tileY;
        press(RIGHT_SOFT);                            // hurry it
        assertTrue(g.aiArmy.confirmed);
        boolean attacked = false;
        for (long end = System.currentTimeMillis() + 15000; g.currentArmy == 1; sleep(2)) {
            assertTrue("the computer keeps its turn", System.currentTimeMillis() < end);
            for (int i = 0; i < g.armies[0].unitCount; i++) {
                attacked |= g.pieces[i].status == 50; // a hit being shown on a player's unit
            }
        }
        assertTrue("its unit moved", unit.tileX != x || unit.tileY != y);
        assertTrue("it attacked", attacked);
        assertEquals("its unit's moves are spent", 0, unit.morale);
        awaitPlayer();
    }

    @Test
    public void aNewLevelsComputerUnitsKeepNoCountersFromTheLastLevel() {
        startLevel(5);                                // its first computer unit counts down (behaviour 5)
        startLevel(1);                                // here that slot attacks the nearest (behaviour 2)
        GameCanvas g = game();
        quiet(() -> byId(12).die());                  // the other computer unit out of the way
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(10);
        GamePiece unit = byId(11);
        boolean acted = false;
        for (long end = System.currentTimeMillis() + 15000; g.currentArmy == 1; sleep(2)) {
            assertTrue("the computer keeps its turn", System.currentTimeMillis() < end);
            acted |= unit.status != 0;                // turning, moving or attacking
        }
        assertTrue("unit 11 acts on its first turn", acted);
        awaitPlayer();
    }

    @Test
    public void pathSearchGoesRoundWallsAndTeammatesAndFailsOnAWall() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            read(3);                                  // walls at (2,4), (7,4), (2,7), (7,7)
            AiController ai = g.aiArmy;
            GamePiece walker = byId(11);
            put(byId(12), 3, 4);                      // a teammate on the nearer way round
            assertEquals("(2,5)<(1,5)<(1,4)<(1,3)", path(ai, walker, true));
            assertEquals("(2,5)<(3,5)<(3,4)<(3,3)", path(ai, walker, false));
            assertFalse(ai.findPath(2, 3, 2, 4, walker, false));
        });
    }

    /** The cells findPath and buildPath give from (2,3) to (2,5), goal first, start left out. */
    private static String path(AiController ai, GamePiece walker, boolean blockers) {
        assertTrue(ai.findPath(2, 3, 2, 5, walker, blockers));
        Vector cells = new Vector();
        ai.buildPath(cells);
        StringBuilder s = new StringBuilder();
        for (Object o : cells) {
            int[] c = (int[]) o;
            s.append(s.length() > 0 ? "<" : "").append("(" + c[0] + "," + c[1] + ")");
        }
        return s.toString();
    }

    @Test
    public void targetChoiceWeighsValueThenWounds() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            read(4);
            GamePiece gunner = byId(11);              // enemy infantry; players 1 (kind 3), 2 (hurricane), 3 (kind 0)
            put(gunner, 4, 4);
            put(byId(1), 3, 6);
            put(byId(2), 6, 4);
            put(byId(3), 5, 6);
            g.resetReach();
            g.floodReach(gunner);
            assertSame("the vehicle is worth most", byId(2), g.aiArmy.pickBestTarget(gunner));
            byId(2).die();
            byId(3).takeDamage(3);
            assertSame("a badly wounded unit beats a whole one", byId(3), g.aiArmy.pickBestTarget(gunner));
        });
    }

    @Test
    public void atTheLowestLevelTheComputerRollsLowerAndShunsEvenCloseCombat() {
        toMainMenu();
        GameCanvas g = game();
        quiet(() -> {
            read(1);
            GamePiece enemy = byId(11);               // health 1, next to the player's unit 1 (health 4)
            GamePiece mine = byId(1);
            g.resetReach();
            g.floodReach(enemy);
            g.selectedCampaign = 2;
            int[] top = rolls(enemy);
            g.selectedCampaign = 0;
            int[] low = rolls(enemy);
            int[] player = rolls(mine);
            for (int i = 0; i < top.length; i++) {
                assertEquals(Math.max(1, top[i] - 1), low[i]);
                assertEquals(top[i], player[i]);
            }
            assertEquals(-1, g.aiArmy.attackIndex(enemy, mine));
            g.selectedCampaign = 1;
            assertTrue(g.aiArmy.attackIndex(enemy, mine) >= 0);
            g.selectedCampaign = 0;
        });
    }

    private static int[] rolls(GamePiece p) {
        seed(7);
        int[] r = new int[30];
        for (int i = 0; i < r.length; i++) {
            r[i] = p.getRoll();
        }
        return r;
    }
}
