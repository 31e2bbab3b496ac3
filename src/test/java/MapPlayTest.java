/*
 * Drives map play on levels 1 and 2 as a player would, pressing keys through the harness and then
 * reading live GameCanvas fields to check each outcome. Cursor fields are in pixels at 22 per
 * tile, so the helpers and assertions multiply tile coordinates by 22. Each test first calls
 * startLevel, which leaves the game in map play (state 5) with a unit of army 0 selected.
 * findTile, nearestEnemy and countColour only inspect the board or a painted frame, and the paint
 * runs under quiet with the game loop stopped.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Map play with the cursor and the own units, attacking a unit and an
 * object, cycling the attack targets, the range rings, the unit card and the minimap.
 */
public class MapPlayTest extends GameHarness {

    @Test
    public void selectMoveTurnDeselectEndMoveAndNextUnit() {
        startLevel(1);
        GameCanvas g = game();
        ActionState army = g.armies[0];
        GamePiece first = g.pieces[army.selected];
        assertEquals(20, army.state);
        // The reach flood starts at the selected unit's tile with its whole morale as points, so
        // that tile's reach cost equals its morale.
        assertEquals("reach flooded from the unit", first.morale, g.reachCostAt(first.tileX, first.tileY));

        GamePiece other = g.pieces[army.selected == 0 ? 1 : 0];
        moveCursorTo(other.tileX, other.tileY);
        press(FIRE);                                  // select another own unit
        waitUntil(() -> g.pieces[army.selected] == other, 1000, "unit not selected");
        assertEquals(other.morale, g.reachCostAt(other.tileX, other.tileY));
        // Selecting another unit refloods the reach from that unit alone, so the first unit's tile
        // reads -1.
        assertEquals(-1, g.reachCostAt(first.tileX, first.tileY));
        press(FIRE);                                  // fire on the selected unit: deselect
        waitUntil(() -> army.state == 10, 1000, "not deselected");
        press(FIRE);                                  // again: end its move, the next may go
        waitUntil(() -> army.state == 20, 1000, "move not ended");
        // In state 20 the right soft key carries command 43, and the next press uses it to move
        // the selection to another unit.
        assertEquals(43, g.rightCommand);
        press(RIGHT_SOFT);                            // next unit
        waitUntil(() -> army.state == 20 && g.pieces[army.selected] != other, 2000, "no next unit");
        GamePiece p = g.pieces[army.selected];
        assertEquals(p.tileX * 22, g.cursorX);

        int[] to = findTile(g, p, true);
        // The reach cost of the destination is the morale the unit keeps after walking there,
        // which the check on morale below relies on.
        int left = g.reachCostAt(to[0], to[1]);
        moveCursorTo(to[0], to[1]);
        assertEquals(3, g.cursorAction);              // follow a path
        press(FIRE);
        waitUntil(() -> army.state == 10 && p.status == 0, 5000, "unit did not arrive");
        assertEquals(to[0], p.tileX);
        assertEquals(to[1], p.tileY);
        assertEquals(left, p.morale);
        assertEquals("reach flooded again from the new tile", left, g.reachCostAt(to[0], to[1]));

        int[] far = findTile(g, p, false);
        moveCursorTo(far[0], far[1]);
        assertEquals(2, g.cursorAction);              // toward an unreachable tile: the unit turns
        press(FIRE);
        // The unit turns to the heading computeDirection gives for the far tile, and keeps its
        // tile and morale.
        waitUntil(() -> army.state == 10 && p.heading == p.computeDirection(far[0], far[1]), 3000, "unit did not turn");
        assertEquals(to[0], p.tileX);
        assertEquals(left, p.morale);
    }

