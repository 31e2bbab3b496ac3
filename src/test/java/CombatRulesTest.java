import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules under map play: reach flooding and path costs by terrain (GameCanvas.floodReach,
 * moveCost, terrainCost, adjustCost, buildPathTo) and combat resolution in the GamePiece state
 * machine (hit, miss, tie, weapon hit modifier, doubling, recruiting, death and removal, the
 * close-combat, ramming and capture states). Each test lays its board out on level 1 with the
 * game loop stopped and scripts the dice.
 */
public class CombatRulesTest extends GameHarness {
    static final int FLOOR = 9, WATER = 0, WALL = 24;   // jungle tiles: terrains 1, 3 and 4
    static final Random dice = GameCanvas.random;
    static int rolled;
    GameCanvas g;
    int campaign;

    @Before
    public void level1() {
        if (game() == null || game().state != 5 || game().level != 1) {
            startLevel(1);
        }
        g = game();
        campaign = g.selectedCampaign;
    }

    @After
    public void realDice() {
        GameCanvas.random = dice;
        g.selectedCampaign = campaign;
    }

    /** The next rolls of GameCanvas.rollDie, in order. */
    static void dice(int... rolls) {
        rolled = 0;
        GameCanvas.random = new Random() {
            @Override
            public int nextInt() {
                assertTrue("more than " + rolls.length + " dice rolled", rolled < rolls.length);
                return (rolls[rolled++] - 1) * (Integer.MAX_VALUE / 6);
            }
        };
    }

    /** Reloads level 1 as an all-floor board with no piece in play. */
    void board() {
        g.loadLevel("/level1");
        g.selectedCampaign = 1;                       // the computer army rolls the plain die
        for (int x = 0; x < g.mapCols; x++) {
            for (int y = 0; y < g.mapRows; y++) {
                g.tiles[x][y][0] = 0;
                g.tiles[x][y][1] = FLOOR;
            }
        }
        for (int i = 0; i < g.pieceCount; i++) {
            g.pieces[i].status = 70;
        }
    }

    /** Puts piece i of the level in play as the given kind, team and tile. */
    GamePiece piece(int i, int kind, int team, int x, int y) {
        GamePiece p = g.pieces[i];
        p.status = 0;
        p.init(x, y, kind, 0, (byte) team, (byte) (i + 1));
        return p;
    }

    /** a uses its action slot on b; both pieces advance (animations skipped) until settled. */
    void fight(GamePiece a, int slot, GamePiece b) {
        a.performAction(slot, b);
        for (int i = 0; i < 300 && !(idle(a) && idle(b)); i++) {
            a.advance(true);
            b.advance(true);
            g.ageObjects();
        }
        assertTrue("settled: " + a.status + ", " + b.status, idle(a) && idle(b));
    }

    static boolean idle(GamePiece p) {
        return p.status == 0 || p.status == 70;
    }

