import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Save (in-game 14, state 26) and load (in-game 15 / main 22, state 46 / 27) through the
 * record stores; then the round trip of pieces, armies, bridges and objects that they rest on.
 */
public class SaveLoadTest extends GameHarness {

    @Test
    public void savedLevelResumesFromTheInGameAndMainMenuLoad() {
        startLevel(1);
        GameCanvas g = game();
        GamePiece unit = g.pieces[g.armies[0].selected];
        press(LEFT);                                  // a tile to the left, then walk there
        waitUntil(() -> g.cursorDir == 0, 2000, "cursor still sliding");
        int x = g.pixelToTileX(g.cursorX), y = g.pixelToTileY(g.cursorY);
        press(FIRE);
        waitUntil(() -> unit.tileX == x && unit.tileY == y && (g.armies[0].state == 10 || g.armies[0].state == 20),
                5000, "unit did not walk");
        save();
        assertSeen("22>26", "26>5");
        String saved = describe(g);                   // saving sets computer units to their base routine
        assertEquals(1, g.savedCompanyLevel);

        load();                                       // from the in-game menu: level file, then the save
        assertSeen("22>46", "46>33", "33>4");
        assertEquals(saved, describe(g));
        assertEquals("the unit stands where it was saved", x, byId(unit.slot).tileX);
        assertEquals(y, byId(unit.slot).tileY);

        toMainMenu();                                 // load from the main menu (22, mode menu 27)
        mark();
        choose(22);
        waitState(24, 1000);
        choose(27);
        waitState(33, 1000);
        press(FIRE);
        toPlay();
        assertSeen("1>24", "33>4");
        assertEquals(saved, describe(g));
    }

    /** In-game menu item 14: save (state 26), back on the map. */
    static void save() {
        press(LEFT_SOFT);
        waitState(22, 1000);
        mark();
        choose(14);
        waitUntil(() -> seen().contains("26>5"), 1000, "not saved");
    }

    /** In-game menu item 15: load (state 46, yes), through the briefing back to the map. */
    static void load() {
        press(LEFT_SOFT);
        waitState(22, 1000);
        choose(15);
        waitState(46, 1000);
        press(LEFT_SOFT);
        waitState(33, 1000);
        press(FIRE);
        toPlay();
    }

    /** Every saved field, pieces by array slot, as one comparable text. */
    static String describe(GameCanvas g) {
        List<Object> s = new ArrayList<>(Arrays.asList(g.level, g.turn, field(g, "stageNumber"),
                field(g, "stageStartTurn"), field(g, "scriptIndex"), g.currentArmy,
                g.viewArmy, g.selectedCampaign, g.pieceCount, g.cursorX, g.cursorY, g.objectCount));
        for (int b = 0; b < g.bridgeCount; b++) {
            s.add("bridge" + g.bridges[b][4]);
        }
        for (int o = 0; o < g.objectCount; o++) {
            s.add(Arrays.toString(g.objects[o]));
        }
        for (int i = 0; i < g.pieceCount; i++) {
            GamePiece p = g.pieces[i];
            s.add(Arrays.asList(p.slot, p.tileX, p.tileY, p.pixelX, p.pixelY, p.kind, p.facing, p.heading,
                    p.mark, p.health, p.morale, p.status, p.team, Arrays.deepToString(p.actions)));
        }
        for (ActionState a : g.armies) {
            s.add(Arrays.asList(a.firstUnit, a.unitCount, a.selected, a.targetX, a.targetY, a.state));
        }
        if (g.armies[1] instanceof AiController) {
            AiController ai = (AiController) g.armies[1];
            for (int j = 0; j < ai.unitCount; j++) {
                s.add(Arrays.asList(ai.unitState[j], ai.targetPos[j][0], ai.targetPos[j][1], ai.waitCount[j],
                        ai.targetId[j], ai.unitsByIndex[j] == null ? null : ai.unitsByIndex[j].slot));
            }
        }
        return s.toString();
    }

    /** A private field of the game, read as the game's code reads it. */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void saveRestoresPiecesArmiesBridgeAndObjectsOverTheLevelFile() {
        startLevel(2);                                // a bridge, objects, a neutral piece and the AI
        GameCanvas g = game();
        quiet(() -> {
            AiController ai = (AiController) g.armies[1];
            GamePiece enemy = g.pieces[ai.firstUnit];
            enemy.tileX = 6;                          // a play in progress
            enemy.tileY = 2;
            enemy.pixelX = 132;
            enemy.pixelY = 44;
            enemy.health = 1;
            enemy.morale = 0;
            enemy.actions[0][1] = 3;
            enemy.actions[1][2] = 1;
            g.pieces[0].setState(70);                 // a dead player unit
            ai.swapUnits(ai.firstUnit, ai.firstUnit + 1); // reordered slots, as sorting and recruiting do
            ai.unitState[1] = 4;
            ai.targetPos[1][0] = 7;
            ai.waitCount[1] = 2;
            ai.targetId[1] = g.pieces[1].slot;
            g.bridges[0][4] = 0;                      // the bridge has fallen
            g.destroyObject(g.findObjectByGroup(1));
            g.turn = 4;
            g.currentArmy = 1;
            g.armies[1].selected = ai.firstUnit + 1;
            g.armies[1].state = 10;
            g.saveGame("CompanyLevel");
            String saved = describe(g);

            g.loadLevel("/level2");                   // as leaving state 4 does, before the save
            assertNotEquals(saved, describe(g));
            g.loadGame("CompanyLevel");
            assertEquals(saved, describe(g));
        });
        toMainMenu();
    }

    @Test
    public void aSaveFromAnotherLevelLoadsOverItsOwnLevelFile() {
        startLevel(2);
        GameCanvas g = game();
        quiet(() -> g.bridges[0][4] = 0);
        save();
        String saved = describe(g);

        startLevel(1);                                // no bridge in this level file
        assertEquals(0, g.bridgeCount);
        load();
        assertEquals(2, g.level);
        assertEquals(1, g.bridgeCount);
        assertEquals(saved, describe(g));
        assertTrue("walkable only over an intact bridge", g.terrainAt(g.pieces[0], 3, 3) != 13);
    }
}