    @Test
    public void attackAUnitThroughTheWeaponMenu() {
        startLevel(1);
        GameCanvas g = game();
        GamePiece me = g.pieces[g.armies[0].selected];
        GamePiece foe = nearestEnemy(g, me);
        moveCursorTo(foe.tileX, foe.tileY);
        // Action 4 is offered over an enemy unit; firing on it opens the weapon menu (state 47).
        assertEquals(4, g.cursorAction);
        press(FIRE);
        waitState(47, 1000);
        // the ready weapon and the close-combat action, the weapon's description laid out
        assertEquals(asList(0, 1), shown());
        assertEquals(15, me.actions[1][0]);
        // Weapon descriptions are numbered 73 plus the weapon kind and actions 88 plus the action
        // kind, so moving down to close combat (kind 15) lays out text 103.
        assertEquals(73 + me.actions[0][0], textShown());
        press(DOWN);
        assertEquals(88 + 15, textShown());
        press(UP);
        int morale = me.morale;
        int cost = me.getActionCost(0);
        // Seed 1 fixes the dice, and the checks below rely on this seed giving a hit that kills
        // the foe outright.
        seed(1);
        press(FIRE);
        waitState(5, 1000);
        waitUntil(() -> foe.status == 50, 3000, "no result shown");
        // Column 2 of unitStats is a weapon's damage at range tier 0, and an adjacent foe is at
        // that tier.
        assertEquals("damage at tier 0", GamePiece.unitStats[me.actions[0][0]][2], foe.target);
        assertEquals("a hit", 0, foe.labelFlags);
        assertEquals(0, foe.health);
        waitUntil(() -> foe.status == 70, 5000, "the dead unit is not removed");
        assertEquals(-1, g.pieceIndexAt(foe.tileX, foe.tileY));
        assertEquals(morale - cost, me.morale);
        assertEquals("the weapon is used this round", 1, me.actions[0][2]);
    }

    @Test
    public void shootingTheObjectDestroysItAndItsBridgeFalls() {
        startLevel(2);
        GameCanvas g = game();
        // A bridge row holds its x in 0, its y in 2, the group of the object holding it up in 3,
        // and its intact flag in 4; terrain 13 is read on the bridge tile while it stands.
        int bridgeY = g.bridges[0][2];
        int object = g.findObjectByGroup(g.bridges[0][3]);
        int ox = g.objects[object][1], oy = g.objects[object][2];
        assertEquals(13, g.terrainAt(null, g.bridges[0][0], bridgeY, false));
        GamePiece me = g.pieces[g.armies[0].selected];
        moveCursorTo(ox, oy);
        assertEquals(6, g.cursorAction);              // attack an object
        press(FIRE);
        waitState(47, 1000);
        press(FIRE);
        waitState(5, 1000);
        waitUntil(() -> g.isObjectGone(object), 5000, "object not destroyed");
        assertEquals("the bridge fell", 0, g.bridges[0][4]);
        assertTrue(g.terrainAt(null, g.bridges[0][0], bridgeY, false) != 13);
        assertEquals(1, me.actions[0][2]);
    }

    @Test
    public void rightSoftCyclesTheTargetsInRange() {
        startLevel(1);
        GameCanvas g = game();
        ActionState army = g.armies[0];
        GamePiece me = g.pieces[army.selected];
        press(FIRE);                                  // deselect: the targets are offered
        waitUntil(() -> army.state == 10, 1000, "not deselected");
        // Level 1 starts with two enemies in range of the selected unit, and command 44 steps
        // through them, wrapping after the last.
        assertEquals(2, g.targetCount);
        assertEquals(44, g.rightCommand);
        int firstTarget = g.targetPiece;
        press(RIGHT_SOFT);
        waitUntil(() -> army.state == 10 && g.targetPiece != firstTarget, 2000, "target not cycled");
        GamePiece second = g.pieces[g.targetPiece];
        assertTrue(second.team != me.team);
        waitUntil(() -> g.cursorX == second.pixelX && g.cursorY == second.pixelY, 2000, "cursor not on the target");
        assertEquals(4, g.cursorAction);
        press(RIGHT_SOFT);
        waitUntil(() -> army.state == 10 && g.targetPiece == firstTarget, 2000, "cycle did not wrap");
        assertEquals(2, g.targetCount);
    }