    @Test
    public void reachPaysTerrainLessMobilityAndStopsAtBlocks() {
        quiet(() -> {
            board();
            g.tiles[2][1][1] = WATER;
            g.tiles[5][5][1] = WATER;
            GamePiece man = piece(0, 0, 0, 1, 1);     // infantry: mobility 4
            GamePiece spider = piece(1, 5, 0, 4, 6);  // 2x2 vehicle: mobility 2
            GamePiece plane = piece(2, 6, 0, 1, 6);   // aircraft
            piece(3, 0, 1, 3, 3);                     // an enemy
            assertEquals(1, g.stepCost(man, 2, 1));   // floor 2 and water 4, less 4, at least 1
            assertEquals(1, g.stepCost(spider, 3, 6));
            assertEquals("a 2x2 piece pays its worst corner", 2, g.stepCost(spider, 4, 5));
            assertEquals("an aircraft pays at least 2", 2, g.stepCost(plane, 1, 5));
            assertEquals("and flies over pieces", 2, g.stepCost(plane, 3, 3));
            assertTrue(g.stepCost(man, 3, 3) > 127);
            g.tiles[0][2][1] = WALL;
            g.tiles[1][2][1] = WALL;
            assertTrue(g.stepCost(man, 1, 2) > 127);
            assertTrue(g.stepCost(man, -1, 0) > 127);
            g.bridgeCount = 1;                        // an intact bridge over row 0 blocks
            g.bridges[0] = new int[] {0, 7, 0, 9, 1, 1};
            assertTrue(g.stepCost(man, 1, 0) > 127);
            g.bridges[0][4] = 0;                      // fallen: the ground below is walked
            assertEquals(1, g.stepCost(man, 1, 0));

            man.morale = 6;
            g.resetReach();
            g.floodReach(man);
            assertEquals(6, g.reachCostAt(1, 1));
            assertEquals(5, g.reachCostAt(2, 1));     // water costs infantry what floor does
            assertEquals(-1, g.reachCostAt(1, 2));    // wall
            assertEquals(-1, g.reachCostAt(3, 3));    // enemy
            assertEquals("around the wall", 2, g.reachCostAt(1, 3));
            assertEquals(-1, g.reachCostAt(0, 5));    // out of points
            g.buildPathTo(1, 3);
            assertEquals(4, g.pathLength);            // destination first, the start last
            assertEquals(1, g.pathBuffer[0][0]);
            assertEquals(3, g.pathBuffer[0][1]);
            assertEquals(2, g.pathBuffer[0][2]);
            assertEquals(1, g.pathBuffer[4][0]);
            assertEquals(1, g.pathBuffer[4][1]);
            for (int k = 1; k <= 4; k++) {
                assertEquals(g.pathBuffer[k - 1][2] + 1, g.pathBuffer[k][2]);
                assertEquals(1, Math.abs(g.pathBuffer[k][0] - g.pathBuffer[k - 1][0])
                        + Math.abs(g.pathBuffer[k][1] - g.pathBuffer[k - 1][1]));
            }
        });
    }

    @Test
    public void rangedHitMissTieAndWeaponHitModifier() {
        quiet(() -> {
            board();
            GamePiece a = piece(0, 0, 0, 3, 6);
            GamePiece b = piece(3, 0, 1, 3, 5);       // adjacent: range tier 0
            dice(5, 2, 6);                            // attacker, defender, recruit try
            fight(a, 0, b);
            assertEquals(2, b.target);                // weapon 0 at tier 0
            assertEquals(0, b.labelFlags);
            assertEquals(2, b.health);
            assertEquals("morale capped for 2 hp", 5, b.morale);
            assertEquals(7 - 1, a.morale);
            assertEquals(1, a.actions[0][2]);
            assertEquals(3, rolled);
            assertEquals("a shot's length is a floor root", 3, GameCanvas.isqrt(15));

            a.refreshActions();
            dice(1, 6);                               // 1 + 2 - 1 < 6: a miss
            fight(a, 0, b);
            assertEquals(0, b.target);
            assertEquals(4, b.labelFlags);
            assertEquals(2, b.health);
            assertEquals(7 - 1, a.morale);

            a.refreshActions();
            dice(3, 4, 6);                            // 3 + 2 - 1 = 4: a tie deals 1
            fight(a, 0, b);
            assertEquals(1, b.target);
            assertEquals(1, b.health);

            // a kind 1 rifle adds 1 to hit: at tier 1 against infantry 1 + 0 - 1 = 0
            GamePiece sniper = piece(1, 1, 0, 3, 9);  // 4 tiles below b: tier 1
            b.init(3, 5, 0, 0, (byte) 1, (byte) 4);
            dice(3, 3, 6);
            fight(sniper, 0, b);
            assertEquals("a tie, not a miss", 1, b.target);
            assertEquals(3, b.health);
        });
    }

