/*
 * Runs one side's turn over a contiguous block of the shared game.pieces array, from firstUnit for
 * unitCount entries. A state machine in state (10, 20, 30, 35, 40) is stepped once per frame by
 * update and by onKey. A key press turns the cursor tile into an action code through
 * resolveAction, and onTouch carries it out by moving, switching units, opening the unit menu or
 * facing the tile. During 30 the side waits for its pieces to stop animating, then in 35 waits for
 * the other armies to be idle before returning to 10. sortUnits reorders the block, so a piece
 * index names an array position, not a fixed piece.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ActionState
{
    public byte anchorX;
    public byte anchorY;
    /**
     * Number of consecutive entries in game.pieces owned by this side; every loop here stays
     * within firstUnit to firstUnit + unitCount - 1.
     */
    public int unitCount;
    public int firstUnit;
    /**
     * Index into game.pieces of the commanded piece, or -1 for none; sortUnits swaps entries, so
     * it names a slot of the array.
     */
    public int selected;
    /**
     * Set by the action key during state 30 and handed to each piece's advance; cleared whenever a
     * selection is remade.
     */
    public boolean confirmed;
    /**
     * Turn phase: 10 and 20 take input (finishMove picks 20 when another full-morale unit remains,
     * 10 otherwise), 30 waits for animations, 35 waits for the other armies, 40 glides the cursor
     * to targetX, targetY.
     */
    public int state;
    /**
     * The state update returns to when the cursor glide of state 40 ends.
     */
    public int previousState;
    /**
     * Tile the cursor glides to in state 40; resolveAction also stores a targeted standing object
     * here for result 6.
     */
    public int targetX;
    public int targetY;
    public int tick;
    public GameCanvas game;

    public ActionState()
    {
        this.game = GameCanvas.getInstance();
    }

    /**
     * Assigns the block and starts in state 20 with nothing selected; setState records whatever
     * state was current as previousState.
     */
    public void setup(int firstUnit, int unitCount, byte anchorX, byte anchorY)
    {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.firstUnit = firstUnit;
        this.unitCount = unitCount;
        this.selected = -1;

        setState(20);

        this.tick = 0;
    }

    /**
     * Called by attackWith on the other side after a piece acts, with the piece hit and the one
     * acting; empty here.
     */
    public void onAction(GamePiece victim, GamePiece attacker) {}

    public void clearConfirmed()
    {
        this.confirmed = false;
    }

    /**
     * Steps the state machine once; every branch but 40 advances this side's pieces, passing
     * confirmed so they can react to the action key.
     */
    public void update()
    {
        int otherState;
        ActionState other;

        switch (this.state) {

        case 10:
        case 20:
            for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; i++) {
                this.game.pieces[i].advance(this.confirmed);
            }
            break;

        case 30:
            // finished stays true only if each piece's advance returned 0 or 70; any other code
            // means that piece is still busy.
            boolean finished = true;
            for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; i++) {
                int action;
                if ((action = this.game.pieces[i].advance(this.confirmed)) != 0
                        && action != 70) {
                    finished = false;
                    // Code 30 from advance makes the shared pathLength one less than the moving
                    // piece's pathLength.
                    if (action == 30) {
                        this.game.pathLength = this.game.pieces[i].pathLength - 1;
                    }
                }
            }

            // While the selected piece is in status 40, or has just left it, the cursor follows
            // its pixel position with style 66.
            if (this.selected >= 0
                    && (this.game.pieces[this.selected].status == 40 || this.game.pieces[this.selected].prevState == 40)) {
                this.game.setCursor(this.game.pieces[this.selected].pixelX,
                               this.game.pieces[this.selected].pixelY, 66);
            }

            // Once no piece is busy, cursor and camera are settled before the side waits for the
            // other armies.
            if (finished) {
                this.game.snapCursor();
                this.game.syncCamera();
                setState(35);
                return;
            }
            break;

        case 35:
            for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; i++) {
                this.game.pieces[i].advance(this.confirmed);
            }
            other = getOther();
            otherState = other.state;
            int thirdState = game.armies[2].state;
            // Leaves 35 only when the other side and armies[2] are both in 10, 20 or 35, so this
            // side takes no input while another is still in 30 or 40.
            if ((otherState == 10 || otherState == 35 || otherState == 20)
                    && (thirdState == 10 || thirdState == 35 || thirdState == 20)) {
                if (this.selected >= 0) {
                    this.game.resetReach();
                    clearConfirmed();
                    // A selected piece that reached status 70 during the action is deselected
                    // instead of having its reach flooded again.
                    if (this.game.pieces[this.selected].status != 70) {
                        this.game.floodReachFor(this.selected);
                    } else {
                        this.selected = -1;
                    }
                    this.game.updateCursorInfo();
                }
                setState(10);
            }
            break;

        case 40:
            // moveCursorTowards returns true on arrival; then the state saved by setTarget comes
            // back and camera and cursor info follow the final position.
            if (this.game.moveCursorTowards(this.targetX,
                                        this.targetY, 7)) {
                setState(this.previousState);
                this.game.syncCamera();
                this.game.updateCursorInfo();
            }
            break;
        }
    }

    /**
     * Direction input steers the cursor only in states 10 and 20; bit 0x10 acts on the tile under
     * the cursor in those states, or sets confirmed during state 30.
     */
    public void onKey(short key)
    {

        if (this.state == 10 || this.state == 20) {
            this.game.updateCursorDir(key);
        }

        if ((key & 0x10) != 0) {
            switch (this.state) {
            case 10:
            case 20:
                this.game.pathLength = -1;
                onTouch(this.game.pixelToTileX(this.game.cursorX),
                         this.game.pixelToTileY(this.game.cursorY));
                break;
            case 30:
                if (!this.confirmed) {
                    this.confirmed = true;
                }
                break;
            }
        }
    }

    /**
     * Tests the piece's size-by-size footprint from tileX, tileY; fails on any tile holding a
     * piece other than the selected one, or an object isObjectGone does not report as gone. The
     * selected piece is skipped so it may cover its own tiles. Example: size 2 at (5,3) checks
     * (6,4), (6,3), (5,4) and (5,3).
     */
    public final boolean canPlace(GamePiece piece, int tileX, int tileY)
    {
        for (int i = piece.size - 1; i >= 0; i--) {
            for (int j = piece.size - 1; j >= 0; j--) {
                int pieceIndex;
                if ((pieceIndex = this.game.pieceIndexAt(tileX + i, tileY + j)) != this.selected
                        && pieceIndex >= 0) {
                    return false;
                }
                if (!this.game.isObjectGone(this.game.findObjectAt(tileX + i,
                                                                 tileY + j))) {
                    return false;
                }
            }
        }
        return true;
    }

    public int getKind()
    {
        return 0;
    }

    /**
     * Classifies acting on tileX, tileY: 3 move, 4 attack the hovered enemy piece, 6 attack a
     * standing object, 5 switch to a hovered own unit, 2 turn to face the tile, 0 or 1 end the
     * selected unit's input, 100 nothing. Codes 2, 3, 4 and 6 come back only while a unit is
     * selected. cursorPulse is set for 4 and 6, and targetX, targetY for 6.
     */
    public final int resolveAction(int tileX, int tileY)
    {
        // Pieces of size 2 or more are placed by the camera's tile, so both coordinates start from
        // the camera and are replaced by the touched tile only for small pieces.
        int clipTileX = this.game.pixelToTileX(this.game.cameraX);
        int clipTileY = this.game.pixelToTileY(this.game.cameraY);
        boolean blocked = false;
        int hoveredPiece = this.game.hoveredPiece;
        GamePiece unit = null;

        // A hovered piece with status 70 counts as no piece.
        if (hoveredPiece >= 0 && this.game.pieces[hoveredPiece].status != 70) {
            unit = this.game.pieces[hoveredPiece];
        } else {
            hoveredPiece = -1;
        }

        if (this.selected >= 0) {
            GamePiece piece;
            if ((piece = this.game.pieces[this.selected]).size < 2) {
                clipTileX = tileX;
                clipTileY = tileY;
            } else {
                blocked = !canPlace(piece, clipTileX, clipTileY);
            }

            byte reachCost = this.game.reachCostAt(clipTileX, clipTileY);

            // Move when the spot is free and reachable (reachCost not -1) and either nothing is
            // hovered or only the selected piece itself with the spot off its current tile;
            // touching the piece on its own tile falls to the end-of-input cases below.
            if (!blocked && reachCost != -1 && (unit == null
                                          || (unit == piece && (clipTileX != piece.tileX
                                                             || clipTileY != piece.tileY)))) {
                return 3;
            }
            else if (hoveredPiece != this.selected) {
                if (hoveredPiece >= 0) {
                    // Hovering another unit of this side switches to it (5) only in an input state
                    // with both units at full morale; otherwise the selected unit just faces it
                    // (2).
                    if (hoveredPiece >= this.firstUnit
                            && hoveredPiece < this.firstUnit
                            + this.unitCount) {

                        if ((this.state == 20 || this.state == 10)
                                && piece.morale == piece.getMaxMorale()
                                && unit.morale == unit.getMaxMorale()) {

                            return 5;
                        }

                        return 2;
                    }
                    // An enemy allowed by canAttack gives 4, with cursorPulse set to the range
                    // band of their distance.
                    if (piece.canAttack(unit)) {
                        this.game.cursorPulse
                        = GameCanvas.rangeBand(piece.distanceTo(unit));

                        return 4;
                    }
                    return 2;
                }
                int objectIndex;
                // With no piece hovered, a standing object at the tile gives 6 if canAttackAt
                // allows, keeping its tile in targetX, targetY for the unit menu and applyAction.
                if ((objectIndex = this.game.findObjectAt(tileX,
                                                            tileY)) >= 0
                        && this.game.isObjectStanding(objectIndex)) {
                    if (piece.canAttackAt(tileX, tileY)) {
                        this.game.cursorPulse = piece.getTileDistanceAt(tileX, tileY);
                        this.targetX = tileX;
                        this.targetY = tileY;
                        return 6;
                    }
                    return 2;
                }
                return 2;
            }
            else if (this.state == 20) {
                return 0;
            } else if (piece.morale == piece.getMaxMorale()) {
                return 1;
            }
        }
        else if (this.state == 20 && hoveredPiece >= 0
                 && hoveredPiece >= this.firstUnit
                 && hoveredPiece < this.firstUnit + this.unitCount) {
            return 5;
        }

        return 100;
    }

    /**
     * Returns armies[0] unless this side is armies[0], then armies[1]; armies[2] would get
     * armies[0].
     */
    public final ActionState getOther()
    {
        if (this.game.armies[0] != this) {
            return this.game.armies[0];
        }
        return this.game.armies[1];
    }

    public boolean isFinished()
    {
        return false;
    }

    /**
     * Makes piece n, or the next eligible unit if n has status 70, the selection by moving it to
     * firstUnit through sortUnits, then refloods reach and cursor info for it.
     */
    public final void selectUnit(int n)
    {
        this.game.resetReach();

        sortUnits(n);

        this.selected = this.firstUnit;

        if (this.selected >= 0) {
            this.game.floodReachFor(this.selected);
        }

        this.game.updateCursorInfo();
    }

    /**
     * Cyclic search after n for a unit whose status is not 70 and whose morale is full; n outside
     * the block starts at firstUnit. At most unitCount slots are tried, n itself last, and -1
     * means none qualifies. Example: firstUnit 4, unitCount 3, n 5 tries 6, 4, then 5.
     */
    public final int nextUnit(int n)
    {
        int index = n;
        int checked = 0;
        if (index < this.firstUnit || index >= this.unitCount + this.firstUnit) {
            index = this.firstUnit - 1;
        }
        do {
            if (checked++ >= this.unitCount) {
                return -1;
            }
            if (++index >= this.unitCount + this.firstUnit) {
                index = this.firstUnit;
            }
        } while (this.game.pieces[index].status == 70
                 || this.game.pieces[index].morale != this.game.pieces[index].getMaxMorale());
        return index;
    }

    /**
     * Reorders the block in place: the starting unit is swapped to firstUnit, then each next
     * position gets the remaining unit, not in status 70, nearest to the one before it. When only
     * status-70 units remain the loop stops, so they end behind the live ones.
     */
    public final void sortUnits(int n)
    {
        // A unit with status 70 cannot lead, so the next eligible one is used; if none, the array
        // is left unchanged.
        if (this.game.pieces[n].status == 70) {
            n = nextUnit(n);
        }
        if (n < 0) {
            return;
        }
        if (n != this.firstUnit) {
            GamePiece unit = this.game.pieces[this.firstUnit];

            this.game.pieces[this.firstUnit] = this.game.pieces[n];
            this.game.pieces[n] = unit;
        }
        int current = this.firstUnit;
        while (current < this.firstUnit + this.unitCount - 1) {
            int nextUnit = -1;
            int nearestDistance = Integer.MAX_VALUE;
            for (int i = current + 1;
                    i < this.firstUnit + this.unitCount; ++i) {
                if (this.game.pieces[i].status != 70) {
                    int distance;
                    if ((distance = this.game.pieces[current].distanceTo(this.game.pieces[i])) < nearestDistance) {
                        nearestDistance = distance;
                        nextUnit = i;
                    }
                }
            }
            if (nextUnit < 0) {
                return;
            }

            GamePiece unit2 = this.game.pieces[current + 1];

            this.game.pieces[current + 1] = this.game.pieces[nextUnit];
            this.game.pieces[nextUnit] = unit2;
            ++current;
        }
    }

    /**
     * True when every unit of the block has status 70 or no morale left; an empty block gives
     * true.
     */
    public final boolean allFinished()
    {
        for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; i++) {
            GamePiece unit;
            if ((unit = this.game.pieces[i]).status != 70
                    && unit.morale > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * nextUnit returns the selected index itself when it is the only full-morale unit, which
     * counts as none remaining and leads to state 10.
     */
    public final void finishMove()
    {
        int nextUnit;
        if ((nextUnit = nextUnit(this.selected)) == -1
                || nextUnit == this.selected) {
            setState(10);
            return;
        }
        setState(20);
    }

    /**
     * Refreshes actions of every piece in the game, not only this side's block.
     */
    public final void resetUnits()
    {
        for (int i = this.game.pieceCount - 1; i >= 0; i--) {
            this.game.pieces[i].refreshActions();
        }
    }

    /**
     * Picks the unit to command automatically: if any unit can still act, the block is sorted from
     * firstUnit, a unit is chosen, its reach flooded, cursor and camera moved to it and the state
     * set by finishMove. Returns its index, or -1 when allFinished holds.
     */
    public int chooseUnit()
    {
        this.confirmed = false;
        int n = 0;
        this.selected = -1;
        if (!allFinished()) {
            if (this.selected < 0) {
                sortUnits(this.firstUnit);
            } else {
                sortUnits(this.selected);
            }
            this.selected = this.firstUnit;
            this.game.resetReach();

            // If the nearest unit has moved already, the next unmoved one is picked; when every
            // unit has moved, the first one with moves left.
            if (this.game.pieces[this.selected].morale < this.game.pieces[this.selected].getMaxMorale()
                    && (this.selected = nextUnit(this.selected)) < 0) {
                this.selected = this.firstUnit;
                // allFinished was false, so some unit has status other than 70 and positive
                // morale, and this scan stops inside the block.
                while (this.game.pieces[this.selected].status == 70 || this.game.pieces[this.selected].morale <= 0) {
                    this.selected++;
                }
            }

            if (this.game.pieces[this.selected].status != 70) {
                this.game.floodReach(this.game.pieces[this.selected]);
                this.game.setCursor(this.game.pieces[this.selected].pixelX,
                               this.game.pieces[this.selected].pixelY, 22);
                this.game.syncCamera();
                finishMove();
            }
        }
        return this.selected;
    }

    /**
     * Resolves the stored target tile again and carries out action n: against the hovered enemy
     * piece for 4, or a path step against the object at targetX, targetY for 6; other codes do
     * nothing.
     */
    public final void applyAction(int n)
    {
        switch (resolveAction(this.targetX,
                              this.targetY)) {
        case 4:
            attackWith(n, this.game.pieces[this.game.hoveredPiece]);
            break;
        case 6:
            this.game.pieces[this.selected].performPathStep(n,
                                          this.game.findObjectAt(this.targetX, this.targetY));
            break;
        }
    }

    /**
     * The selected piece performs action n on target first, then the other side's onAction learns
     * who hit whom.
     */
    public final void attackWith(int n, GamePiece target)
    {
        GamePiece attacker;

        (attacker = this.game.pieces[this.selected]).performAction(n, target);

        getOther().onAction(target, attacker);
    }

    /**
     * Carries out resolveAction's code for the touched tile. piece is null only with no selection,
     * and then codes 2, 3, 4 and 6 never occur, so those cases can use it.
     */
    public final void onTouch(int tileX, int tileY)
    {
        GamePiece piece = null;
        if (this.selected >= 0) {
            piece = this.game.pieces[this.selected];
        }

        int pieceIndex = this.game.pieceIndexAt(tileX, tileY);
        switch (resolveAction(tileX, tileY)) {
        case 0:
            setState(10);
            this.game.updateCursorInfo();
            break;
        case 1:
            finishMove();
            this.game.updateCursorInfo();
            break;
        case 2:
            beginAction();
            piece.faceTarget(tileX, tileY);
            break;
        // The path goes to the same tile resolveAction tested, the camera tile for large pieces;
        // startMove then reads the shared pathBuffer and pathLength.
        case 3:
            beginAction();
            int clipX = tileX;
            int clipY = tileY;

            if (piece.size >= 2) {
                clipX = this.game.pixelToTileX(this.game.cameraX);
                clipY = this.game.pixelToTileY(this.game.cameraY);
            }

            this.game.buildPathTo(clipX, clipY);
            piece.startMove(0, this.game.pathBuffer, this.game.pathLength);
            break;
        // The unit menu opens in game state 47, prepared with the enemy piece as target.
        case 4:
            beginAction();
            GamePiece target = this.game.pieces[this.game.hoveredPiece];

            this.game.prepareUnitMenu(this.game.unitMenu, piece, target);
            this.game.layoutUnitMenu(this.game.unitMenu);
            this.game.unitMenu.resetCursor();
            this.game.setState(47);
            break;

        case 5:
            if (pieceIndex >= 0) {
                selectUnit(pieceIndex);
            }
            break;
        // Unlike case 4 there is no beginAction, so this side's state stays unchanged while the
        // menu is open.
        case 6:
            this.game.prepareUnitMenu(this.game.unitMenu, piece, this.targetX,
                                     this.targetY);
            this.game.layoutUnitMenu(this.game.unitMenu);
            this.game.unitMenu.resetCursor();

            this.game.setState(47);
        }
    }

    /**
     * Any code other than 0 or 70 in states 10, 20 or 35 starts state 30; codes 10, 200 and 140
     * put the cursor back on the selected piece with style 22.
     */
    public final void handleInput(int n)
    {
        if (n != 0 && n != 70
                && (this.state == 10 || this.state == 20 || this.state == 35)) {
            beginAction();
        }
        if (this.selected >= 0) {
            if (n == 10 || n == 200 || n == 140) {
                this.game.setCursor(this.game.pieces[this.selected].pixelX,
                               this.game.pieces[this.selected].pixelY, 22);
            }
        }
    }

    /**
     * Exchanges two pieces while each array position keeps its slot number. Example: with slot 3
     * at a and 7 at b, the piece moved into a gets 3 and the one moved into b gets 7.
     */
    public void swapUnits(int a, int b)
    {
        GamePiece unit = this.game.pieces[a];

        int slotA = this.game.pieces[a].slot;
        int slotB = this.game.pieces[b].slot;

        this.game.pieces[a] = this.game.pieces[b];
        this.game.pieces[a].slot = slotA;
        this.game.pieces[b] = unit;
        this.game.pieces[b].slot = slotB;
    }

    /**
     * Enters state 30, where update waits until every piece has stopped.
     */
    public final void beginAction()
    {
        this.game.cursorStyle = 0;

        setState(30);
    }


    /**
     * The state changes only when not already 40, so previousState keeps the state from before the
     * glide and update returns to it.
     */
    public final void setTarget(int x, int y)
    {
        this.targetX = x;
        this.targetY = y;
        if (this.state != 40) {
            setState(40);
        }
    }

    public final void setState(int n)
    {
        this.previousState = this.state;
        this.state = n;
    }


    /**
     * Starts input for this side: chooses a unit, floods its reach and, through setTarget, glides
     * the cursor to its tile in state 40.
     */
    public final void beginTurn()
    {
        int selected = this.selected;
        if (selected < 0) {
            // Without a selection the status-0 unit nearest the cursor is found and decremented,
            // so nextUnit, which starts after its argument, tries it first. With none found, -1
            // becomes -2, outside the block, so the search starts at firstUnit.
            int nearestDistance = Integer.MAX_VALUE;
            for (int i = this.firstUnit; i < this.firstUnit + this.unitCount; i++) {
                if (this.game.pieces[i].status != 70
                        && this.game.pieces[i].status == 0) {

                    int distance;
                    if ((distance = this.game.pieces[i].getMinDistanceToTile(this.game.cursorX,
                                                      this.game.cursorY)) < nearestDistance) {
                        nearestDistance = distance;
                        selected = i;
                    }
                }
            }
            --selected;
        } else if (selected >= 0 && this.game.pieces[selected].morale <= 0) {
            this.game.pieces[selected].setState(0);
        }

        this.game.resetReach();

        // nextUnit must find a full-morale unit here, because its result indexes pieces below.
        this.selected = nextUnit(selected);
        this.game.floodReachFor(this.selected);

        this.game.updateCursorInfo();

        this.game.cursorStyle = 1;

        setTarget(this.game.pieces[this.selected].tileX,
                  this.game.pieces[this.selected].tileY);
    }


    /**
     * Writes six ints that readState reads back in exactly this order; anchorX, anchorY,
     * confirmed, previousState and tick are not stored.
     */
    public void writeState(DataOutputStream stream)
    throws Exception
    {
        stream.writeInt(this.firstUnit);
        stream.writeInt(this.unitCount);
        stream.writeInt(this.selected);
        stream.writeInt(this.targetX);
        stream.writeInt(this.targetY);
        stream.writeInt(this.state);

    }

    /**
     * state is set directly, not through setState, so previousState keeps its old value.
     */
    public void readState(DataInputStream stream) throws Exception
    {
        this.firstUnit = stream.readInt();
        this.unitCount = stream.readInt();
        this.selected = stream.readInt();
        this.targetX = stream.readInt();
        this.targetY = stream.readInt();
        this.state = stream.readInt();
    }
}
