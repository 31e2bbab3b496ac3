/*
 * Models one unit on a tile board. It holds the unit's tile and pixel position, the stats it takes
 * from the static tables by kind, and a row of state for each action slot. A numeric state machine
 * moves it forward through advance(), called once per tick. performAction works against another
 * piece and performPathStep against a world object. The close-range kinds first follow a path from
 * the world, looping between state 30 and state 40, with heading turns in state 20, and then enter
 * their resolution state. Resolution rolls dice, charges morale and passes damage to the opponent
 * through applyResult. That puts the opponent into the state 50 wait, then back to 0 or into the
 * 60/70 removal sequence. Every setState is reported to the owning army's handleInput, and save
 * and load use one field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class GamePiece {
    public int facing;
    public int stride;
    /**
     * Counts down between heading steps in state 20; it is reset to 1 after each step, so the
     * heading advances one step on every second update.
     */
    private int turnCounter;
    /**
     * Signs of the pixel offset to the current leg's target, taken once by setMoveTarget; state 40
     * moves by these and compares fresh signs to detect the overshoot.
     */
    private int signX;
    private int signY;
    /**
     * +1 or -1, chosen in faceTarget so the turn goes the shorter way round the eight headings.
     */
    private int turnStep;
    public int heading;
    public int targetHeading;
    public int targetX;
    public int targetY;
    /**
     * Spent by action costs, capped by getMaxMorale in takeDamage, and overwritten from column 2
     * of the path row on every finished move leg.
     */
    public int morale;
    public int health;
    public int mobility;
    public int moveGroup;
    public int kind;
    public int team;
    public int slot;
    public int mark;
    public boolean hasActed;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public int size;
    public int primaryCount;
    public int secondaryCount;
    public GameCanvas world;
    public int status;
    public int nextState;
    public int prevState;
    /**
     * Rows are {tileX, tileY, morale}; state 30 walks them from index pathLength-1 down to 0, so
     * at most 15 steps fit.
     */
    public int[][] path = new int[15][3];
    public int pathLength;
    public GamePiece opponent;
    public int actionSlot;
    /**
     * Holds different values per state: the damage amount in state 50 and in the 10/100/110
     * results, an object index (or -1/-2) in state 60, and a world object index in state 200.
     */
    public int target;
    public int labelFlags;
    // Effect position; kept in quarter-pixel units while a projectile is in flight
    public int actX;
    public int actY;
    /**
     * Per-update displacement of the effect position, in the same quarter-pixel units as actX/actY
     * during flight.
     */
    public int stepX;
    public int stepY;
    /**
     * Countdown shared by the effect phases (updateAnim/stepAnim), the state 50 wait and the state
     * 60 delay.
     */
    public int timer;
    public int startX;
    public int startY;
    public boolean animating;
    public int phase;
    public int moveCount;
    /**
     * Indexed by facing 0..7 in currentFrame; moving pieces use only even indices, because facing is
     * rounded down to an even value there.
     */
    public static final int[] angleTable =  {
        8, 14, 16, 22, 24, 30, 0, 6
    };
    /**
     * Indexed by facing in getBonus, for kinds 5 and 7 only.
     */
    public static final int[] weightTable =  {
        13, 17, 18, 22, 23, 27, 8, 12
    };
    /**
     * Row is the kind (0..3, moveGroup 0); lookupDamage reads column 4 - amount, so amount 4 reads
     * column 0 and amount 1 reads column 3.
     */
    public static final int[][] infantryRanges =  {
        {
            7, 7, 5, 4
        }, {
            7, 6, 5, 3
        }, {
            6, 5, 4, 3
        }, {
            5, 4, 3, 2
        }
    };
    /**
     * Row is kind - 4; the column comes from counting how many entries of the same row of
     * healthThresholds the amount falls below.
     */
    public static final int[][] damageLevels =  {
        {
            10, 8, 6
        }, {
            10, 8, 6
        }, {
            18, 14, 12
        }, {
            12, 10, 8
        }
    };
    /**
     * Two descending limits per row; an amount at or above the first gives column 0, below the
     * first only gives 1, and below both gives 2.
     */
    public static final int[][] healthThresholds =  {
        {
            10, 5
        }, {
            9, 5
        }, {
            13, 7
        }, {
            10, 6
        }
    };
    public static final int[][][] frameTableA =  {
        {
            {
                21, 9
            }, {
                17, 2
            }, {
                11, 0
            }, {
                2, 3
            }, {
                0, 9
            }, {
                3, 18
            }, {
                6, 19
            }, {
                17, 17
            }
        }
    };
    public static final int[][][] frameTableB =  {
        {
            {
                36, 27
            }, {
                40, 15
            }, {
                33, 6
            }, {
                14, 5
            }, {
                6, 18
            }, {
                2, 28
            }, {
                9, 35
            }, {
                27, 34
            }
        }, {
            {
                33, 19
            }, {
                24, 9
            }, {
                28, 13
            }, {
                6, 19
            }, {
                15, 27
            }, {
                22, 29
            }, {
                34, 28
            }, {
                33, 23
            }
        }, {
            {
                27, 16
            }, {
                32, 7
            }, {
                27, 7
            }, {
                18, 3
            }, {
                15, 12
            }, {
                11, 15
            }, {
                16, 19
            }, {
                24, 19
            }
        }, {
            {
                27, 12
            }, {
                24, 3
            }, {
                15, 7
            }, {
                11, 7
            }, {
                15, 16
            }, {
                19, 19
            }, {
                26, 20
            }, {
                30, 15
            }
        }
    };
    public static final int[][][] frameTableC =  {
        {
            {
                39, 30
            }, {
                38, 20
            }, {
                36, 11
            }, {
                20, 8
            }, {
                4, 18
            }, {
                4, 22
            }, {
                9, 33
            }, {
                23, 34
            }
        }, {
            {
                39, 18
            }, {
                22, 8
            }, {
                6, 11
            }, {
                4, 21
            }, {
                4, 30
            }, {
                19, 35
            }, {
                33, 33
            }, {
                39, 22
            }
        }, {
            {
                28, 15
            }, {
                30, 9
            }, {
                28, 8
            }, {
                22, 6
            }, {
                14, 11
            }, {
                13, 15
            }, {
                15, 17
            }, {
                22, 12
            }
        }, {
            {
                28, 11
            }, {
                20, 13
            }, {
                15, 8
            }, {
                13, 9
            }, {
                14, 15
            }, {
                20, 19
            }, {
                26, 17
            }, {
                29, 14
            }
        }
    };
    public static final int[][][] frameTableD =  {
        {
            {
                37, 27
            }, {
                33, 15
            }, {
                23, 11
            }, {
                12, 13
            }, {
                5, 24
            }, {
                7, 29
            }, {
                19, 38
            }, {
                33, 32
            }
        }, {
            {
                37, 24
            }, {
                30, 13
            }, {
                19, 11
            }, {
                10, 15
            }, {
                5, 27
            }, {
                9, 32
            }, {
                23, 38
            }, {
                35, 29
            }
        }, {
            {
                28, 16
            }, {
                30, 9
            }, {
                27, 8
            }, {
                22, 6
            }, {
                14, 11
            }, {
                13, 15
            }, {
                15, 17
            }, {
                22, 19
            }
        }, {
            {
                28, 11
            }, {
                20, 6
            }, {
                15, 8
            }, {
                13, 9
            }, {
                14, 15
            }, {
                20, 19
            }, {
                26, 17
            }, {
                29, 15
            }
        }
    };
    public static final int[][][] frameTableE =  {
        {
            {
                32, 19
            }, {
                32, 13
            }, {
                28, 10
            }, {
                15, 7
            }, {
                8, 12
            }, {
                11, 19
            }, {
                14, 18
            }, {
                22, 24
            }
        }, {
            {
                34, 12
            }, {
                27, 6
            }, {
                15, 10
            }, {
                11, 13
            }, {
                8, 19
            }, {
                18, 26
            }, {
                28, 17
            }, {
                31, 19
            }
        }, {
            {
                28, 34
            }, {
                34, 28
            }, {
                37, 16
            }, {
                28, 9
            }, {
                8, 13
            }, {
                6, 15
            }, {
                5, 28
            }, {
                14, 35
            }
        }, {
            {
                35, 11
            }, {
                14, 10
            }, {
                5, 16
            }, {
                8, 29
            }, {
                15, 35
            }, {
                28, 35
            }, {
                37, 28
            }, {
                36, 16
            }
        }
    };
    /**
     * Indexed [variant][frameIndex][direction] to give an {x, y} pixel offset from the piece
     * origin where the effect starts; frameTableA has only one frameIndex row, so variant 0
     * supports only action slot 0.
     */
    public static final int[][][][] frameTables =  {
        frameTableA, frameTableC, frameTableD, frameTableE, frameTableB
    };
    /**
     * Column 2 of classTable; it selects the outer row of frameTables.
     */
    public int variant;
    /**
     * Indexed by kind; setKind uses it as the starting hp, and getFullHealthMorale feeds it to
     * lookupDamage.
     */
    public static final int[] maxHealth =  {
        4, 4, 4, 4, 16, 16, 20, 15
    };
    /**
     * Indexed by kind; setKind copies it into mobility.
     */
    public static final int[] actionDelay =  {
        4, 4, 4, 4, 3, 2, 1000, 2
    };
    /**
     * Entry d is the tile step for direction d, numbered as computeDirection returns it: 0 is +x,
     * 2 is -y, 4 is -x, 6 is +y.
     */
    public static final int[][] DIRECTION_OFFSETS =  {
        {
            1, 0
        }, {
            1, -1
        }, {
            0, -1
        }, {
            -1, -1
        }, {
            -1, 0
        }, {
            -1, 1
        }, {
            0, 1
        }, {
            1, 1
        }
    };
    /**
     * Rows are action kinds, and row 19 is the all-zero fallback from getActionKind. Columns: 0 is
     * the effect type for startAttackAnim, 1 the starting use count (0 means unlimited), 2..4 the
     * value per distance tier, 5 the hit modifier, 6 the morale cost.
     */
    public static final int[][] unitStats =  {
        {
            1, 0, 2, 1, 0, 0, 1
        }, {
            0, 0, 2, 2, 1, 1, 2
        }, {
            1, 0, 2, 1, 0, 0, 1
        }, {
            2, 0, 4, 3, 0, 0, 2
        }, {
            1, 0, 3, 2, 1, 0, 2
        }, {
            1, 0, 6, 3, 1, 0, 2
        }, {
            1, 0, 5, 4, 1, 0, 2
        }, {
            1, 6, 5, 5, 2, 0, 2
        }, {
            0, 0, 5, 4, 3, 0, 2
        }, {
            0, 0, 3, 3, 3, 0, 2
        }, {
            3, 0, 4, 6, 2, 0, 2
        }, {
            2, 4, 0, 5, 5, 1, 2
        }, {
            2, 4, 2, 8, 8, 2, 2
        }, {
            2, 4, 2, 7, 6, 0, 2
        }, {
            1, 6, 5, 5, 2, 0, 2
        }, {
            0, 0, 0, 0, 0, 0, 1
        }, {
            0, 0, 0, 0, 0, 0, 1
        }, {
            0, 0, 0, 0, 0, 0, 1
        }, {
            0, 0, 0, 0, 0, 0, 1
        },

        {
            0, 0, 0, 0, 0, 0, 0
        }
    };
    /**
     * Six slots of {action kind, uses left, used-this-round flag}; primary slots come first, then
     * secondary slots.
     */
    public int[][] actions;
    /**
     * Secondary slot chosen by the last canAttack call, or 19 after init.
     */
    public int targetIndex;
    /**
     * Rows are piece kinds; columns are size, stride, variant, primaryCount, secondaryCount, then
     * the action kind for each slot starting at column 5.
     */
    public static final int[][] classTable =  {
        {
            1, 2, 0, 1, 2, 0, 15, 18, 0, 0, 0
        }, {
            1, 2, 0, 1, 2, 1, 15, 18, 0, 0, 0
        }, {
            1, 2, 0, 1, 2, 2, 15, 18, 0, 0, 0
        }, {
            1, 2, 0, 1, 2, 3, 15, 18, 0, 0, 0
        }, {
            2, 2, 1, 4, 2, 7, 7, 6, 13, 16, 17
        }, {
            2, 2, 2, 3, 2, 4, 14, 14, 16, 17, 0
        }, {
            2, 2, 3, 3, 0, 8, 5, 11, 0, 0, 0
        }, {
            2, 2, 4, 3, 2, 9, 10, 12, 16, 17, 0
        }
    };
    public GamePiece() {
        actions =  (new int[][] {
            {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }, {
                0, 0, 0
            }
        });
        // world is read once here, so the canvas singleton must exist before any piece is
        // constructed; nearly every method goes through it.
        world = GameCanvas.getInstance();
    }
    public final int getActionCost(int actionIndex) {
        // Morale cost is column 6 of the slot's action kind; an out-of-range slot falls back to
        // row 19, whose cost is 0.
        return unitStats[getActionKind(actionIndex)][6];
    }
    public final int getActionKind(int actionIndex) {
        // Only filled slots (primary plus secondary) count; any other index yields kind 19.
        if (actionIndex >= 0 && actionIndex < primaryCount + secondaryCount) {
            return actions[actionIndex][0];
        }
        else {
            return 19;
        }
    }
    /**
     * Starts from column 5 of unitStats row actionKind (not a slot), adds 2 at tier 0,
     * subtracts 1 at tier 2, and subtracts 1 more when target is in move group 0 or 2; for example,
     * base 1 at tier 2 against a group 0 piece gives -1.
     */
    public final int computeHitChance(int actionKind, GamePiece target) {
        int tier = getTileDistance(target);
        int chance = unitStats[actionKind][5];
        if (tier == 2) {
            chance--;
        }
        if (tier == 0) {
            chance += 2;
        }
        if (target.moveGroup == 0 || target.moveGroup == 2) {
            chance--;
        }
        return chance;
    }
    /**
     * When bit 0 of the army's tick is set, the hit is zeroed but the clamping still runs. Morale
     * is then clamped into 0..getMaxMorale() for the new hp, so losing hp can also lower morale.
     */
    public final int takeDamage(int amount) {
        if ((world.armies[team].tick & 1) != 0) {
            amount = 0;
        }
        health -= amount;
        if (health < 0) {
            health = 0;
        }
        int maxMorale = getMaxMorale();
        if (morale > maxMorale) {
            morale = maxMorale;
        }
        if (morale < 0) {
            morale = 0;
        }
        return health;
    }
    public final int getMaxMorale() {
        // The morale cap depends on current hp, so it shrinks as the piece is damaged.
        return lookupDamage(health);
    }
    public final int getMoveGroup() {
        // Kinds 0..3 give group 0, kind 6 gives group 2, kinds 4, 5 and 7 give group 1, and
        // anything else gives -1.
        if (kind >= 0 && kind <= 3) {
            return 0;
        }
        if (kind == 6) {
            return 2;
        }
        return kind < 4 || kind > 7 ? -1 : 1;
    }
    public final int lookupDamage(int amount) {
        int result = 0;
        // An amount of 0 or less always gives 0. For group 0 an amount above 4 also gives 0,
        // because the row index would go out of range.
        if (amount > 0) {
            if (moveGroup == 0) {
                if (amount <= infantryRanges.length) {
                    result = infantryRanges[kind][infantryRanges.length - amount];
                }
            }
            else {
                int armorIndex = kind - infantryRanges.length;
                int rollIndex;
                // Counts the thresholds the amount falls below. Example: kind 4 with amount 7 is
                // below 10 but not below 5, so rollIndex is 1 and damageLevels[0][1] is 8; with amount
                // 16 the result is damageLevels[0][0], which is 10.
                for (rollIndex = 0; rollIndex < healthThresholds[0].length && amount < healthThresholds[armorIndex][rollIndex]; rollIndex++);
                result = damageLevels[armorIndex][rollIndex];
            }
        }
        return result;
    }
    public final int getTileDistance(GamePiece p) {
        // Smallest squared pixel distance between the two footprints, turned into a tier by
        // GameCanvas.rangeBand; the tier indexes unitStats columns 2..4.
        return GameCanvas.rangeBand(distanceTo(p));
    }
    public final int getTileDistanceAt(int targetX, int targetY) {
        return GameCanvas.rangeBand(getMinDistanceToTile(world.tileToPixelX(targetX), world.tileToPixelY(targetY)));
    }
    public final int findActionSlot(GamePiece target) {
        // Picks the close-range kind from the two move groups: 15 or 16 against a group 0 target,
        // 17 between two group 1 pieces, 18 when a group 0 piece faces a non-group-0 piece of team
        // 2; 19 means none applies.
        int actionKind = 19;
        if (target.moveGroup == 0) {
            if (moveGroup == 0) {
                actionKind = 15;
            }
            else
            if (moveGroup == 1) {
                actionKind = 16;
            }
        }
        else
        if (moveGroup == 1 && target.moveGroup == 1) {
            actionKind = 17;
        }
        else
        if (target.moveGroup != 0 && target.team == 2 && moveGroup == 0) {
            actionKind = 18;
        }
        if (actionKind != 19) {
            int[] attackTile;
            // The kind is dropped when no ring tile around the target is usable or when the reach
            // cost at the chosen tile is below the action's morale cost.
            if ((attackTile = target.findAttackTile(this))[0] < 0 || world.reachCostAt(attackTile[0], attackTile[1]) < unitStats[actionKind][6]) {
                actionKind = 19;
            }
            else
            if (actionKind == 17) {
                world.buildPathTo(attackTile[0], attackTile[1]);
                // Kind 17 also needs a path of at least five entries (pathLength + 1 >= 5);
                // world.pathLength is then reset to -1 so the trial path is not kept.
                if (world.pathLength + 1 < 5) {
                    actionKind = 19;
                }
                world.pathLength = -1;
            }
        }
        // Only secondary slots are searched, so the result is -1 or an index from primaryCount up.
        for (int slot = primaryCount; slot < primaryCount + secondaryCount; slot++) {
            if (getActionKind(slot) == actionKind) {
                return slot;
            }
        }
        return -1;
    }
    // Picks the tile on the ring around this piece with the highest reach cost where the target may stand
    public final int[] findAttackTile(GamePiece target) {
        byte bestCost = -1;
        int[] attackTile = {
            -1, -1
        };
        int minY;
        // The ring spans from target.size tiles before this piece's corner to size tiles past it.
        // Example: this size 1 at (5,5) and target size 2 give x and y in 3..6, and only the
        // border tiles of that square are tested.
        int maxY = (minY = tileY - target.size) + target.size + size;
        int minX;
        int maxX = (minX = tileX - target.size) + target.size + size;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                if (y != minY && x != minX && y != maxY && x != maxX) {
                    continue;
                }
                byte cost = world.reachCostAt(x, y);
                // A tile must have strictly higher cost than the best so far, so the first tile
                // found wins a tie; a cost of -1 or lower never wins, leaving {-1, -1}.
                if (bestCost >= cost || !world.armies[target.team].canPlace(target, x, y)) {
                    continue;
                }
                attackTile[0] = x;
                attackTile[1] = y;
                bestCost = cost;
            }
        }
        return attackTile;
    }
    public final boolean canAttack(GamePiece target) {
        // targetIndex is set as a side effect even when the primary route succeeds.
        targetIndex = findActionSlot(target);
        // A ready primary action within reach is enough; otherwise the decision falls to whether
        // the secondary slot found above is ready.
        if (findReadyAction() < 0 || !isInRange(target)) {
            if (!isActionReady(targetIndex)) {
                return false;
            }
        }
        return true;
    }
    public final boolean canAttackAt(int targetX, int targetY) {
        if (findReadyAction() < 0) {
            return false;
        }
        else {
            return canReach(targetX, targetY);
        }
    }
    public final int findReadyAction() {
        // Returns the first ready primary slot in slot order, or -1.
        for (int i = 0; i < primaryCount; i++) {
            if (isActionReady(i)) {
                return i;
            }
        }
        return -1;
    }
    public final boolean isActionReady(int actionIndex) {
        if (actionIndex < 0) {
            return false;
        }
        // A slot is ready only if it still has uses, has not been used this round (column 2 is 0)
        // and costs no more than the current morale.
        if (!canUse(actionIndex) || actions[actionIndex][2] != 0 || getActionCost(actionIndex) > morale) {
            return false;
        }
        else {
            return true;
        }
    }
    public final boolean canReach(int targetX, int targetY) {
        // The squared pixel distance must be below GameCanvas.rangeRadiiSquared[2], and a line from
        // one of this piece's tiles must be clear.
        if (getMinDistanceToTile(world.tileToPixelX(targetX), world.tileToPixelY(targetY)) >= GameCanvas.rangeRadiiSquared[2] || !hasLineTo(targetX, targetY)) {
            return false;
        }
        else {
            return true;
        }
    }
    public final boolean isInRange(GamePiece target) {
        if (distanceTo(target) >= GameCanvas.rangeRadiiSquared[2] || !hasClearPathTo(target)) {
            return false;
        }
        else {
            return true;
        }
    }
    public final int distanceTo(GamePiece target) {
        // Tries each tile of the target footprint, spaced 22 pixels apart, against each tile of
        // this footprint, keeping the smallest squared distance.
        int minDistance = Integer.MAX_VALUE;
        for (int targetCol = target.size - 1; targetCol >= 0; targetCol--) {
            for (int targetRow = target.size - 1; targetRow >= 0; targetRow--) {
                int distance;
                if ((distance = getMinDistanceToTile(target.pixelX + 22 * targetCol, target.pixelY + 22 * targetRow)) < minDistance) {
                    minDistance = distance;
                }
            }
        }
        return minDistance;
    }
    public static final int squaredDistance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
    public final int getMinDistanceToTile(int targetX, int targetY) {
        // Works in squared pixels, so the threshold it is compared with (rangeRadiiSquared) is
        // squared as well.
        int minDistance = Integer.MAX_VALUE;
        for (int selfCol = size - 1; selfCol >= 0; selfCol--) {
            for (int selfRow = size - 1; selfRow >= 0; selfRow--) {
                int distance;
                if ((distance = squaredDistance(pixelX + 22 * selfCol, pixelY + 22 * selfRow, targetX, targetY)) < minDistance) {
                    minDistance = distance;
                }
            }
        }
        return minDistance;
    }
    public final void init(int x, int y, int kind, int face, byte team, byte slot) {
        // team is set before setKind because setKind ends in refreshActions and setState, which
        // report to world.armies[team].
        tileX = x;
        tileY = y;
        this.slot = slot;
        mark = slot;
        hasActed = false;
        this.team = team;
        setHeading(face);
        pixelX = world.tileToPixelX(x);
        pixelY = world.tileToPixelY(y);
        setKind(kind);
        setState(0);
        // Clears any earlier canAttack choice.
        targetIndex = 19;
    }
    public final void setKind(int newKind) {
        kind = newKind;
        // hp, size, stride, counts and action slots are all reset here, so load has to read its
        // saved hp, morale and actions after calling this.
        mobility = actionDelay[newKind];
        health = maxHealth[newKind];
        size = classTable[newKind][0];
        stride = classTable[newKind][1];
        variant = classTable[newKind][2];
        primaryCount = classTable[newKind][3];
        secondaryCount = classTable[newKind][4];
        for (int a = 0; a < primaryCount + secondaryCount; a++) {
            setAction(a, classTable[newKind][5 + a]);
        }
        // moveGroup must be set before getMaxMorale, because lookupDamage branches on it.
        moveGroup = getMoveGroup();
        morale = getMaxMorale();
        refreshActions();
    }
    public final void setPosition(int x, int y) {
        pixelX = x;
        pixelY = y;
        // Pixel coordinates are the source here; the tile is derived from them, unlike init,
        // which derives pixels from tiles.
        tileX = world.pixelToTileX(pixelX);
        tileY = world.pixelToTileY(pixelY);
    }
    public final void setHeading(int angle) {
        heading = angle;
        // Wraps only one step either way, so callers pass values within -1..8, such as heading ± 1
        // in state 20.
        if (heading >= 8) {
            heading = 0;
        }
        if (heading < 0) {
            heading = 7;
        }
        facing = heading;
    }
    public final int computeDirection(int targetX, int targetY) {
        int deltaX = targetX - tileX;
        int deltaY = targetY - tileY;
        // Slope is scaled by 10 to keep integer precision; a zero deltaY multiplies deltaX by 100
        // instead of dividing.
        int slope = deltaX * 10;
        int direction = 0;
        if (deltaY != 0) {
            slope /= deltaY;
        }
        else {
            slope *= 10;
        }
        // The cut points -23, -4, 4 and 23 split the slope into five bands; the sign of deltaY
        // then picks the upper or lower half-circle.
        if (slope < -23) {
            direction = 0;
        }
        else
        if (slope < -4) {
            direction = 1;
        }
        else
        if (slope < 4) {
            direction = 2;
        }
        else
        if (slope < 23) {
            direction = 3;
        }
        else {
            direction = 4;
        }
        // Example: a target 3 tiles to the right (deltaY 0) gives slope 300, band 4, then 8, which
        // wraps to 0; directly below (deltaX 0, deltaY 2) gives band 2 plus 4, so 6.
        if (deltaY >= 0) {
            direction += 4;
        }
        if (direction > 7) {
            direction = 0;
        }
        return direction;
    }
    public final void setAction(int slot, int kind) {
        actions[slot][0] = kind;
        // Uses are refilled from unitStats and the used flag is cleared, so reassigning a slot
        // resets it fully.
        actions[slot][1] = unitStats[kind][1];
        actions[slot][2] = 0;
    }
    public final boolean canUse(int slot) {
        // Unlimited actions (column 1 is 0) are always usable; limited ones need a positive count.
        if (unitStats[actions[slot][0]][1] != 0 && actions[slot][1] <= 0) {
            return false;
        }
        else {
            return true;
        }
    }
    public final void spendAction(int slot) {
        // Only limited actions are counted down, and never below 0.
        if (unitStats[actions[slot][0]][1] != 0 && actions[slot][1] != 0) {
            actions[slot][1]--;
        }
    }
    public final void refreshActions() {
        // A piece in state 70 is left alone, so refreshing never revives it; otherwise morale
        // refills, all six used flags clear and the state returns to 0.
        if (status != 70) {
            morale = getMaxMorale();
            for (int i = 0; i < 6; i++) {
                actions[i][2] = 0;
            }
            setState(0);
        }
    }
    public final int getActionValue(int slot, int tier) {
        // tier selects column 2, 3 or 4; this is the damage or effect value for that distance.
        return unitStats[actions[slot][0]][2 + tier];
    }
    public final boolean hasClearPathTo(GamePiece target) {
        // Group 2 pieces on either side skip the line test entirely.
        if (target.moveGroup == 2 || moveGroup == 2) {
            return true;
        }
        for (int targetCol = target.size - 1; targetCol >= 0; targetCol--) {
            for (int targetRow = target.size - 1; targetRow >= 0; targetRow--) {
                // Any one clear line from any own tile to any target tile is enough.
                if (hasLineTo(target.tileX + targetCol, target.tileY + targetRow)) {
                    return true;
                }
            }
        }
        return false;
    }
    public final boolean hasLineTo(int targetX, int targetY) {
        if (moveGroup == 2) {
            return true;
        }
        for (int selfCol = size - 1; selfCol >= 0; selfCol--) {
            for (int selfRow = size - 1; selfRow >= 0; selfRow--) {
                if (isLineClear(tileX + selfCol, tileY + selfRow, targetX, targetY)) {
                    return true;
                }
            }
        }
        return false;
    }
    // Bresenham walk; every tile strictly between the end points must be free
    public final boolean isLineClear(int x0, int y0, int x1, int y1) {
        int deltaX = Math.abs(x1 - x0);
        int deltaY = Math.abs(y1 - y0);
        int xStep;
        if (x1 >= x0) {
            xStep = 1;
        }
        else {
            xStep = -1;
        }
        int yStep;
        if (y1 >= y0) {
            yStep = 1;
        }
        else {
            yStep = -1;
        }
        int curX;
        int curY;
        if (deltaY <= deltaX) {
            curX = x0 + xStep;
            curY = y0;
            // "deltaY - deltaX << 1" parses as (deltaY - deltaX) << 1, because shift binds looser
            // than subtraction. Example (0,0) to (3,1): error starts at -1; tile (1,0) is tested,
            // then (2,1), and (3,1) is not.
            for (int error = (deltaY << 1) - deltaX, i = 1; i <= deltaX; i++, curX += xStep) {
                if (error > 0) {
                    curY += yStep;
                    error += (deltaY - deltaX << 1);
                } else{
                    error += (deltaY << 1);
                }
                // The end tile (i == deltaX) is never tested, so a line may end on an occupied
                // tile such as the target's own tile.
                if (i >= deltaX || isFreeTile(curX, curY)) {
                    continue;
                }
                return false;
            }
        }
        else {
            curX = x0;
            curY = y0 + yStep;
            for (int error = (deltaX << 1) - deltaY, i = 1; i <= deltaY; i++, curY += yStep) {
                if (error > 0) {
                    curX += xStep;
                    error += (deltaX - deltaY << 1);
                } else{
                    error += (deltaX << 1);
                }
                if (i >= deltaY || isFreeTile(curX, curY)) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }
    public final boolean isFreeTile(int tileX, int tileY) {
        // A tile is free only if no piece is on it and the world reports it passable for this
        // piece.
        if (world.pieceAt(tileX, tileY) != null || !world.isPassable(this, tileX, tileY)) {
            return false;
        }
        else {
            return true;
        }
    }
    public final boolean occupies(int tileX, int tileY) {
        // Handles only footprints of 1 or 2; any larger size is treated as a 2x2 square from
        // (tileX, tileY).
        if (size == 1) {
            if (this.tileX == tileX && this.tileY == tileY) {
                return true;
            }
            else {
                return false;
            }
        }
        int deltaX = tileX - this.tileX;
        int deltaY = tileY - this.tileY;
        if (deltaX >= 0 && deltaY >= 0 && deltaX < 2 && deltaY < 2) {
            return true;
        }
        else {
            return false;
        }
    }
    public final boolean isInside(int minX, int minY, int maxX, int maxY) {
        if (size == 1) {
            if (tileX >= minX && tileY >= minY && tileX <= maxX && tileY <= maxY) {
                return true;
            }
            else {
                return false;
            }
        }
        // A 2x2 piece counts when any of its tiles overlaps the rectangle, so its corner may sit
        // one tile above or left of it.
        if (tileX >= minX - 1 && tileY >= minY - 1 && tileX <= maxX && tileY <= maxY) {
            return true;
        }
        else {
            return false;
        }
    }
    public final void setState(int newState) {
        prevState = status;
        status = newState;
        // Every transition, including the temporary ones used for turning, is passed to the army's
        // handleInput.
        world.armies[team].handleInput(newState);
    }
    public final void faceTarget(int targetX, int targetY) {
        int direction = computeDirection(targetX, targetY);
        int diff = direction - heading;
        // setState(20) stores the caller's state in prevState so state 20 can return to it. After
        // any call, prevState ends as 20, which states 90 and 130 use to see that the turn is
        // done.
        setState(20);
        if (diff != 0) {
            turnCounter = 1;
            turnStep = GameCanvas.sign(diff);
            // A difference of 4 or more is reversed so the turn goes the short way; for example,
            // heading 1 to direction 7 gives diff 6, so the piece steps -1 twice.
            if (Math.abs(diff) >= 4) {
                turnStep = -turnStep;
            }
            targetHeading = direction;
        } else{
            setState(prevState);
        }
    }
    public final void copyPath(int[][] source) {
        // Copies only the first pathLength rows of source; pathLength must not exceed the 15 rows
        // of path.
        for (int i = pathLength - 1; i >= 0; i--) {
            for (int j = 2; j >= 0; j--) {
                path[i][j] = source[i][j];
            }
        }
    }
    public final void startMove(int nextState, int[][] path, int pathLength) {
        // nextState is the state entered once the path is used up; state 30 reads it on every leg.
        this.nextState = nextState;
        moveCount = 0;
        this.pathLength = pathLength;
        copyPath(path);
        world.pathLength = pathLength - 1;
        setState(30);
    }
    public final void setMoveTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        // Signs are taken now and stay fixed for the leg; state 40 moves by them each update.
        signX = GameCanvas.sign(this.targetX - pixelX);
        signY = GameCanvas.sign(targetY - pixelY);
        setState(40);
    }
    private void executeAttack(int nextState, GamePiece target) {
        // Reach is rebuilt from this piece first, because findAttackTile ranks ring tiles by the
        // reach cost that floodReach leaves in the world.
        world.resetReach();
        world.floodReach(this);
        int []attackTile = target.findAttackTile(this);
        // buildPathTo fills world.pathBuffer and world.pathLength with the route to the attack
        // tile, which startMove then copies.
        world.buildPathTo(attackTile[0], attackTile[1]);
        startMove(nextState, world.pathBuffer, world.pathLength);
    }
    public final void startAttackAnim(int type, int x, int y, int actionIndex) {
        int direction = computeDirection(world.pixelToTileX(x), world.pixelToTileY(y));
        timer = 0;
        animating = true;
        int frameIndex = actionIndex;
        // For kinds 6 and 7, the last primary slot alternates between two frame rows according to
        // the parity of its remaining uses.
        if ((kind == 7 || kind == 6) && actionIndex == primaryCount - 1) {
            frameIndex += actions[actionIndex][1] % 2;
        }
        actX = pixelX + frameTables[variant][frameIndex][direction][0];
        actY = pixelY + frameTables[variant][frameIndex][direction][1];
        startX = x;
        startY = y;
        // Types 0 and 1 are fixed-length countdowns (phases 0 and 3); types 2 and 3 launch a
        // moving effect toward (x, y).
        switch (type) {
        case 0:
            world.playMusic(4);
            phase = 0;
            timer = 10;
            break;

        case 1:
            world.playMusic(6);
            phase = 3;
            timer = 20;
            break;

        case 2:
        case 3:
            int distance = GameCanvas.isqrt((actX - startX) * (actX - startX) + (actY - startY) * (actY - startY));
            // The step vector has a length of about 16 quarter-pixels, about 4 pixels per update.
            // Example: an offset of (60, 80) gives a distance of 100 and steps of (9, 12) after
            // truncation.
            stepX = 16 * (startX - actX) / distance;
            stepY = 16 * (startY - actY) / distance;
            final int ANIM_SPEED = 4;
            timer = ANIM_SPEED;
            if (type == 3) {
                phase = 2;
            } else {
                phase = 1;
            }
            // From here on actX/actY are in quarter-pixels; stepAnim shifts them right by 2 before
            // comparing or drawing.
            actX <<= 2;
            actY <<= 2;
            break;
        }
    }
    public final void performAction(int actionIndex, GamePiece target) {
        opponent = target;
        actionSlot = actionIndex;
        // Close-range kinds 15..18 first move along a path and then enter states 170, 100, 90 and
        // 130 respectively.
        switch (actions[actionIndex][0]) {
        case 15:
            executeAttack(170, target);
            return;

        case 16:
            executeAttack(100, target);
            return;

        case 17:
            executeAttack(90, target);
            return;

        case 18:
            executeAttack(130, target);
            return;
        }
        // Kind 2 uses state 140, which does not charge morale on the first resolution and may fire
        // a second time through state 150.
        if (kind == 2) {
            setState(140);
        } else {
            setState(10);
        }
        // Aims at the centre of the target footprint, 11 pixels per tile of size.
        int x = target.pixelX + target.size * 11;
        int y = target.pixelY + target.size * 11;
        startAttackAnim(unitStats[ actions[actionIndex][0] ][0], x, y, actionIndex);
        // faceTarget is called after setState, so the turn returns to state 10 or 140 when it
        // ends.
        faceTarget(opponent.tileX, opponent.tileY);
    }
    public final void performPathStep(int actionIndex, int objectIndex) {
        target = objectIndex;
        actionSlot = actionIndex;
        // Objects are stored as {type, tileX, tileY}; the 11-pixel offset aims at the tile centre.
        int x = world.tileToPixelX(world.objects[objectIndex][1]) + 11;
        int y = world.tileToPixelY(world.objects[objectIndex][2]) + 11;
        startAttackAnim(unitStats[ actions[actionIndex][0] ][0], x, y, actionIndex);
        setState(200);
        faceTarget(world.objects[objectIndex][1], world.objects[objectIndex][2]);
    }
    public final void startWait(int amount, int flags) {
        // Enters the state 50 wait. target keeps the amount received, labelFlags keeps the flags,
        // and actY rises from 0 to 19 as timer counts down.
        actX = pixelX;
        final int duration = 20;
        timer = duration;
        actY = duration - timer;
        this.target = amount;
        this.labelFlags = flags;
        setState(50);
    }
    public final void beginDestruction() {
        // Size 2 pieces of kind 6 add no world object and use a 23-tick countdown instead (target
        // -1); all other pieces add an object at their tile and wait for it in state 60.
        if (size > 1) {
            if (kind == 6) {
                target = -1;
                timer = 23;
            } else{
                target = world.addObject(world.pixelToTileX(pixelX), world.pixelToTileY(pixelY), true);
            }
            world.playMusic(3);
        } else {
            target = world.addObject(world.pixelToTileX(pixelX), world.pixelToTileY(pixelY), false);
            world.playMusic(3);
        }
        setState(60);
    }
    public final void die() {
        // State 70 is final here, since refreshActions skips it.
        mark = 0;
        health = 0;
        morale = 0;
        setState(70);
    }
    public final void stepAnim() {
        // Signs before and after the step are compared; a change on either axis means the effect
        // reached or passed (startX, startY).
        int oldX = GameCanvas.sign((actX >> 2) - startX);
        int oldY = GameCanvas.sign( (actY >> 2) - startY);
        actX += stepX;
        actY += stepY;
        int currX = GameCanvas.sign( (actX >> 2) - startX);
        int currY = GameCanvas.sign( (actY >> 2) - startY);
        // Passing the target point ends the flight
        if (oldX != currX || oldY != currY) {
            timer = 0;
        }
        world.setCursor(actX >> 2, actY >> 2, 44);
        // timer only counts down to 2, clearing animating there; the flight itself ends only when
        // passing the target sets timer to 0.
        if (timer > 2) {
            timer--;
            if (timer <= 2) {
                animating = false;
            }
        }
    }
    public final void updateAnim() {
        switch (phase) {
        case 0:
            // Example: from 10 the effect shows for four calls (9, 8, 7, 6); state 10 keeps
            // calling until timer reaches 0.
            if (--timer < 7) {
                animating = false;
            }
            break;

        case 1:
            if (timer >= 2) {
                stepAnim();
                // On arrival, a short sequence of four sub-frames follows: timer is held at 1 and
                // subFrame advances once every three updates until it reaches 4, then timer drops
                // to 0.
                if (timer == 0) {
                    timer = 1;
                    subTimer = 2;
                    subFrame = 0;
                    world.playMusic(3);
                }
            } else{
                if (--subTimer < 0) {
                    subTimer = 2;
                    subFrame++;
                    if (subFrame >= 4) {
                        subFrame = 4;
                        timer = 0;
                    }
                }
            }
            break;

        case 2:
            stepAnim();
            break;

        case 3:
            timer--;
            // Blinks: animating is true for two of every four ticks.
            animating = timer % 4 > 1;
            break;
        }
    }
    /**
     * Advances one tick and returns the new state. skip jumps over animations and turning so the
     * result is reached at once.
     */
    public final int advance(boolean skip) {
        switch (status) {
        case 10:
        case 140:
            if (timer > 0 && !skip) {
                updateAnim();
                break;
            }
            // Cursor code 44 is used when the opponent is far from the scroll position, 0
            // otherwise.
            if (isFarFrom(opponent.pixelX, opponent.pixelY)) {
                world.setCursor(opponent.pixelX, opponent.pixelY, 44);
            } else{
                world.setCursor(opponent.pixelX, opponent.pixelY, 0);
            }
            int rollA = getRoll();
            int rollB = opponent.getRoll();
            // Each getRoll call rolls again. A negative diff is a miss with flag 4, and a tie
            // turns any positive value into 1.
            int diff = rollA + computeHitChance(actions[actionSlot][0], opponent) - rollB;
            int tier = getTileDistance(opponent);
            target = getActionValue(actionSlot, tier);
            int flags = 0;
            if (diff < 0) {
                target = 0;
                flags = 4;
            }
            if (target > 0 && diff == 0) {
                target = 1;
            }
            spendAction(actionSlot);
            actions[actionSlot][2] = 1;
            // State 140 does not charge here; that piece pays later through state 150, either in
            // the repeated state 10 or when the opponent is gone.
            if (status != 140) {
                morale -= getActionCost(actionSlot);
            }
            // The value doubles only for a non-group-0 attacker when the opponent's getBonusFlag
            // sets bit 0; the flag bits are merged into flags even when no doubling happens.
            if (target != 0 && moveGroup != 0 && ((flags |= opponent.getBonusFlag(rollA, tier)) & 1) != 0) {
                target *= 2;
            }
            applyResult(target, flags);
            if (status == 140) {
                setState(150);
            } else{
                setState(0);
            }
            break;

        case 20:
            // One heading step every second update; the loop ends when the heading reaches
            // targetHeading and control returns to prevState.
            turnCounter--;
            if (turnCounter < 0 || skip) {
                setHeading(heading + turnStep);
                turnCounter = 1;
                if (heading == targetHeading || skip) {
                    setHeading(targetHeading);
                    setState(prevState);
                }
            }
            break;

        case 30:
            pathLength--;
            // For the close-range follow-up states the walk continues regardless of the army;
            // otherwise it stops early once the army reports it is finished.
            if (pathLength >= 0 && (nextState == 170 || nextState == 100 || nextState == 90 || nextState == 130 || !world.armies[team].isFinished())) {
                setMoveTarget(world.tileToPixelX(path[pathLength][0]), world.tileToPixelY(path[pathLength][1]));
                // setMoveTarget puts the piece in state 40, then faceTarget switches to 20 with
                // prevState 40, so movement starts once the turn is done.
                faceTarget(path[pathLength][0], path[pathLength][1]);
            } else{
                moveCount = 0;
                setState(nextState);
            }
            break;

        case 40:
            int dirX = GameCanvas.sign(targetX - pixelX);
            int dirY = GameCanvas.sign(targetY - pixelY);
            pixelX += signX * stride;
            pixelY += signY * stride;
            moveCount++;
            // Moves by stride pixels per update; a sign change on either axis means it passed the
            // target, so it snaps onto the target and asks state 30 for the next leg.
            if (dirX != GameCanvas.sign(targetX - pixelX) || dirY != GameCanvas.sign(targetY - pixelY) || skip) {
                setPosition(targetX, targetY);
                morale = path[pathLength][2];
                setState(30);
            }
            break;

        case 50:
            timer--;
            if (timer > 0) {
                actY = 20 - timer;
                world.setCursor(pixelX, pixelY - actY, 11);
            } else{
                world.setCursor(pixelX, pixelY, 11);
                // After 20 updates a piece with hp left returns to 0; one with no hp starts the
                // removal sequence.
                if (health <= 0) {
                    beginDestruction();
                } else{
                    setState(0);
                }
            }
            break;

        case 60:
            if (target == -2) {
                die();
            } else
            if (target == -1) {
                // The check runs before the decrement, so from 23 it takes 25 updates to reach -1;
                // die() runs on the following update.
                if (timer < 0) {
                    target = -2;
                }
                timer--;
            } else
            if (world.objects[target][0] == 9 || world.objects[target][0] == 10) {
                target = -2;
            }
            break;

        case 90:
            // First entry turns toward the opponent; prevState is 20 only after that turn has
            // finished.
            if (prevState != 20) {
                faceTarget(opponent.tileX, opponent.tileY);
                break;
            }
            actions[actionSlot][2] = 1;
            morale -= getActionCost(actionSlot);
            world.playMusic(9);
            int attackerStrength = getRoll() + health;
            int defenderStrength = opponent.getRoll() + opponent.health;
            int attackerDamage = getRoll();
            int defenderDamage = opponent.getRoll();
            // Strengths are roll plus hp. A margin above 1 doubles the opponent's damage, a margin
            // below 1 doubles this piece's, and a margin of exactly 1 doubles neither. Example: 20
            // against 19 leaves both unchanged.
            if (attackerStrength - defenderStrength > 1) {
                defenderDamage *= 2;
            } else
            if (attackerStrength - defenderStrength < 1) {
                attackerDamage *= 2;
            }
            // Both sides are hit: this piece takes attackerDamage and enters its own state 50
            // wait, and the opponent receives defenderDamage through applyResult.
            takeDamage(attackerDamage);
            startWait(attackerDamage, 0);
            applyResult(defenderDamage, 0);
            break;

        case 100:
            actions[actionSlot][2] = 1;
            target = getRoll();
            int resultFlags = 0;
            // A roll of 5 or 6 becomes a miss with flag 4; lower rolls are dealt as damage.
            if (target >= 5) {
                target = 0;
                resultFlags = 4;
            }
            applyResult(target, resultFlags);
            morale -= getActionCost(actionSlot);
            setState(0);
            break;

        case 110:
            // Waits until the opponent has finished its own turn and is back in state 120, which
            // state 170 put it in.
            if (opponent.status != 120) {
                break;
            }
            world.playMusic(8);
            actions[actionSlot][2] = 1;
            morale -= getActionCost(actionSlot);
            // Each getRoll rolls again, and ties go to the first branch. There a fresh opponent
            // roll is dealt to the opponent; in the other branch this piece takes its own fresh
            // roll as damage and the opponent is released to state 0.
            if (getRoll() <= opponent.getRoll()) {
                target = opponent.getRoll();
                applyResult(target, 0);
                setState(0);
            } else{
                target = getRoll();
                takeDamage(target);
                startWait(target, 0);
                opponent.setState(0);
            }
            break;

        case 130:
            if (prevState != 20) {
                faceTarget(opponent.tileX, opponent.tileY);
                break;
            }
            world.playMusic(7);
            opponent.setState(0);
            opponent.morale = 0;
            // The two pieces' army entries are swapped and this piece's mark is copied to the
            // piece found by the opponent's slot; then this piece leaves through die().
            world.armies[team].swapUnits(world.findPieceIndexById(slot), world.findPieceIndexById(opponent.slot));
            world.pieces[ world.findPieceIndexById(opponent.slot) ].mark = mark;
            die();
            break;

        case 150:
            // State 0 means the opponent's wait has ended, so a second resolution runs through
            // state 10, this time charging morale; if the opponent was removed, morale is charged
            // and the piece stops.
            if (opponent.status == 0) {
                startAttackAnim(unitStats[actions[actionSlot][0]][0], startX, startY, actionSlot);
                setState(10);
            }
            if (opponent.status == 70) {
                morale -= getActionCost(actionSlot);
                setState(0);
            }
            break;

        case 160:
            // The state is set before faceTarget so the turn returns to 100, not 160.
            setState(100);
            faceTarget(opponent.tileX, opponent.tileY);
            break;

        case 170:
            // Both pieces turn to face each other; state 110 then waits for the opponent's turn to
            // finish.
            setState(110);
            opponent.setState(120);
            faceTarget(opponent.tileX, opponent.tileY);
            opponent.faceTarget(tileX, tileY);
            break;

        case 200:
            if (timer > 0 && !skip) {
                updateAnim();
                break;
            }
            int x = world.tileToPixelX(world.objects[target][1]);
            int y = world.tileToPixelY(world.objects[target][2]);
            if (isFarFrom(x, y)) {
                world.setCursor(x, y, 44);
            } else{
                world.setCursor(x, y, 0);
            }
            // extraFlags is cleared before resolving against an object; the object is reset only
            // when the slot's value at that tile's distance tier is positive.
            world.extraFlags = 0;
            spendAction(actionSlot);
            actions[actionSlot][2] = 1;
            int actionValue = getActionValue(actionSlot, getTileDistanceAt(world.objects[target][1], world.objects[target][2]));
            morale -= getActionCost(actionSlot);
            if (actionValue > 0) {
                world.destroyObject(target);
            }
            setState(0);
            break;
        }
        return status;
    }
    public final int currentFrame() {
        if (size > 1) {
            // Larger pieces use the facing rotated by two steps and ignore state.
            return (facing + 2) % 8;
        }
        if (status == 30 || status == 40) {
            // While moving, the value cycles through four steps, changing every 2 * stride move
            // counts. Example: stride 2 changes it at counts 4, 8 and 12.
            return angleTable[ (facing >> 1) << 1] + 2 + moveCount / stride / 2 % 4;
        }
        // The attack states, current or just left through a turn, add 1 to the facing's base
        // value.
        if (status == 10 || prevState == 10 || status == 200 || prevState == 200 || status == 140 || prevState == 140) {
            return angleTable[facing] + 1;
        } else {
            return angleTable[facing];
        }
    }
    public final int getBonusFlag(int roll, int tier) {
        // Returns 1 only for a roll of 6 or more at tier 0 or below against kinds 5, 6 or 7;
        // advance uses bit 0 to double damage.
        if (roll < 6) {
            return 0;
        }
        if (!(tier <= 0 && (kind == 5 || kind == 7 || kind == 6))) {
            return 0;
        } else {
            return 1;
        }
    }
    public final int getBonus() {
        // Zero for every kind except 5 and 7; while in state 40, the same four-step cycle as
        // currentFrame is added.
        int result = 0;
        switch (kind) {
        case 5:
        case 7:
            result = weightTable[facing];
            if (status == 40) {
                result += moveCount / stride / 2 % 4;
            }
            break;
        }
        return result;
    }
    public final int getFullHealthMorale() {
        // The morale cap at full starting hp, that is lookupDamage of the kind's maxHealth entry.
        return lookupDamage(maxHealth[kind]);
    }
    public final int tryRecruit(int roll) {
        // Runs only on a roll of 1, against a non-group-0 piece that is not on team 2. It takes
        // the next free world.pieces entry, places a team 2 piece of the same kind on this tile,
        // puts that new piece into state 70, swaps entries through this team's army and clears the
        // mark found by this slot; the returned 2 is merged into the flags.
        if (roll == 1 && moveGroup != 0 && team != 2) {
            int index = world.pieceCount;
            world.pieceCount++;
            world.armies[2].unitCount++;
            world.pieces[index].init(tileX, tileY, kind, facing, (byte) 2, world.nextUid());
            world.pieces[index].die();
            world.armies[team].swapUnits(world.findPieceIndexById(slot), index);
            world.pieces[ world.findPieceIndexById(slot) ].mark = 0;
            return 2;
        } else {
            return 0;
        }
    }
    public final void applyResult(int damage, int flags) {
        // Bit 1 of the army's tick forces 999 damage; a value that large is never below
        // opponent.health, so no recruit attempt is made.
        if ((world.armies[team].tick & 2) != 0) {
            damage = 999;
        }
        // A recruit attempt happens only for a hit that does damage without being lethal.
        if (damage > 0 && damage < opponent.health) {
            flags |= opponent.tryRecruit(GameCanvas.rollDie());
        }
        opponent.takeDamage(damage);
        // The opponent's state 50 wait shows the amount and flags and then decides whether it
        // survives.
        opponent.startWait(damage, flags);
    }
    public final void save(DataOutputStream out) throws Exception{
        // Writes 11 ints, then 6 x 3 action ints; load must read in exactly this order.
        out.writeInt(slot);
        out.writeInt(tileX);
        out.writeInt(tileY);
        out.writeInt(kind);
        out.writeInt(facing);
        out.writeInt(heading);
        out.writeInt(mark);
        out.writeInt(health);
        out.writeInt(morale);
        out.writeInt(status);
        out.writeInt(team);
        for (int i = 0; i < actions.length; i++) {
            for (int j = 0; j < actions[i].length; j++) {
                out.writeInt(actions[i][j]);
            }
        }
    }
    public final void load(DataInputStream in) throws Exception{
        slot = in.readInt();
        tileX = in.readInt();
        tileY = in.readInt();
        // Pixels are rebuilt from the saved tile rather than stored.
        pixelX = world.tileToPixelX(tileX);
        pixelY = world.tileToPixelY(tileY);
        kind = in.readInt();
        facing = in.readInt();
        heading = in.readInt();
        // setKind resets hp, morale and actions from the tables, so the saved values read next
        // overwrite those defaults; state is assigned directly, so handleInput is not called for
        // it.
        setKind(kind);
        mark = in.readInt();
        health = in.readInt();
        morale = in.readInt();
        status = in.readInt();
        team = in.readInt();
        for (int i = 0; i < actions.length; i++) {
            for (int j = 0; j < actions[i].length; j++) {
                actions[i][j] = in.readInt();
            }
        }
    }
    public final int getRoll() {
        int result;
        // A die result plus the army's getKind value, clamped into 1..6.
        if ((result = GameCanvas.rollDie() + world.armies[team].getKind()) > 6) {
            return 6;
        }
        if (result < 1) {
            return 1;
        } else{
            return result;
        }
    }
    public final boolean isFarFrom(int x, int y) {
        // Both axes must exceed their limits (132 horizontally, 176 vertically) for the point to
        // count as far.
        if (Math.abs(x - world.scrollX) >= 132 && Math.abs(y - world.scrollY) >= 176) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * subTimer and subFrame drive the four-step arrival sequence of phase 1 in updateAnim.
     */
    public int subTimer;
    public int subFrame;
}