    @Test
    public void vehicleDoublesOnASixAndMayRecruit() {
        quiet(() -> {
            board();
            GamePiece tank = piece(0, 4, 0, 3, 6);
            GamePiece spider = piece(3, 5, 1, 3, 3);  // tier 0, a kind that doubles
            dice(6, 1, 4);
            fight(tank, 0, spider);
            assertEquals(10, spider.target);          // 5 at tier 0, doubled
            assertEquals(1, spider.labelFlags);
            assertEquals(6, spider.health);

            int count = g.pieceCount;
            int neutrals = g.armies[2].unitCount;
            tank.refreshActions();
            dice(5, 1, 1);                            // no double; the recruit try succeeds
            fight(tank, 1, spider);
            assertEquals(2, spider.labelFlags);
            assertEquals(1, spider.health);
            assertEquals(count + 1, g.pieceCount);
            assertEquals(neutrals + 1, g.armies[2].unitCount);
            assertSame("the piece went over to the neutral army", spider, g.pieces[count]);
            assertEquals(0, spider.mark);
            assertEquals("a dead stand-in keeps its place", 70, g.pieces[3].status);
        });
    }

    @Test
    public void aKilledPieceIsShotThenRemovedAndTheCheatsApply() {
        quiet(() -> {
            board();
            GamePiece a = piece(0, 0, 0, 3, 6);
            GamePiece b = piece(3, 0, 1, 3, 5);
            b.health = 1;
            dice(4, 1);
            b.mark = 11;
            fight(a, 0, b);
            assertEquals(70, b.status);
            assertEquals(0, b.mark);
            assertEquals(-1, g.pieceIndexAt(3, 5));
            int blast = g.findObjectAt(3, 5);
            assertTrue("a blast is left on the tile", blast >= 0 && g.objects[blast][0] == 10);

            GamePiece plane = piece(4, 6, 1, 5, 5);
            a.refreshActions();
            g.armies[0].tick = 2;                     // sequence B: any hit kills
            dice(6, 1);
            fight(a, 0, plane);
            assertEquals(70, plane.status);

            g.armies[0].tick = 1;                     // sequence C: own pieces take no damage
            GamePiece c = piece(3, 0, 1, 3, 5);
            dice(6, 1, 3);
            fight(c, 0, a);
            assertEquals(4, a.health);
            g.armies[0].tick = 0;
        });
    }

    @Test
    public void closeCombatRammingAndCapture() {
        quiet(() -> {
            board();
            GamePiece a = piece(0, 0, 0, 3, 8);
            GamePiece b = piece(3, 0, 1, 3, 5);
            g.resetReach();
            g.floodReach(a);
            assertEquals(1, a.findActionSlot(b));     // kind 15: close combat
            dice(2, 5, 3, 6);                         // the lower roll wins: the defender takes 3
            fight(a, 1, b);
            assertEquals(3, a.tileX);                 // on the best tile next to the defender
            assertEquals(6, a.tileY);
            assertEquals(1, b.health);
            assertEquals(4, a.health);
            assertEquals(7 - 2 - 1, a.morale);        // two steps and the action
            assertEquals(1, a.actions[1][2]);

            board();                                  // ramming: two vehicles and a run-up
            GamePiece tank = piece(0, 4, 0, 0, 8);
            GamePiece spider = piece(3, 5, 1, 5, 1);
            g.resetReach();
            g.floodReach(tank);
            assertEquals(5, tank.findActionSlot(spider));
            dice(6, 1, 2, 3, 5);                      // 6+16 beats 1+16 by 5: the defender's 3 doubles
            fight(tank, 5, spider);
            assertEquals(16 - 2, tank.health);
            assertEquals(16 - 6, spider.health);
            assertEquals("rammed once a round", 1, tank.actions[5][2]);

            board();                                  // capture: infantry takes a neutral vehicle
            GamePiece man = piece(0, 0, 0, 2, 8);
            g.pieceCount = 6;
            g.armies[2].setup(5, 1, (byte) 2, (byte) 2);
            GamePiece truck = piece(5, 4, 2, 5, 6);
            int id = man.slot;
            g.resetReach();
            g.floodReach(man);
            assertEquals(2, man.findActionSlot(truck));  // kind 18
            dice();
            fight(man, 2, truck);
            assertEquals(70, man.status);
            assertSame("the vehicle joined the player's army", truck, g.pieces[0]);
            assertEquals(id, truck.slot);
            assertEquals(0, truck.morale);
        });
    }
}