    @Test
    public void rangeRingsUnitCardAndMinimap() {
        startLevel(1);
        GameCanvas g = game();
        // Yellow pixels are counted before and while '#' is held; more than 100 extra shows the
        // range rings were drawn.
        int plain = countColour(g, 0xFFFF00);
        hold(POUND);                                  // the rings show while '#' is held
        int rings = countColour(g, 0xFFFF00);
        release(POUND);
        assertTrue("rings " + rings + " vs " + plain, rings > plain + 100);

        // '0' opens the unit card (state 34) and closes it again, and the left soft key closes it
        // as well.
        press(ZERO);
        waitState(34, 1000);
        press(ZERO);
        waitState(5, 1000);
        press(ZERO);
        waitState(34, 1000);
        press(LEFT_SOFT);
        waitState(5, 1000);
        int[] sequenceB = {RIGHT, UP, '3', LEFT, DOWN, RIGHT};   // one-hit kills
        int[] sequenceC = {'3', LEFT, '3', LEFT, UP, '7', '3'};  // no damage taken
        int[] sequenceA = {LEFT, RIGHT, RIGHT, '3', '9', DOWN};  // level complete
        keys(sequenceB);
        waitState(5, 1000);
        // Sequence B sets bit 2 of army 0's tick and sequence C sets bit 1, and the combat rules
        // read these bits.
        assertEquals(2, g.armies[0].tick & 2);
        keys(sequenceC);
        waitState(5, 1000);
        assertEquals(1, g.armies[0].tick & 1);
        mark();
        keys(sequenceA);
        waitState(40, 1000);
        assertSeen("34>40");

        startLevel(1);
        press(STAR);
        waitState(28, 1000);
        int scroll = g.scrollY;
        hold(DOWN);                                   // scrolls the map; the cursor keeps to its centre
        sleep(300);
        release(DOWN);
        assertTrue("scrolled from " + scroll + " to " + g.scrollY, g.scrollY > scroll);
        // The cursor snaps to the tile row at 77 pixels below the scroll; for example scrollY 44
        // gives 121 / 22 = 5, so cursorY 110.
        assertEquals((g.scrollY + 77) / 22 * 22, g.cursorY);
        press(STAR);
        waitState(5, 1000);
    }

    /** Opens the unit card and presses the keys there. */
    private static void keys(int[] sequence) {
        press(ZERO);
        waitState(34, 1000);
        for (int key : sequence) {
            press(key);
        }
    }

    /** Moves the map cursor tile by tile with the direction keys. */
    static void moveCursorTo(int tx, int ty) {
        GameCanvas g = game();
        // At most 40 steps, moving in x first and then in y; each press waits for cursorDir to
        // reach 0 because the cursor glides between tiles.
        for (int i = 0; i < 40 && (g.cursorX != tx * 22 || g.cursorY != ty * 22); i++) {
            int cx = g.cursorX / 22, cy = g.cursorY / 22;
            press(cx < tx ? RIGHT : cx > tx ? LEFT : cy < ty ? DOWN : UP);
            waitUntil(() -> g.cursorDir == 0, 1000, "cursor still moving");
        }
        assertEquals(tx * 22, g.cursorX);
        assertEquals(ty * 22, g.cursorY);
    }

    /** A free tile two or more steps from the unit, reachable or not. */
    static int[] findTile(GameCanvas g, GamePiece p, boolean reachable) {
        for (int y = 0; y < g.mapRows; y++) {
            for (int x = 0; x < g.mapCols; x++) {
                boolean reach = g.reachCostAt(x, y) >= 0;
                // Rows are scanned top to bottom and the first match is returned; a distance of
                // two or more keeps out the unit's own tile and its neighbours, and the tile must
                // hold no piece and no object.
                if (reach == reachable && Math.abs(x - p.tileX) + Math.abs(y - p.tileY) >= 2
                        && g.pieceIndexAt(x, y) < 0 && g.findObjectAt(x, y) < 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no such tile");
    }

    static GamePiece nearestEnemy(GameCanvas g, GamePiece me) {
        GamePiece best = null;
        // Only the first combatPieceCount pieces are searched; ties in distance keep the piece
        // found first.
        for (int i = 0; i < g.combatPieceCount; i++) {
            GamePiece p = g.pieces[i];
            if (p.team != me.team && (best == null || me.distanceTo(p) < me.distanceTo(best))) {
                best = p;
            }
        }
        return best;
    }

    /** Paints the live screen into an image and counts the pixels of one colour. */
    static int countColour(GameCanvas g, int rgb) {
        // 132 by 176 is the screen size the canvas paints; the paint runs under quiet so the loop
        // cannot draw at the same time, and the mask drops the alpha byte before pixels are
        // compared.
        Image image = Image.createImage(132, 176);
        int[] px = new int[132 * 176];
        quiet(() -> g.paint(image.getGraphics()));
        image.getRGB(px, 0, 132, 0, 0, 132, 176);
        int n = 0;
        for (int c : px) {
            if ((c & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}
