/*
 * Runs a turn-based tactics game on a 128 by 160 canvas. A thread calls updateState, handleInput
 * and repaint about every 62 ms, and the screen number picks the branch each of them takes. Most
 * screen changes go through setScreen, which runs the leave work of the old screen and the setup
 * of the new one, sometimes redirecting to a different screen. loadMap fills shared arrays for
 * tiles, units, entities, barriers, objectives and events from a level resource, and saveGame and
 * loadGame mirror them in a record store. endTurn passes turns between teams and checks
 * objectives, while computeReach and buildPath give the selected unit's move area and path
 * preview, and drawing cuts frames out of sheet images using rectangle tables read from .dat
 * files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class TacticsCanvas extends Canvas implements Runnable {
    /**
     * Set by the constructor and returned by getInstance, so the last canvas built is the one
     * other code reaches.
     */
    public static TacticsCanvas instance;
    /**
     * Seeded from the clock when the class loads; randomInt and rollDie draw from it, and
     * randomInt also picks the starting team of a multiplayer level and of each new round.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Frame clock: run stores the time at the top of each loop pass, and timers such as
     * delayUntil, phaseStartTime, animStart, bombardTime and the blink checks compare against it.
     * runLoadStep refreshes it while loading images so its loop can stop at the frame deadline.
     */
    public static long now;
    /**
     * Minimap scroll offsets from updateOffsets: a centring offset when the map fits the 110 by
     * 133 minimap window, otherwise an offset proportional to the camera.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Minimap room left over, 110 - 10 * mapWidth and 133 - 10 * mapHeight, set on entering screen
     * 28; a positive value means the map fits that way.
     */
    public int minimapSlackX;
    public int minimapSlackY;
    /**
     * Cursor margin used on the minimap screen; loadLevel sets it to 7 / 2, which integer division
     * makes 3.
     */
    public int scrollMargin;
    /**
     * True while no level is in play; it hides main menu item 19, lets item 21 show, and makes
     * screen 38 save options before exiting.
     */
    public boolean noActiveGame;
    /**
     * Set when a saved game should be resumed; leaving screen 4 then loads the record, and the
     * flag is cleared there.
     */
    public boolean continueGame = false;
    /**
     * A value of -1 means no campaign save, no multiplayer save and no finished level. All three
     * are stored in the options record by saveOptions and read back by loadOptions.
     */
    public int savedLevel = -1;
    public byte savedChapter = -1;
    public int maxLevel = -1;
    public int level = 1;
    /**
     * Text id of the intro shown on screen 33: 130 + level - 1 for the campaign and 127 +
     * chapterIndex for multiplayer.
     */
    public int titleIndex = 0;
    /**
     * Scale of the loading bars; progressTotal is the denominator against which progress is drawn
     * on screens 2 and 11.
     */
    public int progressStart;
    public int progressTotal;
    public Thread gameThread = null;
    /**
     * Earliest time of the next frame; run sets it 62 ms ahead at each frame.
     */
    public long nextFrameTime;
    /**
     * Deadline after which the splash screens 3 and 48 move on by themselves.
     */
    public long delayUntil;
    /**
     * Current screen number; paint, updateState and handleInput each switch on it, and prevScreen
     * keeps the one before.
     */
    public int screen;
    public int prevScreen;
    /**
     * One slot per entry of imagePaths, 38 in all, created on entering screen 19. Slots are set to
     * null to release memory and reloaded later by index.
     */
    public Image[] images;
    /**
     * Index after the last image loaded by loadImages; runLoadStep and screen 11 use it as the
     * next image to load.
     */
    public int imageCount;
    public int progress = 1;
    /**
     * Stored in the options record. musicEnabled gates playSound and vibrationEnabled the
     * vibration on sound 3; soundEnabled is read by advanceEvent, which refuses type 2 events
     * while it is off.
     */
    public boolean musicEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean soundEnabled = true;
    // key codes and the key bits they set
    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    /**
     * Masks parallel to keyCodes: 1, 2, 4 and 8 drive the cursor, 16 and up are action keys, and
     * the entries 5, 6, 9 and 10 set two direction bits at once. moveCursor treats 1 as lower x, 2
     * as higher x, 4 as lower y and 8 as higher y.
     */
    public int[] keyMasks = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
    /**
     * Bits of the keys held now, kept by keyPressed and keyReleased; handleInput compares it with
     * lastKeysDown, the state it saw on the previous frame, to find presses and releases.
     */
    public short keysDown;
    public short lastKeysDown;
    /**
     * Three slots: 0 and 2 are made on entering screen 2, and loadMap fills slot 1 with
     * opponentTeam in multiplayer or aiTeam otherwise.
     */
    public Team[] teams;
    public Team opponentTeam;
    public AiTeam aiTeam;
    /**
     * activeTeam is whose turn it is; localTeam is the team the keys control, which endTurn sets
     * to 0 in single player and to the active team's playerIndex in multiplayer.
     */
    public int activeTeam;
    public int localTeam;
    public Menu mainMenu;
    public Menu pauseMenu;
    public Menu modeMenu;
    public Menu settingsMenu;
    public Menu levelMenu;
    public Menu missionMenu;
    public Menu commandMenu;
    /**
     * weaponStats column, 2 to 5, shown beside each weapon in the attack menu; set by
     * setupUnitMenu and setupAttackMenu.
     */
    public int statColumn;
    /**
     * Unit whose weapons the command menu lists and draws.
     */
    public Unit selectedUnit = null;
    public int turnNumber;
    public int mapHeight;
    public int mapWidth;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int cameraX;
    public int cameraY;
    public int maxCameraX;
    public int maxCameraY;
    /**
     * Direction bits (1, 2, 4, 8) of a cursor glide in progress; 0 means the cursor is at rest.
     * handleDirectionKeys sets them and moveCursor clears an axis when it snaps to a tile.
     */
    public short cursorDirection = 0;
    /**
     * Direction keys last seen by updateKeyState or a map key release; moveCursor ends a glide
     * once cursorDirection differs from it.
     */
    public short lastActions = 0;
    /**
     * Colours of the four rank boxes on screen 34, indexed by rank - 1.
     */
    public static final int[] rankColors = {16711680, 16776960, 10092288, 65280};
    /**
     * Health bar colours on screen 34, from the lowest band at index 0 to the highest at 2.
     */
    public static final int[] healthColors = {16711680, 16776960, 65280};
    /**
     * Tileset of the loaded map, from the top two bits of its third header byte; images 22 +
     * tileset and 16 + tileset hold its map and minimap tiles.
     */
    public int tileset = -1;
    /**
     * Tiles per row in each tileset image; tileImageX/Y and miniTileX/Y split a tile index into
     * column and row with it.
     */
    public static final int[] tilesPerRow = {5, 2, 6, 6};
    /**
     * Image slot of the ending portrait on screen 44, used with its height, the scroll start time
     * and the current y below.
     */
    private int portraitIndex;
    private int portraitHeight;
    private long animStart;
    private int animY;
    /**
     * Mission within the level, starting at 1; objectives, triggers and type 3 events are matched
     * against it, and missionStartTurn is the turn it began on.
     */
    private int missionIndex = 1;
    private int missionStartTurn;
    /**
     * The objectiveCount required objectives come first in objectives, then optionalCount more;
     * objectiveTotal is their sum.
     */
    public byte objectiveCount;
    public byte optionalCount;
    public byte objectiveTotal;
    /**
     * One row per objective: [0] mission, [1] kind, [2] required count or turn limit, [3] number
     * of targets, and [4] to [7] two corner cells of an area. Rows shorter than 8 in the level
     * file are padded with zeros.
     */
    public byte[][] objectives = new byte[10][8];
    /**
     * Targets of each objective, read as unit numbers, unit ids or entity owners depending on the
     * kind; [3] of the matching objectives row says how many are used.
     */
    public int[][] objectiveTargets = new int[10][10];
    public byte triggerCount;
    /**
     * Pairs of unit id and mission: loadMap takes the unit out of play with state 70, and endTurn
     * puts it back with state 0 when that mission starts.
     */
    public byte[][] unitTriggers = new byte[10][2];
    /**
     * Pulse of the target marker: drawMap moves pulseOffset by one every 100 ms, giving 1, 2, 3,
     * 2, 1, 2, 3 and so on, because reaching 4 or 0 resets it to 2 and flips pulseDirection.
     */
    public byte pulseOffset = 0;
    public byte pulseDirection = 1;
    /**
     * Cell of the pulsing marker, the centre of objective 0's area when that is an area objective
     * of the current mission.
     */
    public boolean targetVisible;
    public byte targetX;
    public byte targetY;
    public long lastPulseTime = 0L;
    /**
     * Per cell [col][row]: [0] tileset sheet, from the top two bits of the map byte, and [1] tile
     * index, from the low six bits. Sized 22 by 22, the largest map these arrays hold.
     */
    public byte[][][] tileData;
    /**
     * Action points left on reaching each cell for the unit last passed to computeReach, or -1
     * when unreached; buildPath follows rising values back to the unit.
     */
    public byte[][] moveDistance;
    /**
     * True when moveDistance no longer describes the selected unit; resetReachability sets it,
     * computeReach clears it, and buildPath builds nothing while it is set.
     */
    public boolean reachStale = true;
    /**
     * Cells covered by some reachable placement of the unit's footprint, marked with the unit's
     * action points, and -1 elsewhere; drawTile outlines the edge of this area.
     */
    public byte[][] reachable;
    /**
     * Time before which scrollText ignores held keys; callers reset it to 0 on a fresh press so
     * the first press scrolls at once.
     */
    public long lastInputTime = 0L;
    /**
     * Cursor top-left in map pixels. scrollX/scrollY is the top-left of a 2 by 2 tile box kept
     * within 22 pixels of the cursor; units of size 2 or more aim with that box instead of the
     * cursor.
     */
    public int cursorX;
    public int cursorY;
    public int scrollX;
    public int scrollY;
    /**
     * Index into rangeColors for the ring cursor of cursorMode 2.
     */
    public int ringColor = 0;
    /**
     * How drawMap draws the cursor: 0 hides it, 2 draws a ring, 3 spins four arcs, and any other
     * value draws corner brackets.
     */
    public byte cursorMode = 1;
    /**
     * Steps through 0, 1 and 2 every 150 ms in moveCursor and makes the brackets, rings and
     * minimap selection breathe.
     */
    public int cursorAnim = 0;
    /**
     * Counter behind nextId, which hands out its low byte.
     */
    private int idCounter = 5000;
    /**
     * 32 units made on entering screen 2; the first unitCount are in the level, ordered player
     * team, enemy team, then neutrals as loadMap reads them.
     */
    public Unit[] units = null;
    public int unitCount;
    /**
     * Number of player plus enemy units; indices from here up to unitCount are neutrals, and
     * findNextTarget wraps to combatUnitCount - 1, leaving them out of its search.
     */
    public int combatUnitCount;
    /**
     * Path preview nodes, [0] column, [1] row and [2] points left there; setScreen creates them
     * when leaving screen 4 and buildPath fills them.
     */
    public int[][] path = new int[15][];
    /**
     * Index of the last path node, -1 when no path is shown.
     */
    public int pathLength = -1;
    /**
     * Pool of int[3] nodes for computeReach: [0] column, [1] row, [2] 1 when finished and free for
     * reuse or 0 while open. Nodes stay in the Vector and are recycled by obtainNode.
     */
    public Vector openList = new Vector(10);
    /**
     * Time the turn banner of screen 52 appeared; updateState leaves it after 2 seconds.
     */
    public long phaseStartTime;
    /**
     * Set by endTurn when a new mission starts, so beginPhase shows that mission's text on screen
     * 29 before play resumes.
     */
    public boolean missionAdvanced;
    /**
     * Scripted events, each [0] type, [1] value, [2] style and [3] a text offset or, for style 4,
     * a unit id. Styles 0 and 1 show a face, 3 runs a bombardment and 4 pans to a unit and
     * destroys it. Type 0 plays on leaving screen 4 and on screen 50, type 1 matches a mission
     * number, type 2 a turn number, 3 and 4 are what nextObjectiveState returns, and 5 ends the
     * level.
     */
    public int eventCount;
    public int[][] events = new int[25][4];
    /**
     * Position in events of the one on show, -1 before the first. resumeEventIndex holds it while
     * reviewObjectives shows a mission text, and is -1 otherwise.
     */
    private int eventIndex;
    private int resumeEventIndex;
    /**
     * Bombardment step counter and the time of its last step, advanced every 600 ms by drawEvent.
     */
    public byte bombardStep = 0;
    public long bombardTime;
    /**
     * True while drawEvent moves the cursor toward focusUnit for a style 4 event; focusUnit is the
     * unit that event destroys.
     */
    public boolean cameraPanning;
    public Unit focusUnit;
    // text offset of each level's event texts
    public static final int[] levelTextOffsets;
    public SpriteFont font;
    /**
     * Labels of the soft keys, drawn by drawLeftSoftKey and drawRightSoftKey, where 42 draws
     * nothing. On the map handleInput reads rightSoftKey to decide what key 64 does.
     */
    public int leftSoftKey;
    public int rightSoftKey;
    /**
     * Two-team play on one device: it selects level files 11 to 13, the MultiPlLevel record, and
     * hands the keys to whichever team is active.
     */
    public boolean multiplayer;
    public byte chapterIndex;
    /**
     * Colours of the five lines of the screen 11 progress bar, drawn from y 156 upward.
     */
    public static final int[] progressColors;
    /**
     * Position reached in the key sequences typed on screen 34; a wrong key resets it to 0. The
     * three sequences share this one counter and are compared against whole pressed masks.
     */
    public int cheatModeIdx;
    public int[] cheatCodeA = {1, 2, 2, 6, 10, 8};
    public int[] cheatCodeB = {2, 4, 6, 1, 8, 2};
    public int[] cheatCodeC = {6, 1, 6, 1, 4, 9, 6};
    /**
     * Item picked in the level menu, 0 to 2, kept in saved games.
     */
    public int levelChoice = 0;
    /**
     * Weapon ranges in pixels, 4, 7 and 10 tiles of 22; rangeSquared holds their squares for
     * comparison with distanceSq, and rangeColors colours the rings and target marks.
     */
    public static final int[] rangeRadii;
    public static final int[] rangeSquared;
    public static final int[] rangeColors;
    /**
     * spriteFiles, spriteRects and spriteSheetIds line up by sheet: sheet 0 reads
     * 00b_interface.dat and draws from images[7], /00b_interface.png. unitSpriteIds picks the
     * sheet for each unit type.
     */
    public static final String[] spriteFiles;
    public static final int[] unitSpriteIds;
    public static final int[] spriteSheetIds;
    /**
     * Per sheet and frame: [0] x and [1] y offset from the draw point, [2] width, [3] height, and
     * [4], [5] the frame's corner inside the sheet image.
     */
    public short[][][] spriteRects = new short[spriteFiles.length][][];
    /**
     * Up to 52 map objects, each [0] template, [1] column, [2] row, [3] owner id, [4] a flag, and
     * [5] to [8] copied from entityTemplates: sprite sheet, frame, minimap frame or -1, and the
     * template resetEntity switches to. entityCount is how many slots are in use.
     */
    public int[][] entities = new int[52][9];
    public int entityCount;
    /**
     * Templates 9 and up count as empty in isEmptyEntity. 11 and 12 are explosions whose frame
     * counter tickEntities advances until they become 9 and 10, and 13 marks a free slot.
     */
    public static final int[][] entityTemplates;
    public int barrierCount;
    /**
     * Up to 3 barriers, each [0] first and [1] last column, [2] row, [3] owner id, [4] 1 while
     * active, and [5] 1 for five drawn lines instead of four.
     */
    public int[][] barriers = new int[3][6];
    /**
     * Vertical offsets inside a tile of the barrier lines.
     */
    public static final byte[] lineOffsets;
    public boolean stopped;
    /**
     * The indices of this array are the image slot numbers used across the class, such as 5 and 6
     * for the selection markers and 22 to 25 for the map tilesets.
     */
    public static final String[] imagePaths;
    /**
     * Next step of runLoadStep while on screen 2.
     */
    public int loadStep = 0;
    /**
     * Redraw requests for screens that paint only when set; key releases and setScreen raise them.
     */
    public boolean backgroundDirty;
    public boolean screenDirty;
    /**
     * Set when a level ends through failMission or the screen 40 keys; the next level start then
     * saves progress and clears it.
     */
    public boolean reinforcePending;
    public int resultText = 0;
    /**
     * Per tileset, ranges of tile indices [from, to) mapped to a terrain type; baseTerrain returns
     * 0 for tiles no range covers.
     */
    public static final byte[][][] terrainTypes;
    public boolean pathBuilt;
    /**
     * Move cost by terrain type; types 0, 4 and 13 cost 1000 or more, beyond any byte-sized point
     * budget, and terrainCost returns 10 for types outside 0 to 13.
     */
    public static final int[] terrainCosts;
    /**
     * Unit under the cursor or -1, set by updateCursorInfo; inspectedUnit prefers it over the
     * selection.
     */
    public int hoverUnit = -1;
    /**
     * attackTarget is the enemy index the right soft key cycles through, attackCount how many
     * enemies the selected unit can target, shown in the map corner.
     */
    public int attackTarget = -1;
    public int attackCount = 0;
    /**
     * Action returned by the active team's actionAt for the cursor cell; value 3 makes updateState
     * build the path preview.
     */
    public int cursorAction = 0;
    /**
     * Shake offsets, halved each frame by updateState.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    /**
     * Set once playSound runs in a frame and cleared by run at the start of each frame, so later
     * playSound calls in the same frame stay silent.
     */
    public boolean pauseSound;
    /**
     * Index of the player in soundPlayers last started; runLoadStep also uses it as a counter
     * while creating players.
     */
    public int currentSound = 0;
    /**
     * Ten players for /0.mid to /9.mid, created one per frame in runLoadStep step 4.
     */
    public Player[] soundPlayers = new Player[10];
    /**
     * Fill and border colour per popup style for drawPanel.
     */
    public static final int[][] panelColors;
    /**
     * Frame of the spinning cursor, 0 to 11.
     */
    public int spinFrame = 0;

    static {
        levelTextOffsets = new int[]{143, 165, 177, 184, 190, 196, 207, 211, 216, 217};
        progressColors = new int[]{16331018, 16738852, 16230959, 16570410, 16120629};
        rangeRadii = new int[]{88, 154, 220};
        // The squares are 7744, 23716 and 48400.
        rangeSquared = new int[]{rangeRadii[0] * rangeRadii[0], rangeRadii[1] * rangeRadii[1], rangeRadii[2] * rangeRadii[2]};
        rangeColors = new int[]{65280, 16776960, 16711680};
        spriteFiles = new String[]{"00b_interface.dat", "basic.dat", "hurricane.dat", "JungleObj.dat", "solder.dat",
                "spider.dat", "predator.dat", "thunder.dat"};
        unitSpriteIds = new int[]{4, 4, 4, 4, 2, 5, 7, 6};
        spriteSheetIds = new int[]{7, 27, 28, 26, 30, 31, 29, 32};
        entityTemplates = new int[][]{{1, 12, 36, 12}, {1, 13, 37, 12}, {3, 0, 38, 13}, {3, 1, 39, 13}, {3, 2, 40, 13},
                {3, 3, 41, 13}, {3, 4, 42, 13}, {3, 5, 42, 13}, {3, 0, 38, 13}, {1, 6, -1, 13}, {1, 11, -1, 13},
                {1, 0, -1, 13}, {1, 0, -1, 13}, {0, 0, -1, 13}};
        lineOffsets = new byte[]{3, 9, 15, 21, 27};
        imagePaths = new String[]{"/00_logo.png", "/00_splash.png", "/00_splashTop.png", "/00b_bottom.png", "/00b_fon.png",
                "/00b_frame_left.png", "/00b_frame_right.png", "/00b_interface.png", "/00b_left.png",
                "/00b_left_bottom.png", "/00b_left_top.png", "/00b_right.png", "/00b_right_bottom.png",
                "/00b_right_top.png", "/00b_top.png", "/00progress.png", "/0tm_ts0_jungle.png", "/0tm_ts1_base.png",
                "/0tm_ts2_ice.png", "/0tm_ts3_volcano.png", "/0tx_face1.png", "/0tx_face2.png", "/0tx_ts0_jungle.png",
                "/0tx_ts1_base.png", "/0tx_ts2_ice.png", "/0tx_ts3_volcano.png", "/JungleObj.png", "/basic.png",
                "/hurricane.png", "/predator.png", "/solder.png", "/spider.png", "/thunder.png", "/w_text_1.png",
                "/w_text_2.png", "/win_splash.png", "/win_splash_l1.png", "/win_splash_l2.png"};
        terrainTypes = new byte[][][]{{{0, 9, 3}, {9, 23, 1}, {23, 24, 2}, {24, 40, 4}}, {{0, 6, 5}, {6, 14, 4}, {14, 26, 4}},
                {{0, 1, 6}, {1, 14, 7}, {14, 16, 8}, {16, 25, 9}, {25, 42, 4}},
                {{0, 1, 10}, {1, 3, 11}, {3, 16, 12}, {16, 31, 13}, {31, 36, 4}}};
        terrainCosts = new int[]{2000, 2, 2, 4, 1000, 2, 2, 4, 5, 6, 2, 5, 4, 1000};
        panelColors = new int[][]{{37119, 255}, {16711680, 7536640}, {11184810, 0}};
    }

    /**
     * Reuses the first free slot, template 13 with flag [4] at 0, or appends one when none is
     * free, then places an explosion there: template 11 when rising, else 12. Returns the slot.
     */
    public final int addEntity(int x, int y, boolean rising) {
        int slot;
        // The empty loop body stops at the first free slot or at entityCount.
        for (slot = 0; slot < entityCount && (entities[slot][0] != 13 || entities[slot][4] != 0); slot++) {}
        if (slot == entityCount) {
            entityCount++;
        }
        entities[slot][1] = x;
        entities[slot][2] = y;
        setEntityTemplate(slot, rising ? 11 : 12);
        return slot;
    }

    /**
     * Copies the four values of a template into columns 5 to 8, so frame counters and reset
     * targets start fresh.
     */
    private void setEntityTemplate(int index, int template) {
        entities[index][0] = template;
        for (int i = 5; i < 9; i++) {
            entities[index][i] = entityTemplates[template][i - 5];
        }
    }

    /**
     * Returns the newest matching slot, searching from the end, whatever its template; callers use
     * isEmptyEntity to tell live objects from free slots.
     */
    public final int findEntity(int x, int y) {
        for (int i = entityCount - 1; i >= 0; i--) {
            if (entities[i][1] == x && entities[i][2] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Switches an entity to the template in its column 8 and deactivates one barrier with the same
     * owner, the last such in the array. Example: template 2 has 13 in that column, so the slot
     * becomes free.
     */
    public final void resetEntity(int index) {
        for (int i = barrierCount - 1; i >= 0; i--) {
            if (barriers[i][3] == entities[index][3]) {
                barriers[i][4] = 0;
                break;
            }
        }
        setEntityTemplate(index, entities[index][8]);
    }

    /**
     * Negative indices, as findEntity returns when nothing is there, count as empty, as do
     * templates 9 and up.
     */
    public final boolean isEmptyEntity(int index) {
        if (index < 0) {
            return true;
        }
        if (entities[index][0] >= 9) {
            return true;
        }
        return false;
    }

    /**
     * The exact negation of isEmptyEntity.
     */
    public final boolean isValidEntity(int index) {
        if (index >= 0 && entities[index][0] < 9) {
            return true;
        }
        return false;
    }

    /**
     * Newest entity with this owner id, or -1.
     */
    private int findEntityByOwner(int owner) {
        for (int i = entityCount - 1; i >= 0; i--) {
            if (entities[i][3] == owner) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Registers the instance and starts on screen 0, for which paint draws only soft keys and
     * updateState does nothing until startGame moves to 19.
     */
    public TacticsCanvas() {
        instance = this;
        prevScreen = 0;
        screen = 0;
    }

    public static TacticsCanvas getInstance() {
        return instance;
    }

    /**
     * Scales nextInt down by MAX_VALUE / n, then takes the absolute value modulo n, giving 0 to n
     * - 1. Example n = 6: the divisor is 357913941, so 1000000000 and -1000000000 both give 2. An
     * n of 0 or less returns 0.
     */
    public static final int randomInt(int n) {
        if (n > 0) {
            return Math.abs(random.nextInt() / (Integer.MAX_VALUE / n)) % n;
        }
        return 0;
    }

    /**
     * Newton iteration from a starting guess sized by the magnitude of n. The halving rounds up,
     * and the loop stops once the guess no longer falls. The last step lowers a root r whose square
     * is above n. Examples: 12 gives 4 and then 3, 15 gives 4 and then 3, 16 gives 4, 6 gives 2.
     */
    public static int integerSqrt(int n) {
        int root = n;
        if (n <= 0) {
            return 0;
        }
        // Start guess by magnitude: 16383 above 24 bits, 1023 above 16 bits, 63 when bits 8 to 15
        // are set, else 7, or n itself when n is 4 or less. Example: 100 starts at 7, then 11, 10
        // and 10, returning 10.
        int guess = (n & ~0xffff) > 0 ? (n & ~0xffffff) > 0 ? 16383 : 1023 : (n & 0xff00) > 0 ? 63 : n > 4 ? 7 : n;
        while (true) {
            int sum = n / guess + guess;
            guess = (sum >> 1) + (sum & 1);
            if (root <= guess) {
                break;
            }
            root = guess;
        }
        if (n / root < root) {
            root--;
        }
        return root;
    }

    /**
     * Switches to screen 19 before the thread starts, so the first frame finds the image array and
     * logo that setScreen(19) prepares, then makes this canvas the shown displayable. Any
     * exception ends the method quietly.
     */
    public final void startGame() {
        try {
            setFullScreenMode(true);
            setScreen(19);
            gameThread = new Thread(this);
            gameThread.start();
            stopped = false;
            GameMIDlet.getInstance();
            GameMIDlet.setDisplayable(this);
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Returns to the screen saved by pauseGame without setScreen, so no leave or enter work runs.
     */
    public final void restorePreviousScreen() {
        screen = prevScreen;
    }

    /**
     * Parks the game on screen 15, for which paint draws only soft keys and updateState and
     * handleInput do nothing.
     */
    public final void pauseGame() {
        prevScreen = screen;
        System.currentTimeMillis();
        screen = 15;
    }

    /**
     * Game loop: at most one frame per 62 ms, polling every 10 ms. A frame updates state, handles
     * keys, then repaints and waits in serviceRepaints, so the frame's paint finishes before the
     * next update.
     */
    public final void run() {
        while (!stopped) {
            now = System.currentTimeMillis();
            if (now >= nextFrameTime) {
                nextFrameTime = now + 62L;
                // Re-arms playSound for this frame.
                pauseSound = false;
                // Screen 38 ends the loop and asks the MIDlet to exit.
                if (screen == 38) {
                    stopped = true;
                    gameThread = null;
                    GameMIDlet.getInstance().notifyDestroyed();
                } else {
                    updateState();
                    handleInput();
                    repaint();
                    serviceRepaints();
                }
            }
            try {
                Thread.sleep(10L);
            } catch (Exception e1) {}
        }
    }

    /**
     * Loads images first to first + count - 1 into their slots. imageCount is set before loading,
     * so it moves past the range even when a load throws.
     */
    private int loadImages(int first, int count) throws Exception {
        imageCount = first + count;
        for (int i = first; i < imageCount; i++) {
            images[i] = Image.createImage(imagePaths[i]);
        }
        return imageCount;
    }

    /**
     * Reads the single options record in the order saveOptions writes it. With no record yet
     * nextRecord throws and the defaults stay; if the store failed to open, store is null and the
     * inner catch absorbs the failed close. Opening with create true leaves the store in place for
     * saveOptions.
     */
    private void loadOptions() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("options", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(enumeration.nextRecord()));
            musicEnabled = stream.readBoolean();
            vibrationEnabled = stream.readBoolean();
            soundEnabled = stream.readBoolean();
            savedLevel = stream.readInt();
            savedChapter = stream.readByte();
            maxLevel = stream.readInt();
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {}
            return;
        }
    }

    /**
     * Replaces the options record: every record found is deleted and one new one written, in the
     * order loadOptions reads. The store is opened without creating it, so before loadOptions has
     * created it the open throws and the catch drops the save.
     */
    private void saveOptions() {
        try {
            RecordStore store = RecordStore.openRecordStore("options", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeBoolean(musicEnabled);
            stream.writeBoolean(vibrationEnabled);
            stream.writeBoolean(soundEnabled);
            stream.writeInt(savedLevel);
            stream.writeByte(savedChapter);
            stream.writeInt(maxLevel);
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Sets the mask of the matching key code; codes not in keyCodes are ignored.
     */
    public final void keyPressed(int keyCode) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == keyCodes[i]) {
                keysDown |= keyMasks[i];
                return;
            }
        }
    }

    /**
     * Clears the mask of the released key; codes sharing a mask clear the same bits.
     */
    public final void keyReleased(int keyCode) {
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            if (keyCode == keyCodes[i]) {
                keysDown &= ~keyMasks[i];
                return;
            }
        }
    }

    /**
     * Everything draws in a fixed 128 by 160 area. Screens that test screenDirty or
     * backgroundDirty repaint only after a key release or a screen change, the others every frame,
     * and the soft keys draw last on every screen.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        switch (screen) {
            case 1:
                if (screenDirty) {
                    drawBackdrop(graphics);
                    drawMenu(graphics, mainMenu, (128 - mainMenu.width) / 2, (160 - mainMenu.height) / 2 + 25, true);
                    screenDirty = false;
                }
                break;
            case 2:
            case 3:
            case 19: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(images[0], 64, 65, Graphics.HCENTER | Graphics.VCENTER);
                if (screen != 2) {
                    break;
                }
                graphics.setColor(0);
                // Example: progress 2801 of 5600 shows 50% and a bar 32 pixels wide.
                String percent = "" + progress * 100 / progressTotal + "%";
                graphics.drawString(percent, 64 - graphics.getFont().stringWidth(percent) / 2, 133, 0);
                graphics.drawRect(30, 120, 67, 7);
                graphics.setColor(187);
                graphics.fillRect(32, 122, 64 * progress / progressTotal, 4);
                break;
            }
            case 4:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                drawCenteredText(graphics, 115, 64, 80);
                break;
            case 5:
                drawMap(graphics);
                // Text 53 shows during the local team's phase 20, and text 54 while another team
                // moves.
                if (activeTeam == localTeam) {
                    if (teams[activeTeam].phase == 20) {
                        font.drawText(graphics, 53, 64, 160 - font.lineHeight, 1);
                    }
                    break;
                }
                font.drawText(graphics, 54, 64, 160 - font.lineHeight, 1);
                break;
            case 6:
            case 7:
                drawBackdrop(graphics);
                drawTextPanel(graphics, -15, 0, 1);
                break;
            case 11: {
                if (backgroundDirty) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    drawVictoryPanel(graphics, -7, 0, 142, 145);
                    backgroundDirty = false;
                }
                // Example: with progressTotal 7 the bar grows by about 14 pixels, 104 / 7, per
                // image loaded.
                int barWidth = progress * 104 / progressTotal;
                graphics.setClip(0, 0, 128, 160);
                graphics.drawImage(images[15], 64, 160, Graphics.BOTTOM | Graphics.HCENTER);
                for (int i = 0; i < 5; i++) {
                    graphics.setColor(progressColors[i]);
                    graphics.drawLine(12, 156 - i, 12 + barWidth, 156 - i);
                }
                break;
            }
            case 21:
                if (screenDirty) {
                    drawBackdrop(graphics);
                    drawMenu(graphics, settingsMenu, (128 - settingsMenu.width) / 2, (160 - settingsMenu.height) / 2 + 25, true);
                    screenDirty = false;
                }
                break;
            case 22:
                if (screenDirty) {
                    drawMap(graphics);
                    drawMenu(graphics, pauseMenu, 14, 15, false);
                    screenDirty = false;
                }
                break;
            case 24:
                if (screenDirty) {
                    drawBackdrop(graphics);
                    drawMenu(graphics, modeMenu, (128 - modeMenu.width) / 2, (160 - modeMenu.height) / 2 + 25, true);
                    screenDirty = false;
                }
                break;
            case 25:
                drawBackdrop(graphics);
                drawDialog(graphics, 64, 80);
                graphics.setClip(0, 0, 128, 160);
                break;
            case 26:
                drawMap(graphics);
                drawCenteredText(graphics, 114, 64, 80);
                break;
            case 28:
                // The minimap draws in full only while a key is held; otherwise only the
                // selection, entities and target redraw over the last frame, which animates their
                // blinking.
                drawMinimap(graphics, 10, 9 + offsetX, 8 + offsetY, keysDown == 0);
                graphics.setColor(16777215);
                // Camera box scaled by 10/22. drawRect covers width + 1 pixels, so 57 by 71
                // outlines 58 by 72, close to 128 and 160 scaled the same way.
                graphics.drawRect(9 + offsetX + cameraX * 10 / 22, 8 + offsetY + cameraY * 10 / 22, 57, 71);
                break;
            case 29:
            case 40:
            case 41:
                drawMap(graphics);
                drawEvent(graphics);
                break;
            case 31:
                drawMap(graphics);
                drawCenteredText(graphics, 125, 64, 80);
                break;
            case 33:
                drawVictoryPanel(graphics, -7, 0, 142, 160);
                break;
            case 34: {
                // Shows the hovered unit, or the selection when nothing is hovered; the key that
                // opens this screen from the map checks inspectedUnit() first.
                Unit unit = units[inspectedUnit()];
                drawFramedBox(graphics, -5, -5, 138, 170, true);
                graphics.setColor(16777215);
                // rowY tracks the next row: both health layouts bring it to 69, so the headings
                // sit at 91 and weapon rows start at 103, 12 pixels apart.
                int rowY = 23;
                graphics.drawLine(13, 23, 115, 23);
                rowY -= 15;
                font.drawText(graphics, 103 + unit.type, 64, 8, 1);
                rowY += 21;
                font.drawText(graphics, 62, 15, 29, 4);
                int typeX = 15 + font.textWidth(62);
                int typeText;
                // Type text: category 0 gives 63, category 2 gives 66, type 4 gives 65, anything
                // else 64.
                if (unit.category == 0) {
                    typeText = 63;
                } else if (unit.category == 2) {
                    typeText = 66;
                } else if (unit.type == 4) {
                    typeText = 65;
                } else {
                    typeText = 64;
                }
                font.drawText(graphics, typeText, typeX, 29, 4);
                rowY += 21;
                font.drawText(graphics, 60, 9, 50, 4);
                int healthX = 9 + font.textWidth(60);
                font.drawNumber(graphics, unit.health, unit.health < 10 ? healthX + font.digitWidth : healthX, 50, 4);
                int barLeft = healthX + font.digitWidth * 2 + 1;
                // Category 0 units show four rank boxes right to left, box i at barX + 80 - 20i,
                // so rank 1 is rightmost; boxes up to health get rankColors and the rest stay
                // black. The threshold numbers below run left to right, so rankThresholds[type][0]
                // sits under the rank 4 box.
                if (unit.category == 0) {
                    int barX = barLeft + (117 - barLeft) / 2 - 40 + 6;
                    for (int i = 0; i < 4; i++) {
                        font.drawNumber(graphics, i + 1, barX + 80 - i * 20 - 20 + 2, 50, 4);
                    }
                    rowY += 9;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawLine(barLeft, 50, barLeft, 79);
                    rowY++;
                    for (int i = 4; i >= unit.health; i--) {
                        graphics.setColor(0);
                        graphics.fillRect(barX + 80 - i * 20, 60, 10, 7);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 80 - i * 20, 60, 10, 7);
                    }
                    for (int i = unit.health; i >= 1; i--) {
                        graphics.setColor(rankColors[i - 1]);
                        graphics.fillRect(barX + 80 - i * 20, 60, 10, 7);
                        graphics.setColor(0);
                        graphics.drawRect(barX + 80 - i * 20, 60, 10, 7);
                    }
                    rowY += 9;
                    for (int i = 0; i < 4; i++) {
                        font.drawNumber(graphics, Unit.rankThresholds[unit.type][i], barX + i * 20 + 2, 69, 4);
                    }
                } else {
                    // Other units show maxHealth cells of 3 pixels ending at barRight, and kind
                    // indexes the health tables by type less the number of rank tables. Cells
                    // above healthThresholds[kind][0] take the top colour, cells from
                    // healthThresholds[kind][1] up the middle one, lower cells the bottom one, and
                    // cells above current health are black.
                    int maxHealth = Unit.maxHealth[unit.type];
                    int barRight = barLeft + (117 - barLeft) / 2 + maxHealth * 3 / 2 + 2;
                    int kind = unit.type - Unit.rankThresholds.length;
                    rowY++;
                    font.drawNumber(graphics, Unit.maxHealth[unit.type], barRight - Unit.maxHealth[unit.type] * 3, 51, 4);
                    font.drawNumber(graphics, Unit.healthThresholds[kind][0], barRight - Unit.healthThresholds[kind][0] * 3, 51, 4);
                    font.drawNumber(graphics, Unit.healthThresholds[kind][1] - 1,
                            barRight - (Unit.healthThresholds[kind][1] - 1) * 3, 51, 4);
                    rowY += 9;
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawLine(barLeft, 51, barLeft, 80);
                    for (int i = maxHealth; i >= 1; i--) {
                        int color;
                        if (i > unit.health) {
                            color = 0;
                        } else if (i > Unit.healthThresholds[kind][0]) {
                            color = healthColors[2];
                        } else if (i > Unit.healthThresholds[kind][1] - 1) {
                            color = healthColors[1];
                        } else {
                            color = healthColors[0];
                        }
                        graphics.setColor(color);
                        graphics.fillRect(barRight - i * 3, 60, 3, 7);
                        graphics.setColor(0);
                        graphics.drawRect(barRight - i * 3, 60, 3, 7);
                    }
                    rowY += 9;
                    font.drawNumber(graphics, Unit.healthLabels[kind][0], barRight - Unit.maxHealth[unit.type] * 3, 69, 4);
                    font.drawNumber(graphics, Unit.healthLabels[kind][1], barRight - Unit.healthThresholds[kind][0] * 3, 69, 4);
                    font.drawNumber(graphics, Unit.healthLabels[kind][2],
                            barRight - (Unit.healthThresholds[kind][1] - 1) * 3, 69, 4);
                }
                font.drawText(graphics, 61, 9, 69, 4);
                int pointsX = 9 + font.textWidth(61);
                font.drawNumber(graphics, unit.actionPoints, unit.actionPoints < 10 ? pointsX + font.digitWidth : pointsX, 69, 4);
                rowY += 12;
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16777215);
                graphics.drawLine(13, 43, 114, 43);
                graphics.drawLine(13, 86, 114, 86);
                rowY += 10;
                font.drawText(graphics, 68, 20, 91, 4);
                font.drawText(graphics, 69, 81, 91, 4);
                font.drawText(graphics, 70, 111, 91, 4);
                rowY += 12;
                int weaponCount = unit.weaponCount;
                for (int i = 0; i < weaponCount; i++) {
                    drawUnitCard(graphics, unit, i, rowY);
                    rowY += 12;
                }
                break;
            }
            case 35:
                drawMap(graphics);
                drawDialog(graphics, 64, 80);
                break;
            case 36:
                if (screenDirty) {
                    drawBackdrop(graphics);
                    drawMenu(graphics, levelMenu, (128 - levelMenu.width) / 2, (160 - levelMenu.height) / 2 + 25, true);
                    screenDirty = false;
                }
                break;
            case 39:
            case 42:
            case 46:
                drawMap(graphics);
                drawDialog(graphics, 64, 80);
                break;
            case 43:
                drawMap(graphics);
                drawDialog(graphics, 64, 80);
                break;
            case 44:
                // Ending screen: the portrait scrolls up between the backdrop 35 and the overlay
                // 36 + level / 5 - 1; level is 6 or 11 here, giving overlay 36 or 37 and portrait
                // 33 or 34.
                graphics.drawImage(images[35], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[portraitIndex], -1, animY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(images[36 + level / 5 - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 47:
                if (screenDirty) {
                    drawMap(graphics);
                    drawAttackMenu(graphics, commandMenu, selectedUnit, 64 - commandMenu.width / 2, 30, false);
                    screenDirty = false;
                }
                break;
            case 48:
                graphics.drawImage(images[1], 0, 0, 0);
                graphics.drawImage(images[2], 3, 7, 0);
                // Text 0 blinks in 400 ms halves.
                if (now / 400L % 2L != 0L) {
                    font.drawText(graphics, 0, 64, 160 - font.lineHeight - 3, 1);
                }
                break;
            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                drawEvent(graphics);
                break;
            case 51:
                if (screenDirty) {
                    drawBackdrop(graphics);
                    drawMenu(graphics, missionMenu, (128 - missionMenu.width) / 2, (160 - missionMenu.height) / 2 + 25, true);
                    screenDirty = false;
                }
                break;
            case 52: {
                // Turn banner: text 111 with turnNumber beside it, in a box sized for two digits.
                int labelWidth = font.textWidth(111);
                int boxWidth = labelWidth + font.digitWidth * 2 + 40;
                int boxHeight = font.lineHeight * 2 + 12;
                drawMap(graphics);
                drawFramedBox(graphics, 64 - boxWidth / 2, 80 - boxHeight / 2, boxWidth, boxHeight, true);
                font.drawText(graphics, 111, 64 - font.digitWidth, 80 - font.lineHeight / 2, 1);
                font.drawNumber(graphics, turnNumber, 64 + labelWidth / 2 + 1, 80 - font.lineHeight / 2, 1);
                break;
            }
            default:
                break;
        }
        drawRightSoftKey(graphics, rightSoftKey);
        drawLeftSoftKey(graphics, leftSoftKey);
    }

    /**
     * Per-frame logic for screens that animate, time out or load; the other screens wait for keys.
     */
    private void updateState() {
        shakeX >>= 1;
        shakeY >>= 1;
        switch (screen) {
            case 2:
                // One loading step per frame; the returned value is the next step.
                loadStep = runLoadStep(loadStep);
                return;
            case 3:
                if (delayUntil < now) {
                    setScreen(48);
                    return;
                }
                break;
            case 4:
                cursorMode = 1;
                setScreen(52);
                return;
            case 5: {
                Team team = teams[activeTeam];
                // Map screen: glide the cursor with a 22 pixel margin, age explosions, then let
                // each team update.
                moveCursor(22);
                tickEntities();
                for (int i = 0; i < 3; i++) {
                    teams[i].update();
                }
                // setScreen may have run during the first pass; the second pass and the path logic
                // run only while the map screen is still current.
                if (screen == 5) {
                    for (int i = 0; i < 3; i++) {
                        teams[i].update();
                    }
                    if (team.phase != 10 && team.phase != 20) {
                        pathBuilt = false;
                        return;
                    }
                    // pathBuilt marks that the path for this cursor stop has been built.
                    // It resets when the cursor moves, the action changes, or the phase is not 10
                    // or 20. Units of size 2 or more use the scroll corner instead of the cursor.
                    if (cursorDirection == 0 && cursorAction == 3) {
                        if (!pathBuilt) {
                            pathBuilt = true;
                            int x = scrollX;
                            int y = scrollY;
                            if (team.selected >= 0 && units[team.selected].size < 2) {
                                x = cursorX;
                                y = cursorY;
                            }
                            buildPath(pixelToColumn(x), pixelToRow(y));
                            return;
                        }
                        break;
                    }
                    pathBuilt = false;
                    pathLength = -1;
                    return;
                }
                break;
            }
            case 11:
                // Loads images 26 to 32 one per frame, as entering screen 33 arranged. A failed
                // load is skipped because loadImages already advanced imageCount, but progress
                // does not grow for it.
                if (imageCount <= 32) {
                    try {
                        loadImages(imageCount, 1);
                        progress++;
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }
                setScreen(33);
                return;
            case 19:
                setScreen(2);
                return;
            case 26:
                // Screen 26 is left at once; leaving it runs saveProgress in setScreen.
                setScreen(5);
                return;
            case 28:
                // The minimap screen glides the cursor with scrollMargin, 3 pixels.
                moveCursor(scrollMargin);
                return;
            case 40:
            case 41:
                // Styles 3 and 4 animate the map: explosions age and each unit animates twice per
                // frame.
                if (events[eventIndex][2] != 3 && events[eventIndex][2] != 4) {
                    break;
                }
                tickEntities();
                for (int i = unitCount - 1; i >= 0; i--) {
                    units[i].animate(false);
                    units[i].animate(false);
                }
                break;
            case 44:
                // The portrait rises 10 pixels per second from y 160; once its bottom passes the
                // top edge the ending finishes.
                animY = (int) (160L - (now - animStart) * 10L / 1000L);
                if (animY <= -portraitHeight) {
                    finishEnding();
                    return;
                }
                break;
            case 48:
                if (delayUntil < now) {
                    setScreen(1);
                    return;
                }
                break;
            case 52:
                // The turn banner leaves after 2 seconds unless a key ends it sooner.
                if (now - phaseStartTime > 2000L) {
                    onTurnTimeout();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys act on change: pressed holds bits that went down this frame and drives screen actions,
     * and releases mark screens dirty. With no change, held keys scroll text or pan the minimap
     * every frame.
     */
    private void handleInput() {
        if (lastKeysDown != keysDown) {
            short pressed = (short) ((lastKeysDown ^ keysDown) & keysDown);
            if (pressed != 0) {
                switch (screen) {
                    case 1:
                    case 21:
                    case 22:
                    case 24:
                    case 36:
                    case 51:
                        handleMenuKey(pressed);
                        break;
                    case 3:
                        setScreen(48);
                        break;
                    case 5: {
                        teams[activeTeam].handleKeys(keysDown);
                        int phase = teams[activeTeam].phase;
                        // Pausing needs the local team's turn in phase 10 or 20 with the cursor at
                        // rest.
                        if ((pressed & 0x20) != 0 && activeTeam == localTeam && (phase == 10 || phase == 20) && cursorDirection == 0) {
                            setScreen(22);
                            break;
                        }
                        // Key 64 acts on the label updateCursorInfo chose: 43 selects the next
                        // unit, 44 cycles attack targets, 45 sets autoEnd, 50 ends the turn.
                        if ((pressed & 0x40) != 0 && activeTeam == localTeam) {
                            switch (rightSoftKey) {
                                case 43:
                                    if (teams[activeTeam].phase == 20 || teams[activeTeam].phase == 10) {
                                        teams[activeTeam].selectNext();
                                    }
                                    break;
                                case 44:
                                    if (teams[activeTeam].phase == 10 || phase == 40) {
                                        // Starting at attackTarget - 1 moves to the next lower
                                        // target index, wrapping round.
                                        attackTarget = findNextTarget(attackTarget - 1);
                                        cursorMode = 2;
                                        teams[activeTeam].attackCell(units[attackTarget].tileX, units[attackTarget].tileY);
                                    }
                                    break;
                                case 45:
                                    teams[activeTeam].autoEnd = true;
                                    break;
                                case 50:
                                    if (teams[activeTeam].phase == 10 || phase == 20) {
                                        endTurn();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if ((pressed & 0x100) != 0 && localTeam == activeTeam) {
                            setScreen(28);
                            break;
                        }
                        if ((pressed & 0x200) != 0 && localTeam == activeTeam && inspectedUnit() >= 0) {
                            setScreen(34);
                        }
                        break;
                    }
                    case 6:
                    case 7:
                        // On screens 6 and 7 keys 16, 64 and 1024 go back to the main menu; other
                        // keys scroll.
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                            lastInputTime = 0L;
                            scrollText(pressed);
                            break;
                        }
                        setScreen(1);
                        break;
                    case 11:
                        lastInputTime = 0L;
                        scrollText(pressed);
                        break;
                    case 25:
                        if ((pressed & 0x40) != 0) {
                            setScreen(1);
                        } else if ((pressed & 0x20) != 0) {
                            setScreen(36);
                        }
                        break;
                    case 28:
                        // Keys 16, 256, 1024 and 64 close the minimap.
                        if ((pressed & 0x10) != 0 || (pressed & 0x100) != 0 || (pressed & 0x400) != 0 || (pressed & 0x40) != 0) {
                            setScreen(5);
                        }
                        break;
                    case 29:
                        // Keys 16 and 64 show the next event of the same type (for types 1 and 2
                        // also the same value), then, when not reviewing, a type 2 value 1 event
                        // after a type 1 one; otherwise a review position is restored and the map
                        // returns. Key 32 first skips to the end of the group.
                        lastInputTime = 0L;
                        scrollText(pressed);
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                            if ((pressed & 0x20) != 0) {
                                skipEventGroup();
                                if (events[eventIndex][0] != 1 || !advanceEvent(2, 1)) {
                                    setScreen(5);
                                    break;
                                }
                                showCurrentEvent();
                            }
                            break;
                        }
                        if (advanceEvent(events[eventIndex][0], events[eventIndex][1])) {
                            showCurrentEvent();
                            break;
                        }
                        if (resumeEventIndex < 0 && events[eventIndex][0] == 1 && advanceEvent(2, 1)) {
                            showCurrentEvent();
                            break;
                        }
                        resumeEvent();
                        setScreen(5);
                        break;
                    case 31:
                        if ((pressed & 0x40) != 0) {
                            setScreen(5);
                        } else if ((pressed & 0x20) != 0) {
                            setScreen(38);
                        }
                        break;
                    case 33:
                        if ((pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                            lastInputTime = 0L;
                            scrollText(pressed);
                            break;
                        }
                        // Keys 32 or 16 start the level through screen 4; other keys scroll the
                        // intro.
                        setScreen(4);
                        break;
                    case 34:
                        if ((pressed & 0x200) != 0 && localTeam == activeTeam) {
                            Unit unit = units[inspectedUnit()];
                            setCursorPosition(unit.pixelX, unit.pixelY, 22);
                            setScreen(5);
                            break;
                        }
                        if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                            // key sequences typed on the unit screen
                            if (!multiplayer && cheatModeIdx < cheatCodeA.length && pressed == cheatCodeA[cheatModeIdx]) {
                                cheatModeIdx++;
                                if (cheatModeIdx == cheatCodeA.length) {
                                    failMission();
                                    cheatModeIdx = 0;
                                }
                                break;
                            }
                            if (cheatModeIdx < cheatCodeB.length && pressed == cheatCodeB[cheatModeIdx]) {
                                cheatModeIdx++;
                                if (cheatCodeB.length == cheatModeIdx) {
                                    cheatModeIdx = 0;
                                    teams[activeTeam].cheatFlags |= 2;
                                    setScreen(5);
                                }
                                break;
                            }
                            if (cheatModeIdx < cheatCodeC.length && pressed == cheatCodeC[cheatModeIdx]) {
                                cheatModeIdx++;
                                if (cheatCodeC.length == cheatModeIdx) {
                                    cheatModeIdx = 0;
                                    teams[activeTeam].cheatFlags |= 1;
                                    setScreen(5);
                                }
                                break;
                            }
                            cheatModeIdx = 0;
                            break;
                        }
                        cheatModeIdx = 0;
                        setScreen(5);
                        break;
                    case 35:
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            setScreen(5);
                        }
                        break;
                    case 39:
                        if ((pressed & 0x20) != 0) {
                            font.setScroll(0);
                            setScreen(33);
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            noActiveGame = true;
                            setScreen(1);
                        }
                        break;
                    case 40:
                        lastInputTime = 0L;
                        scrollText(pressed);
                        // A style 3 bombardment ignores keys; otherwise 16 or 64 move to the level
                        // end event, and 32 skips its group first. With no type 5 event left the
                        // next level starts.
                        if (events[eventIndex][2] != 3) {
                            if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                                if ((pressed & 0x20) != 0) {
                                    skipEventGroup();
                                    if (advanceEvent(5, 0)) {
                                        showCurrentEvent();
                                    } else {
                                        reinforcePending = true;
                                        nextLevel();
                                    }
                                }
                            } else if (advanceEvent(5, 0)) {
                                showCurrentEvent();
                            } else {
                                reinforcePending = true;
                                nextLevel();
                            }
                        }
                        break;
                    case 41:
                        // Outside a style 4 pan, keys 16, 32 and 64 move to the next type 3 event
                        // for this mission or else end on screen 39; other keys, and all keys
                        // during the pan, only scroll.
                        if (events[eventIndex][2] != 4 && ((pressed & 0x40) != 0 || (pressed & 0x20) != 0 || (pressed & 0x10) != 0)) {
                            if (advanceEvent(3, missionIndex)) {
                                showCurrentEvent();
                                break;
                            }
                            noActiveGame = true;
                            setScreen(39);
                            break;
                        }
                        lastInputTime = 0L;
                        scrollText(pressed);
                        break;
                    case 42:
                        if ((pressed & 0x20) != 0) {
                            // Key 32: in multiplayer the other team is made active and screen 43
                            // shows its result; in single player the type 3 event with value -1
                            // that loadMap appends is shown on screen 41.
                            if (multiplayer) {
                                activeTeam = (activeTeam + 1) % 2;
                                setScreen(43);
                                break;
                            }
                            advanceEvent(3, -1);
                            showCurrentEvent();
                            setScreen(41);
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            setScreen(5);
                        }
                        break;
                    case 43:
                        if ((pressed & 0x40) != 0 || (pressed & 0x20) != 0 || (pressed & 0x10) != 0) {
                            setScreen(1);
                        }
                        break;
                    case 44:
                        // Keys 16 and 32 skip the ending.
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0) {
                            finishEnding();
                        }
                        break;
                    case 46:
                        if ((pressed & 0x20) != 0) {
                            startContinueGame();
                            break;
                        }
                        if ((pressed & 0x40) != 0) {
                            setScreen(5);
                        }
                        break;
                    case 47:
                        if ((pressed & 0x40) == 0 && (pressed & 0x400) == 0) {
                            handleMenuKey(pressed);
                            break;
                        }
                        setScreen(5);
                        break;
                    case 48:
                        setScreen(1);
                        break;
                    case 50:
                        lastInputTime = 0L;
                        scrollText(pressed);
                        if ((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                            if ((pressed & 0x20) != 0) {
                                skipEventGroup();
                                showTurnResult();
                            }
                            break;
                        }
                        if (advanceEvent(0, 0)) {
                            showCurrentEvent();
                            break;
                        }
                        showTurnResult();
                        break;
                    case 52:
                        // Keys 16, 32 and 64 end the turn banner early.
                        if ((pressed & 0x10) != 0 || (pressed & 0x20) != 0 || (pressed & 0x40) != 0) {
                            onTurnTimeout();
                        }
                        break;
                    default:
                        break;
                }
            }
            // The byte cast keeps only the low eight bits, so releasing only keys with mask 256,
            // 512 or 1024 leaves released at 0 and marks nothing dirty.
            short released = (short) (byte) ((lastKeysDown ^ keysDown) & lastKeysDown);
            if (released != 0) {
                screenDirty = true;
                backgroundDirty = true;
                if (screen == 5) {
                    // On the map lastActions follows the held keys after a release, so moveCursor
                    // sees the change and ends the glide at the next tile.
                    lastActions = keysDown;
                }
            }
            lastKeysDown = keysDown;
            return;
        }
        switch (screen) {
            case 6:
            case 7:
            case 11:
            case 29:
            case 33:
            case 40:
            case 41:
            case 50:
                scrollText(keysDown);
                break;
            case 28:
                if ((keysDown & 1) != 0) {
                    // Held direction keys pan the minimap camera 30 pixels a frame; the cursor
                    // follows to the tile at the view centre, 53 and 69 being half the screen less
                    // half a tile.
                    cameraX -= 30;
                } else if ((keysDown & 2) != 0) {
                    cameraX += 30;
                }
                if ((keysDown & 4) != 0) {
                    cameraY -= 30;
                } else if ((keysDown & 8) != 0) {
                    cameraY += 30;
                }
                cameraX = clampCameraX(cameraX);
                cameraY = clampCameraY(cameraY);
                cursorX = tileToPixelX(pixelToColumn(cameraX + 53));
                cursorY = tileToPixelY(pixelToRow(cameraY + 69));
                updateOffsets();
                return;
            default:
                break;
        }
    }

    /**
     * Leaves the current screen, runs the setup of next, and returns the screen actually entered,
     * which may differ: leaving 4 can redirect to 50, entering 27 becomes 24, and a first entry to
     * 33 becomes 11. The old screen is kept in prevScreen.
     */
    public final int setScreen(int next) {
        screenDirty = true;
        switch (screen) {
            // Leaving the first splash drops the logo image and starts sound 0.
            case 3:
                images[0] = null;
                currentSound = 0;
                playSound(currentSound);
                break;
            case 4:
                // Leaving screen 4 starts a level: path nodes are made, the map and team order set
                // up, and a saved game applied when continuing.
                for (int i = 0; i < path.length; i++) {
                    path[i] = new int[4];
                }
                noActiveGame = false;
                if (multiplayer) {
                    loadLevel("/level" + (11 + chapterIndex));
                    // Multiplayer picks the starting team at random and hands the keys to it.
                    activeTeam = randomInt(100) % 2;
                    localTeam = activeTeam;
                } else {
                    activeTeam = 0;
                    localTeam = 0;
                    loadLevel("/level" + level);
                }
                if (continueGame) {
                    loadGame(multiplayer ? "MultiPlLevel" : "CompanyLevel");
                    // A continued campaign game still on turn 1 moves eventIndex to the last of
                    // the following run of type 0, type 1 value 1 and type 2 value 1 events.
                    if (!multiplayer && turnNumber == 1) {
                        // skip the opening events that were already shown
                        while (true) {
                            eventIndex++;
                            if (events[eventIndex][0] != 0 && (events[eventIndex][0] != 1 || events[eventIndex][1] != 1)
                                    && (events[eventIndex][0] != 2 || events[eventIndex][1] != 1)) {
                                eventIndex--;
                                break;
                            }
                        }
                    }
                } else {
                    teams[activeTeam].beginTurn();
                    // reinforcePending, set when the previous level ended, makes a start after
                    // level 1 save progress now that the new level is loaded.
                    if (level != 1 && reinforcePending) {
                        saveProgress();
                        reinforcePending = false;
                    }
                }
                continueGame = false;
                missionAdvanced = false;
                // An opening type 0 event sends the game to screen 50 instead of the requested
                // screen.
                if (!multiplayer && advanceEvent(0, 0)) {
                    showCurrentEvent();
                    next = 50;
                }
                break;
            case 21:
                saveOptions();
                break;
            case 26:
                saveProgress();
                break;
            case 29:
                updateCursorInfo();
                break;
            case 39:
            case 40:
                stopSound(currentSound);
                break;
            case 44:
                try {
                    images[35] = null;
                    images[36 + level / 5 - 1] = null;
                    images[portraitIndex] = null;
                    Runtime.getRuntime().gc();
                    System.gc();
                    break;
                } catch (Exception e1) {
                    break;
                }
            case 48:
                images[1] = null;
                System.gc();
                break;
            default:
                break;
        }
        // Event screens keep the soft keys showCurrentEvent chose; other screens start blank and
        // set their own below.
        if (next != 29 && next != 50 && next != 41 && next != 40) {
            rightSoftKey = 42;
            leftSoftKey = 42;
        }
        switch (next) {
            case 1:
                // Item 19 shows only with a game in play, item 21 only with no game in play and a
                // finished level recorded, item 22 only when a campaign or multiplayer save
                // exists.
                mainMenu.setHidden(19, noActiveGame);
                mainMenu.setHidden(21, !noActiveGame || maxLevel < 0);
                mainMenu.setHidden(22, savedLevel < 0 && savedChapter < 0);
                mainMenu.resetSelection();
                layoutMenu(mainMenu, 93);
                break;
            case 2:
                // Entering loading allocates the map arrays at their 22 by 22 maximum, 32 units
                // and two of the three teams.
                loadStep = 0;
                tileData = new byte[22][22][2];
                moveDistance = new byte[22][22];
                reachable = new byte[22][22];
                units = new Unit[32];
                for (int i = 0; i < 32; i++) {
                    units[i] = new Unit();
                }
                teams = new Team[3];
                teams[0] = new Team();
                teams[2] = new Team();
                opponentTeam = new Team();
                aiTeam = new AiTeam();
                break;
            case 5:
                if (activeTeam == localTeam) {
                    leftSoftKey = 47;
                } else {
                    rightSoftKey = 42;
                }
                updateCursorInfo();
                break;
            case 6:
                font.setText(123, 128, 132);
                font.setScroll(0);
                rightSoftKey = 49;
                break;
            case 7:
                font.setText(124, 128, 132);
                font.setScroll(0);
                rightSoftKey = 49;
                break;
            case 19:
                try {
                    // 38 image slots, one per imagePaths entry; the logo loads first for screens
                    // 19 and 2.
                    images = new Image[38];
                    loadImages(0, 1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                progressStart = 0;
                // 5600 is four steps of 400 plus ten sound steps of 400 in runLoadStep; progress
                // starts at 1.
                progressTotal = progressStart + 5600;
                break;
            case 21:
                rightSoftKey = 52;
                break;
            case 22:
                for (int i = 0; i < pauseMenu.itemCount; i++) {
                    pauseMenu.hidden[i] = false;
                }
                if (localTeam != activeTeam) {
                    break;
                }
                pauseMenu.setHidden(12, multiplayer);
                // Item 15 shows only when a save exists for the current mode, item 13 only with a
                // unit to inspect.
                pauseMenu.setHidden(15, multiplayer && savedChapter < 0 || !multiplayer && savedLevel < 0);
                if (inspectedUnit() < 0) {
                    pauseMenu.setHidden(13, true);
                }
                pauseMenu.resetSelection();
                layoutMenu(pauseMenu, 0);
                rightSoftKey = 52;
                break;
            case 24:
                font.setScroll(0);
                modeMenu.setHidden(29, true);
                modeMenu.setHidden(27, false);
                modeMenu.setHidden(28, false);
                modeMenu.resetSelection();
                layoutMenu(modeMenu, 93);
                rightSoftKey = 52;
                break;
            case 25:
                leftSoftKey = 48;
                rightSoftKey = 49;
                font.setText(126, 96, 0);
                break;
            case 27:
                continueGame = true;
                // Screen 27 is the mode menu in continue form: continueGame is set and only modes
                // with a save are offered.
                next = 24;
                modeMenu.setHidden(29, true);
                modeMenu.setHidden(27, savedLevel < 0);
                modeMenu.setHidden(28, savedChapter < 0);
                modeMenu.resetSelection();
                layoutMenu(modeMenu, 93);
                rightSoftKey = 52;
                break;
            case 28:
                minimapSlackX = 110 - 10 * mapWidth;
                minimapSlackY = 133 - 10 * mapHeight;
                updateOffsets();
                rightSoftKey = 49;
                break;
            case 42:
                font.setText(116, 96, 0);
                // fall through
            case 31:
                leftSoftKey = 48;
                rightSoftKey = 49;
                break;
            case 33:
                // images[23] doubles as a marker: releaseImages keeps slots 17 and 23, so it stays
                // loaded between levels and only screen 44 clears it. When missing, 23 and 17 load
                // here and the game passes through screen 11 to load sheets 26 to 32 before the
                // intro.
                if (images[23] == null) {
                    font.setText(titleIndex, 113, 115 - font.lineHeight);
                    font.setScroll(0);
                    try {
                        loadImages(23, 1);
                        loadImages(17, 1);
                    } catch (Exception e1) {}
                    imageCount = 26;
                    next = 11;
                    backgroundDirty = true;
                    progress = 0;
                    // Seven images remain, 26 to 32, so progressTotal is 7.
                    progressTotal = 32 - imageCount + 1;
                    stopSound(0);
                    currentSound = 1;
                    // Sound 0's player is closed and dropped to free memory before the sprite sheets
                    // load.
                    if (soundPlayers[0] != null) {
                        soundPlayers[0].close();
                    }
                    soundPlayers[0] = null;
                    Runtime.getRuntime().gc();
                    break;
                }
                leftSoftKey = 48;
                font.setText(titleIndex, 113, 130 - font.lineHeight);
                break;
            case 34:
                rightSoftKey = 49;
                break;
            case 35:
                font.setText(teams[activeTeam].playerIndex == 0 ? 119 : 120, 98, 1);
                leftSoftKey = 48;
                break;
            case 36:
                levelMenu.resetSelection();
                rightSoftKey = 52;
                break;
            case 38:
                if (noActiveGame) {
                    saveOptions();
                }
                stopSound(currentSound);
                break;
            case 39:
                font.setText(118, 96, 0);
                leftSoftKey = 48;
                rightSoftKey = 49;
                break;
            case 40:
                if (level != 5) {
                    playSound(1);
                }
                break;
            case 43:
                // Text 121 or 122 by which team is active when the screen opens.
                resultText = activeTeam == 0 ? 121 : 122;
                noActiveGame = true;
                leftSoftKey = 48;
                try {
                    font.setText(resultText, 84, 0);
                    font.setScroll(0);
                    break;
                } catch (Exception e1) {
                    break;
                }
            case 44:
                try {
                    // Frees the kept tileset, sprite sheets 27 to 32 and level images, then loads
                    // the ending backdrop, overlay and portrait; the portrait height decides when
                    // the scroll ends.
                    portraitIndex = 33 + level / 5 - 1;
                    images[23] = null;
                    images[17] = null;
                    for (int i = 27; i < 33; i++) {
                        images[i] = null;
                    }
                    releaseImages();
                    Runtime.getRuntime().gc();
                    loadImages(35, 1);
                    loadImages(36 + level / 5 - 1, 1);
                    loadImages(portraitIndex, 1);
                    portraitHeight = images[portraitIndex].getHeight();
                    animStart = now;
                    animY = 160;
                    leftSoftKey = 48;
                    break;
                } catch (Exception e1) {
                    break;
                }
            case 46:
                font.setText(117, 96, 0);
                leftSoftKey = 48;
                rightSoftKey = 49;
                break;
            case 47:
                showWeaponText();
                commandMenu.resetSelection();
                rightSoftKey = 52;
                break;
            case 48:
                // The title splash stays 5 seconds unless a key is pressed.
                delayUntil = now + 5000L;
                break;
            case 51:
                missionMenu.resetSelection();
                rightSoftKey = 52;
                break;
            case 52:
                phaseStartTime = now;
                leftSoftKey = 48;
                break;
            default:
                break;
        }
        prevScreen = screen;
        screen = next;
        return next;
    }

    private void drawMenu(Graphics graphics, Menu menu, int x, int y, boolean centered) {
        drawMenuItems(graphics, menu, x, y, menu.width, menu.height, centered);
    }

    /**
     * Width fits the widest visible text plus 20, at least minWidth; height is 15 per shown row
     * plus 10, rows capped at visibleRows. Example: 3 visible items give height 55.
     */
    private void layoutMenu(Menu menu, int minWidth) {
        int rows;
        if ((rows = menu.countVisible(0, menu.itemCount - 1)) > menu.visibleRows) {
            rows = menu.visibleRows;
        }
        int widest = 0;
        for (int i = 0; i < menu.itemCount; i++) {
            int width;
            if (!menu.hidden[i] && (width = font.textWidth(menu.firstText + i)) > widest) {
                widest = width;
            }
        }
        menu.width = widest + 20;
        menu.height = rows * 15 + 10;
        if (menu.width < minWidth) {
            menu.width = minWidth;
        }
    }

    /**
     * Draws from menu.scroll onward, up to visibleRows items 15 pixels apart, and records the
     * selected item's y for the highlight. If the selected item is hidden or above the scroll
     * position, selectedY stays 0 and the highlight sits at the top.
     */
    private void drawMenuItems(Graphics graphics, Menu menu, int x, int y, int width, int height, boolean centered) {
        int itemY = y + 10 - 2;
        int selectedY = 0;
        drawFramedBox(graphics, x - 10, y - 10, width + 20, height + 20, true);
        int item = menu.scroll;
        int shown = 0;
        do {
            if (!menu.hidden[item]) {
                if (item == menu.selected) {
                    selectedY = itemY;
                }
                if (shown < menu.visibleRows) {
                    if (centered) {
                        font.drawText(graphics, menu.firstText + item, x + menu.width / 2, itemY, 1);
                    } else {
                        font.drawText(graphics, menu.firstText + item, x + 10, itemY, 4);
                    }
                    itemY += 15;
                }
                shown++;
            }
            item++;
        } while (item < menu.itemCount);
        // shown also counts visible items past the last drawn row, so the arrows appear when the
        // list is longer than the window or scrolled.
        if (shown + menu.scroll > menu.visibleRows) {
            graphics.setClip(0, 0, 128, 160);
            drawSpriteFrame(graphics, x + width - 10, y, 0, 1);
            drawSpriteFrame(graphics, x + width - 10, y + height - 11, 0, 4);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(255, 255, 255);
        // Highlight: paired white and black lines above and below the selection, with images[5]
        // and images[6] beside it; the spacing uses images[5]'s height.
        graphics.drawLine(x + 10, selectedY - 2 - 1, x + width - 20, selectedY - 2 - 1);
        graphics.drawLine(x + 10, selectedY - 3 - 1 + images[5].getHeight(), x + width - 20, selectedY - 3 - 1 + images[5].getHeight());
        graphics.setColor(0, 0, 0);
        graphics.drawLine(x + 10, selectedY - 1 - 1, x + width - 20, selectedY - 1 - 1);
        graphics.drawLine(x + 10, selectedY - 4 - 1 + images[5].getHeight(), x + width - 20, selectedY - 4 - 1 + images[5].getHeight());
        graphics.drawImage(images[5], x - 8 - 8, selectedY - 2 - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[6], x + width + 7 + 8, selectedY - 2 - 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Weapons show only when the cell is in range and the weapon is usable. Slots past
     * weaponCount, up to 6, are hidden. statColumn becomes the weaponStats column (2 to 5) that
     * drawSkillIcon shows.
     */
    public final void setupUnitMenu(Menu menu, Unit unit, int x, int y) {
        this.selectedUnit = unit;
        int weaponCount = unit.weaponCount;
        boolean inRange = unit.canAttackCell(x, y);
        for (int i = 0; i < weaponCount; i++) {
            menu.setHidden(i, !(inRange && unit.canUseWeapon(i)));
        }
        for (int i = weaponCount; i < 6; i++) {
            menu.setHidden(i, true);
        }
        statColumn = unit.rangeClassTo(x, y) + 2;
    }

    /**
     * weaponClass 19 stands for no usable current weapon. Slots past weaponCount show only when
     * their class matches the current weapon's. statColumn is rangeIndex + 2, so 2 to 5.
     */
    public final void setupAttackMenu(Menu menu, Unit unit, Unit target) {
        this.selectedUnit = unit;
        int weaponCount = unit.weaponCount;
        boolean canAttack = unit.canAttack(target);
        for (int i = 0; i < weaponCount; i++) {
            menu.setHidden(i, !(canAttack && unit.canUseWeapon(i)));
        }
        int weaponClass = unit.weaponClass(unit.currentWeapon);
        if (!unit.canUseWeapon(unit.currentWeapon)) {
            weaponClass = 19;
        }
        for (int i = weaponCount; i < 6; i++) {
            menu.setHidden(i, !(weaponClass != 19 && weaponClass == this.selectedUnit.weaponClass(i)));
        }
        // Example: a distanceSq of 10000 lies between 7744 and 23716, so rangeIndex is 1 and
        // column 3 shows.
        statColumn = rangeIndex(unit.distanceSq(target)) + 2;
    }

    /**
     * Description text of the highlighted weapon: ids 0 to 3 use 73 + id, ids 4 to 15 use 88 + id,
     * and larger ids leave the previous text.
     */
    private void showWeaponText() {
        int weapon = selectedUnit.weapons[commandMenu.selected][0];
        if (weapon < 4) {
            font.setText(weapon + 73, 98, 0);
        } else {
            if (weapon > 15) {
                return;
            }
            font.setText(weapon + 92 - 4, 98, 0);
        }
    }

    /**
     * One row of screen 34 for a weapon slot: count or text 67 with icon, name, the three range
     * stats, and weaponStats[6] at the right.
     */
    private void drawUnitCard(Graphics graphics, Unit unit, int index, int y) {
        int weapon = unit.weapons[index][0];
        drawUnitStat(graphics, 5, y, unit, index);
        drawStatBar(graphics, 83, y, unit, weapon);
        font.drawText(graphics, 73 + weapon, 26, y, 4);
        font.drawNumber(graphics, Unit.weaponStats[weapon][6], 113, y, 4);
    }

    /**
     * Three coloured cells, one digit wide each, with weaponStats columns 2, 3 and 4 in the
     * colours drawSkillIcon uses for those columns.
     */
    private void drawStatBar(Graphics graphics, int x, int y, Unit unit, int weapon) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(43520);
        graphics.fillRect(x, y - 1, font.digitWidth + 1, 12);
        graphics.setColor(11184640);
        graphics.fillRect(x + font.digitWidth + 1, y - 1, font.digitWidth + 1, 12);
        graphics.setColor(11141120);
        graphics.fillRect(x + 2 * font.digitWidth + 2, y - 1, font.digitWidth + 1, 12);
        font.drawNumber(graphics, Unit.weaponStats[weapon][2], x, y, 4);
        font.drawNumber(graphics, Unit.weaponStats[weapon][3], 1 + x + font.digitWidth, y, 4);
        font.drawNumber(graphics, Unit.weaponStats[weapon][4], 2 + x + 2 * font.digitWidth, y, 4);
    }

    /**
     * One stat cell for the chosen column; column 5 shares column 4's colour.
     */
    private void drawSkillIcon(Graphics graphics, int x, int y, Unit unit, int weapon, int column) {
        if (column == 2) {
            graphics.setColor(43520);
        } else if (column == 3) {
            graphics.setColor(11184640);
        } else {
            graphics.setColor(11141120);
        }
        graphics.fillRect(x, y - 1, font.digitWidth + 2, 12);
        font.drawNumber(graphics, Unit.weaponStats[weapon][column], x + 1, y, 4);
    }

    /**
     * Weapons whose weaponStats[1] is 0 show text 67 instead of the count in weapons[index][1];
     * the icon is frame 30 + weaponStats[0] of sheet 1.
     */
    private void drawUnitStat(Graphics graphics, int x, int y, Unit unit, int index) {
        int weapon = unit.weapons[index][0];
        if (Unit.weaponStats[weapon][1] == 0) {
            font.drawText(graphics, 67, x, y, 4);
        } else {
            font.drawNumber(graphics, unit.weapons[index][1], x, y, 4);
        }
        graphics.setClip(0, 0, 128, 160);
        drawSpriteFrame(graphics, x + font.digitWidth + 2, y, 1, 30 + Unit.weaponStats[weapon][0]);
    }

    private void drawAttackMenu(Graphics graphics, Menu menu, Unit unit, int x, int y, boolean centered) {
        drawAttackMenuItems(graphics, menu, unit, x, y, menu.width, menu.height, centered);
    }

    /**
     * Like drawMenuItems, but each row shows the weapon's count, icon and the stat for statColumn,
     * and the highlight is drawn inside the loop. Slots from weaponCount up show only their name.
     */
    private void drawAttackMenuItems(Graphics graphics, Menu menu, Unit unit, int x, int y, int width, int height, boolean centered) {
        int itemY = y + 10 - 2;
        drawFramedBox(graphics, x - 10, y - 10, width + 20, height + 20, true);
        int item = menu.scroll;
        int shown = 0;
        do {
            if (!menu.hidden[item]) {
                if (item == menu.selected) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(x + 10, itemY - 2 - 1, x + width - 20, itemY - 2 - 1);
                    graphics.drawLine(x + 10, itemY - 3 - 1 + images[5].getHeight(), x + width - 20,
                            itemY - 3 - 1 + images[5].getHeight());
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(x + 10, itemY - 1 - 1, x + width - 20, itemY - 1 - 1);
                    graphics.drawLine(x + 10, itemY - 4 - 1 + images[5].getHeight(), x + width - 20,
                            itemY - 4 - 1 + images[5].getHeight());
                    graphics.drawImage(images[5], x - 8 - 8, itemY - 2 - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(images[6], x + width + 7 + 8, itemY - 2 - 1, Graphics.TOP | Graphics.RIGHT);
                }
                if (shown < menu.visibleRows) {
                    if (item < selectedUnit.weaponCount) {
                        drawUnitStat(graphics, x + 10, itemY, unit, item);
                        graphics.setClip(0, 0, 128, 160);
                        drawSkillIcon(graphics, x + menu.width - 10 - 15, itemY, unit, unit.weapons[item][0], statColumn);
                    }
                    if (centered) {
                        font.drawText(graphics, 73 + unit.weapons[item][0], x + menu.width / 2, itemY, 1);
                    } else {
                        font.drawText(graphics, 73 + unit.weapons[item][0], x + 10 + 25, itemY, 4);
                    }
                    itemY += 15;
                }
                shown++;
            }
            item++;
        } while (item < menu.itemCount);
        if (shown + menu.scroll > menu.visibleRows) {
            graphics.setClip(0, 0, 128, 160);
            drawSpriteFrame(graphics, x + width - 10, y, 0, 1);
            drawSpriteFrame(graphics, x + width - 10, y + height - 11, 0, 4);
        }
    }

    /**
     * Like layoutMenu with weapon names as the text and 50 extra pixels for the count, icon and
     * stat columns; there is no minimum width.
     */
    public final void layoutAttackMenu(Menu menu) {
        int rows;
        if ((rows = menu.countVisible(0, menu.itemCount - 1)) > menu.visibleRows) {
            rows = menu.visibleRows;
        }
        int widest = 0;
        for (int i = 0; i < menu.itemCount; i++) {
            int width;
            if (!menu.hidden[i] && (width = font.textWidth(73 + selectedUnit.weapons[i][0])) > widest) {
                widest = width;
            }
        }
        menu.width = widest + 20 + 50;
        menu.height = rows * 15 + 10;
    }

    /**
     * Checks the required objectives, indices below objectiveCount, of the current mission. Kind 0
     * needs every enemy unit in state 70; kinds 1, 2 and 3 need at least [2] targets gone, inside
     * the area, or with an empty entity. A mission with no required objectives passes at once.
     */
    private boolean allObjectivesMet() {
        Team enemy = teams[localTeam].opponent();
        for (int i = 0; i < objectiveCount; i++) {
            if (objectives[i][0] == missionIndex) {
                byte[] objective = objectives[i];
                int[] targets = objectiveTargets[i];
                byte targetCount = objective[3];
                int met = 0;
                switch (objective[1]) {
                    case 0:
                        for (int u = enemy.firstUnit; u < enemy.firstUnit + enemy.unitCount; u++) {
                            // State 70 marks a unit out of play: drawing, unitIndexAt and
                            // targeting skip it.
                            if (units[u].state != 70) {
                                return false;
                            }
                        }
                        break;
                    case 1:
                        for (int k = 0; k < targetCount; k++) {
                            // A target counts once no unit, in play or not, carries its number.
                            if (findUnitByNumber(targets[k]) == null) {
                                met++;
                            }
                        }
                        if (met < objective[2]) {
                            return false;
                        }
                        break;
                    case 2:
                        for (int k = 0; k < targetCount; k++) {
                            Unit unit;
                            if ((unit = findUnitByNumber(targets[k])) != null && unit.isInArea(objective[4], objective[5], objective[6], objective[7])) {
                                met++;
                            }
                        }
                        if (met < objective[2]) {
                            return false;
                        }
                        break;
                    case 3:
                        for (int k = 0; k < targetCount; k++) {
                            if (isEmptyEntity(findEntityByOwner(targets[k]))) {
                                met++;
                            }
                        }
                        if (met < objective[2]) {
                            return false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Checks the current mission's optional objectives as loss conditions, returning 3 for the
     * first one met. Kinds 1 and 2 work as in allObjectivesMet, 3 is a turn limit from
     * missionStartTurn, 4 counts target ids in state 70, and 5 fires when living infantry plus
     * listed units drop below [2]. With none met it returns 4 when every local unit is in state
     * 70, else 0; multiplayer returns 0 at once.
     */
    private byte nextObjectiveState() {
        if (multiplayer) {
            return 0;
        }
        for (int i = this.objectiveCount; i < objectiveTotal; i++) {
            if (objectives[i][0] == missionIndex) {
                byte[] objective = objectives[i];
                int[] targets = objectiveTargets[i];
                byte targetCount = objective[3];
                int met = 0;
                switch (objective[1]) {
                    case 1:
                        for (int k = 0; k < targetCount; k++) {
                            if (findUnitByNumber(targets[k]) == null) {
                                met++;
                            }
                        }
                        if (met >= objective[2]) {
                            return 3;
                        }
                        break;
                    case 2:
                        for (int k = 0; k < targetCount; k++) {
                            Unit unit;
                            if ((unit = findUnitByNumber(targets[k])) != null && unit.isInArea(objective[4], objective[5], objective[6], objective[7])) {
                                met++;
                            }
                        }
                        if (met >= objective[2]) {
                            return 3;
                        }
                        break;
                    case 3:
                        if (turnNumber - missionStartTurn >= objective[2]) {
                            return 3;
                        }
                        break;
                    case 4:
                        for (int k = 0; k < targetCount; k++) {
                            if (units[findUnitById(targets[k])].state == 70) {
                                met++;
                            }
                        }
                        if (met >= objective[2]) {
                            return 3;
                        }
                        break;
                    case 5: {
                        int infantry = 0;
                        for (int u = teams[localTeam].firstUnit; u < teams[localTeam].firstUnit + teams[localTeam].unitCount; u++) {
                            Unit unit;
                            if ((unit = units[u]).state != 70) {
                                if (unit.category == 0) {
                                    infantry++;
                                }
                                for (int k = 0; k < targetCount; k++) {
                                    if (targets[k] == unit.id) {
                                        met++;
                                    }
                                }
                            }
                        }
                        if (infantry + met < objective[2]) {
                            return 3;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        for (int u = teams[localTeam].firstUnit; u < teams[localTeam].firstUnit + teams[localTeam].unitCount; u++) {
            if (units[u].state != 70) {
                return 0;
            }
        }
        return 4;
    }

    /**
     * Example: an area from 4,6 to 8,10 puts the marker on cell 6,8.
     */
    private void updateTargetMarker() {
        targetVisible = false;
        if (0 < objectiveCount && objectives[0][0] == missionIndex && objectives[0][1] == 2) {
            targetVisible = true;
            targetX = (byte) ((objectives[0][4] + objectives[0][6]) / 2);
            targetY = (byte) ((objectives[0][5] + objectives[0][7]) / 2);
        }
    }

    /**
     * Ends the active team's turn: the selected unit loses its points, objectives are checked, the
     * mission may advance or end, and the next team with moves starts. The return to the map runs
     * through beginPhase, or screen 52 when a new round starts.
     */
    public final void endTurn() {
        boolean newRound = false;
        if (teams[activeTeam].selected >= 0) {
            units[teams[activeTeam].selected].actionPoints = 0;
            teams[activeTeam].selected = -1;
        }
        // A round has passed once both teams are out of moves.
        if (teams[activeTeam].isTurnOver() && teams[(activeTeam + 1) % 2].isTurnOver()) {
            turnNumber++;
        }
        // failState is computed while missionIndex still names the mission just played.
        byte failState = nextObjectiveState();
        if (allObjectivesMet()) {
            if (multiplayer) {
                setScreen(43);
                return;
            }
            // Advancing needs a type 1 event with the next mission's number; without one the level
            // ends through failMission.
            if (!advanceEvent(1, missionIndex + 1)) {
                failMission();
                return;
            }
            missionIndex++;
            missionStartTurn = turnNumber;
            // Units waiting for this mission come into play.
            for (int i = 0; i < triggerCount; i++) {
                if (unitTriggers[i][1] == missionIndex) {
                    units[findUnitById(unitTriggers[i][0])].setState(0);
                }
            }
            updateTargetMarker();
            showCurrentEvent();
            missionAdvanced = true;
        }
        // A loss shows the matching type 3 or 4 event on screen 41; in multiplayer it goes to
        // screen 43.
        if (failState != 0) {
            if (multiplayer) {
                setScreen(43);
                return;
            }
            advanceEvent(failState, missionIndex);
            showCurrentEvent();
            setScreen(41);
            return;
        }
        boolean autoEnd = teams[activeTeam].autoEnd;
        boolean skipped = false;
        // Hands over to the other team, falling back if it has no moves. If neither has moves,
        // both are reset and a random team starts a new round; if beginTurn returns below 0, the
        // other team begins instead.
        activeTeam = (activeTeam + 1) % 2;
        if (teams[activeTeam].isTurnOver()) {
            activeTeam = (activeTeam + 1) % 2;
            skipped = true;
        }
        if (teams[activeTeam].isTurnOver()) {
            teams[0].resetTurn();
            teams[1].resetTurn();
            activeTeam = randomInt(100) % 2;
            newRound = true;
            skipped = false;
        }
        if (teams[activeTeam].beginTurn() < 0) {
            activeTeam = (activeTeam + 1) % 2;
            teams[activeTeam].beginTurn();
        } else if (skipped) {
            // A team that moves again because the other was out keeps the autoEnd setting of the
            // turn just ended.
            teams[activeTeam].autoEnd = autoEnd;
        }
        localTeam = multiplayer ? teams[activeTeam].playerIndex : 0;
        cursorMode = 1;
        if (newRound) {
            setScreen(52);
            return;
        }
        beginPhase();
    }

    /**
     * Applies a key to the menu of the current screen: 4 and 8 move the selection, 16 activates
     * the item named by firstText + selected.
     */
    private void handleMenuKey(short key) {
        Menu menu;
        switch (screen) {
            case 1:
                menu = mainMenu;
                break;
            case 21:
                menu = settingsMenu;
                break;
            case 22:
                menu = pauseMenu;
                break;
            case 24:
                menu = modeMenu;
                break;
            case 36:
                menu = levelMenu;
                break;
            case 47:
                menu = commandMenu;
                break;
            case 51:
                menu = missionMenu;
                break;
            default:
                return;
        }
        // back keys pick the menu's last item (the first one in the pause menu)
        if ((key == 64 || (key & 0x400) != 0) && menu != mainMenu) {
            key = 16;
            if (menu == pauseMenu) {
                // firstText - 9 is index 0 in the pause menu, built with firstText 9, so back
                // resumes the game.
                menu.selected = menu.firstText - 9;
            } else {
                menu.selected = menu.itemCount - 1;
            }
        }
        // Key 32 in the pause menu also resumes.
        if (key == 32 && menu == pauseMenu) {
            key = 16;
            menu.selected = menu.firstText - 9;
        }
        switch (key) {
            case 4:
                menu.moveSelection(true);
                screenDirty = true;
                if (screen == 47) {
                    showWeaponText();
                    return;
                }
                break;
            case 8:
                menu.moveSelection(false);
                screenDirty = true;
                if (screen == 47) {
                    showWeaponText();
                    return;
                }
                break;
            case 16:
                screenDirty = true;
                switch (screen) {
                    case 1:
                        switch (mainMenu.firstText + mainMenu.selected) {
                            case 19:
                                setScreen(5);
                                return;
                            case 20:
                                setScreen(24);
                                return;
                            case 21:
                                multiplayer = false;
                                level = maxLevel;
                                titleIndex = 130 + level - 1;
                                font.setScroll(0);
                                setScreen(33);
                                return;
                            case 22:
                                setScreen(27);
                                return;
                            case 23:
                                setScreen(6);
                                return;
                            case 24:
                                setScreen(21);
                                return;
                            case 25:
                                setScreen(7);
                                return;
                            case 26:
                                setScreen(38);
                                return;
                            default:
                                return;
                        }
                    case 21:
                        switch (settingsMenu.firstText + settingsMenu.selected) {
                            case 35:
                            case 36:
                                // Each setting is a pair of items with one visible; selecting
                                // swaps them, flips the flag and moves the selection onto the
                                // newly visible twin. Example: music on shows 35, and selecting it
                                // hides 35, shows 36 and moves the selection to 36.
                                settingsMenu.setHidden(35, musicEnabled);
                                musicEnabled = !musicEnabled;
                                stopSound(currentSound);
                                settingsMenu.setHidden(36, musicEnabled);
                                if (musicEnabled) {
                                    settingsMenu.selected--;
                                } else {
                                    settingsMenu.selected++;
                                }
                                layoutMenu(settingsMenu, 93);
                                return;
                            case 37:
                            case 38:
                                settingsMenu.setHidden(37, vibrationEnabled);
                                vibrationEnabled = !vibrationEnabled;
                                settingsMenu.setHidden(38, vibrationEnabled);
                                if (vibrationEnabled) {
                                    settingsMenu.selected--;
                                } else {
                                    settingsMenu.selected++;
                                }
                                layoutMenu(settingsMenu, 93);
                                return;
                            case 39:
                            case 40:
                                settingsMenu.setHidden(39, soundEnabled);
                                soundEnabled = !soundEnabled;
                                settingsMenu.setHidden(40, soundEnabled);
                                if (soundEnabled) {
                                    settingsMenu.selected--;
                                } else {
                                    settingsMenu.selected++;
                                }
                                layoutMenu(settingsMenu, 93);
                                return;
                            case 41:
                                setScreen(1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 22:
                        switch (pauseMenu.firstText + pauseMenu.selected) {
                            case 9:
                                setScreen(5);
                                return;
                            case 10:
                                endTurn();
                                return;
                            case 11:
                                setScreen(28);
                                return;
                            case 12:
                                reviewObjectives();
                                setScreen(29);
                                return;
                            case 13:
                                setScreen(34);
                                return;
                            case 14:
                                setScreen(26);
                                return;
                            case 15:
                                setScreen(46);
                                return;
                            case 16:
                                setScreen(1);
                                return;
                            case 17:
                                noActiveGame = true;
                                setScreen(42);
                                return;
                            case 18:
                                setScreen(31);
                                return;
                            default:
                                return;
                        }
                    case 24:
                        switch (modeMenu.firstText + modeMenu.selected) {
                            case 27:
                                multiplayer = false;
                                level = 1;
                                if (continueGame) {
                                    startContinueGame();
                                    return;
                                }
                                setScreen(36);
                                return;
                            case 28:
                                if (continueGame) {
                                    multiplayer = true;
                                    startContinueGame();
                                    return;
                                }
                                setScreen(51);
                                return;
                            case 29:
                                multiplayer = false;
                                return;
                            case 30:
                                continueGame = false;
                                setScreen(1);
                                return;
                            default:
                                return;
                        }
                    case 36:
                        // Item 34 goes back; the others start level 1 with intro text 130,
                        // remembering the pick in levelChoice.
                        if (levelMenu.firstText + levelMenu.selected == 34) {
                            setScreen(24);
                            return;
                        }
                        titleIndex = 130;
                        font.setScroll(0);
                        setScreen(33);
                        levelChoice = levelMenu.selected;
                        return;
                    case 47:
                        teams[activeTeam].chooseWeapon(commandMenu.selected);
                        setScreen(5);
                        return;
                    case 51:
                        if (missionMenu.firstText + missionMenu.selected == 59) {
                            setScreen(24);
                            return;
                        }
                        // Items 56 to 58 choose chapters 0 to 2, with titles 127 to 129.
                        chapterIndex = (byte) missionMenu.selected;
                        multiplayer = true;
                        titleIndex = 127 + chapterIndex;
                        font.setScroll(0);
                        setScreen(33);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Tile index to pixel offset inside the tileset image. Example: tileset 0 has 5 tiles per row,
     * so tile 7 sits at column 2, row 1, offset 44, 22.
     */
    private int tileImageX(int col, int row) {
        return tileData[col][row][1] % tilesPerRow[tileData[col][row][0]] * 22;
    }

    private int tileImageY(int col, int row) {
        return tileData[col][row][1] / tilesPerRow[tileData[col][row][0]] * 22;
    }

    /**
     * Same on the minimap tileset, 10 pixels per tile.
     */
    private int miniTileX(int col, int row) {
        return tileData[col][row][1] % tilesPerRow[tileData[col][row][0]] * 10;
    }

    private int miniTileY(int col, int row) {
        return tileData[col][row][1] / tilesPerRow[tileData[col][row][0]] * 10;
    }

    /**
     * Frees map and minimap tilesets 0, 2 and 3 and both faces, keeping tileset 1 in slots 17 and
     * 23. The pause gives the collector time before new images load.
     */
    private void releaseImages() {
        for (int i = 0; i < 4; i++) {
            if (i != 1) {
                images[22 + i] = null;
                images[16 + i] = null;
            }
        }
        images[20] = null;
        images[21] = null;
        System.gc();
        try {
            Thread.sleep(500L);
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Loads a level file and its images, then places camera and cursor. Example: cursor and box
     * start at 66, 66, and the final setCursorPosition(66, 22) lifts both to y 22, tile 3, 1.
     */
    private void loadLevel(String path) {
        releaseImages();
        loadMap(path);
        try {
            if (soundPlayers[currentSound] != null) {
                soundPlayers[currentSound].stop();
                soundPlayers[currentSound].deallocate();
            }
            loadImages(22 + tileset, 1);
            loadImages(16 + tileset, 1);
            int face = 20;
            if (level > 5) {
                face = 21;
            }
            if (!multiplayer) {
                // Faces load only in the campaign: 20 up to level 5, 21 after.
                loadImages(face, 1);
            }
        } catch (Exception e1) {}
        mapPixelWidth = mapWidth * 22;
        mapPixelHeight = mapHeight * 22;
        // Camera bounds; the clamps test for negatives first, so a map narrower or shorter than
        // the screen keeps the camera at 0.
        maxCameraX = mapPixelWidth - 128;
        maxCameraY = mapPixelHeight - 160;
        scrollMargin = 7;
        scrollMargin /= 2;
        cursorX = 66;
        scrollX = 66;
        cursorY = 66;
        scrollY = 66;
        setCursorPosition(66, 22, 22);
    }

    /**
     * Clips to the cell and draws the tileset image shifted so the wanted tile lands there.
     * Reach-area cells get a line on each side whose neighbour is outside the area or off the map,
     * only on the local team's turn; tileset 2 uses a darker line.
     */
    private void drawTile(Graphics graphics, int col, int row, int x, int y) {
        graphics.setClip(x, y, 22, 22);
        graphics.drawImage(images[tileData[col][row][0] + 22], x - tileImageX(col, row), y - tileImageY(col, row), 0);
        if (reachable[col][row] > -1 && activeTeam == localTeam) {
            graphics.setColor(65280);
            if (tileset == 2) {
                graphics.setColor(34816);
            }
            if (getReachMark(col, row - 1) == -1) {
                graphics.drawLine(x, y, x + 22 - 1, y);
            }
            if (getReachMark(col - 1, row) == -1) {
                graphics.drawLine(x, y, x, y + 22 - 1);
            }
            if (getReachMark(col + 1, row) == -1) {
                graphics.drawLine(x + 22 - 1, y, x + 22 - 1, y + 22 - 1);
            }
            if (getReachMark(col, row + 1) == -1) {
                graphics.drawLine(x, y + 22 - 1, x + 22 - 1, y + 22 - 1);
            }
        }
    }

    /**
     * Draws one unit with shadow, selection ellipse, sprite, attack effect, a marker when out of
     * points, and the path preview when selected.
     */
    private void drawUnit(Graphics graphics, Unit unit) {
        Team team = teams[activeTeam];
        int x = unit.pixelX - cameraX;
        int y = unit.pixelY - cameraY;
        int type = unit.type;
        int shadowOffset = -26;
        // State 60 draws nothing but, for type 6, a frame counting down with animTimer.
        if (unit.state == 60) {
            graphics.setClip(0, 0, 128, 160);
            if (unit.type == 6) {
                drawSpriteFrame(graphics, unit.pixelX - cameraX, unit.pixelY - cameraY, 1, 6 - unit.animTimer / 4 - 1);
            }
            return;
        }
        // Category 2 units draw 7 pixels higher unless neutral, in which case their shadow sits 7
        // pixels higher instead.
        if (unit.category == 2) {
            if (unit.team != 2) {
                y -= 7;
            } else {
                shadowOffset = -33;
            }
        }
        if (unit.category != 0) {
            graphics.setClip(0, 0, 128, 160);
            drawSpriteFrame(graphics, x + 1, y + 44 + shadowOffset, 1, 34);
        }
        graphics.setClip(0, 0, 128, 160);
        Unit selected = null;
        if (team.selected >= 0) {
            selected = units[team.selected];
        }
        if (unit == selected) {
            graphics.setColor(teams[selected.team].side == 1 ? 255 : 16711680);
            graphics.drawArc(x + 1, y + 11 * unit.size / 2 + 3, 22 * unit.size - 3, 11 * unit.size + 4 * (unit.size - 1), 0, 360);
        }
        int clipHeight = 32;
        if (unit.category == 0) {
            int col = unit.pixelX / 22;
            int row = unit.pixelY / 22;
            // dx and dy are 1 once the unit is past the middle of a cell, so the tile test uses
            // the cell it mostly covers.
            int dx = Math.abs(unit.pixelX % 22 / 11);
            int dy = Math.abs(unit.pixelY % 22 / 11);
            int tile = Math.abs(tileData[col + dx][row + dy][1]);
            // infantry standing in tall ground tiles is cut off lower
            if (tileData[col + dx][row + dy][0] == 0 && tile >= 0 && tile <= 6) {
                clipHeight = 23;
            }
            drawSpriteClipped(graphics, x, y, unitSpriteIds[type], unit.currentFrame(), clipHeight);
        }
        switch (type) {
            case 5:
            case 7:
                drawSpriteFrame(graphics, x, y, unitSpriteIds[type], unit.overlayFrame());
                break;
            default:
                break;
        }
        drawSpriteFrame(graphics, x, y, unitSpriteIds[type], unit.currentFrame());
        int state;
        // Attack effects in states 10, 200 and 140: effect 0 is a line fading as animTimer falls,
        // 1 and 2 draw a sprite at effectX, effectY held in quarter pixels, 1 switching to an
        // impact frame centred on the point once animTimer reaches 1, and 3 scatters 7 random
        // sparks round the target.
        if ((state = unit.state) == 10 || state == 200 || state == 140) {
            int effectX = unit.effectX - cameraX;
            int effectY = unit.effectY - cameraY;
            if (unit.muzzleFlash) {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16776960);
                graphics.fillRect(effectX, effectY, 2, 2);
            }
            graphics.setClip(0, 0, 128, 160);
            switch (unit.effectType) {
                case 0:
                    graphics.setColor(255 - (10 - unit.animTimer) * 8, 255 - (10 - unit.animTimer) * 25, 255 - (10 - unit.animTimer) * 25);
                    graphics.drawLine(effectX, effectY, unit.targetPixelX - cameraX, unit.targetPixelY - cameraY);
                    break;
                case 1:
                    if (unit.animTimer > 1) {
                        drawSpriteFrame(graphics, (unit.effectX >> 2) - cameraX, (unit.effectY >> 2) - cameraY, 1, 22 + unit.direction);
                        break;
                    }
                    drawSpriteFrame(graphics, (unit.effectX >> 2) - cameraX - 11, (unit.effectY >> 2) - cameraY - 11, 1, 7 + unit.effectFrame);
                    break;
                case 2:
                    drawSpriteFrame(graphics, (unit.effectX >> 2) - cameraX, (unit.effectY >> 2) - cameraY, 1, 14 + unit.direction);
                    break;
                case 3:
                    for (int i = 6; i >= 0; i--) {
                        graphics.setColor(200 + randomInt(50), 100 + randomInt(150), 0);
                        graphics.fillRect(unit.targetPixelX - cameraX - 7 + randomInt(14), unit.targetPixelY - cameraY - 7 + randomInt(14), 1 + randomInt(2), 1 + randomInt(2));
                    }
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, 0, 128, 160);
        if (unit.actionPoints == 0) {
            drawSpriteFrame(graphics, unit.pixelX - cameraX + 2, unit.pixelY - cameraY + 2, 1, 1);
        }
        if (unit == selected) {
            int offset = 11 + 11 * (unit.size - 1);
            if (cursorDirection == 0 && (multiplayer || activeTeam != 1)) {
                // Nodes draw from the unit end toward path[0], the cursor cell, which shows the
                // points spent, actionPoints less the points left there. Example: 10 points with 4
                // left shows 6.
                for (int i = pathLength - 1; i >= 0; i--) {
                    if (i == 0) {
                        if (selected != null) {
                            font.drawNumber(graphics, selected.actionPoints - moveDistance[path[i][0]][path[i][1]], path[i][0] * 22 - cameraX + offset,
                                    path[i][1] * 22 - cameraY + offset - 4, 1);
                        }
                    } else {
                        drawSpriteFrame(graphics, path[i][0] * 22 - cameraX + offset - 3, path[i][1] * 22 - cameraY + offset - 3, 1, 0);
                    }
                }
            }
        }
    }

    /**
     * True when any cell of the unit's size by size footprint lies in the rectangle of cols by
     * rows cells starting at col, row.
     */
    private static boolean isUnitInRect(Unit unit, int col, int row, int cols, int rows) {
        for (int i = unit.size - 1; i >= 0; i--) {
            for (int j = unit.size - 1; j >= 0; j--) {
                int x = unit.tileX + i;
                int y = unit.tileY + j;
                if (x >= col && y >= row && x < col + cols && y < row + rows) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the visible 7 by 9 cells, fewer at the map edge, then in order barriers, entities,
     * ground units, the selected unit, category 2 units above them, health bars, range rings while
     * key 128 is held, the target marker, the large-unit box, the cursor, explosions and the
     * target count.
     */
    private void drawMap(Graphics graphics) {
        int firstCol = cameraX / 22;
        int firstRow = cameraY / 22;
        int cols = 7;
        int rows = 9;
        int screenX = -cameraX % 22;
        int screenY = -cameraY % 22;
        if (firstCol + 7 >= mapWidth) {
            cols = mapWidth - firstCol;
        }
        if (firstRow + 9 >= mapHeight) {
            rows = mapHeight - firstRow;
        }
        Team team = teams[activeTeam];
        for (int col = firstCol; col < firstCol + cols; col++) {
            for (int row = firstRow; row < firstRow + rows; row++) {
                drawTile(graphics, col, row, screenX, screenY);
                screenY += 22;
            }
            screenY = -cameraY % 22;
            screenX += 22;
        }
        graphics.setColor(251, 255, 189);
        for (int i = 0; i < barrierCount; i++) {
            int from = barriers[i][0];
            int to = barriers[i][1];
            int row = barriers[i][2];
            // Barriers draw while active and within one cell of the view, as horizontal lines
            // across their columns.
            if (barriers[i][4] == 1 && (from >= firstCol - 1 && from < firstCol + cols + 1 || to >= firstCol - 1 && to < firstCol + cols + 1) && row >= firstRow - 1
                    && row < firstRow + rows + 1) {
                graphics.setClip(0, 0, 128, 160);
                int lines = barriers[i][5] == 1 ? 5 : 4;
                int startX = tileToPixelX(from) - cameraX;
                int endX = tileToPixelX(to) - cameraX;
                int lineY = tileToPixelY(row) - cameraY;
                for (int k = 0; k < lines; k++) {
                    graphics.drawLine(startX + 6, lineY + lineOffsets[k], endX + 15, lineY + lineOffsets[k]);
                }
            }
        }
        for (int i = 0; i < entityCount; i++) {
            int col = entities[i][1];
            int row = entities[i][2];
            // Templates 11 and 12, the explosions, are skipped here and drawn over the cursor at
            // the end.
            if (entities[i][0] < 11 && col >= firstCol - 1 && row >= firstRow - 1 && col < firstCol + cols + 1 && row < firstRow + rows + 1) {
                drawSpriteFrame(graphics, tileToPixelX(col) - cameraX, tileToPixelY(row) - cameraY, entities[i][5], entities[i][6]);
            }
        }
        for (int i = unitCount - 1; i >= 0; i--) {
            Unit unit;
            if ((unit = units[i]).state != 70 && unit.category != 2 && i != team.selected && isUnitInRect(unit, firstCol, firstRow, cols, rows)) {
                drawUnit(graphics, unit);
            }
        }
        Unit selected;
        if (team.selected >= 0 && (selected = units[team.selected]).state != 60 && selected.state != 70) {
            drawUnit(graphics, selected);
        }
        for (int i = unitCount - 1; i >= 0; i--) {
            Unit unit;
            if ((unit = units[i]).state != 70 && unit.category == 2 && i != team.selected && isUnitInRect(unit, firstCol, firstRow, cols, rows)) {
                drawUnit(graphics, unit);
            }
        }
        graphics.setClip(0, 0, 128, 160);
        for (int i = unitCount - 1; i >= 0; i--) {
            Unit unit;
            // Health bars use the view window shifted down one row.
            if ((unit = units[i]).state != 60 && unit.state != 70 && isUnitInRect(unit, firstCol, firstRow + 1, cols, rows)) {
                drawUnitHud(graphics, unit);
            }
        }
        int inspected;
        Unit shooter;
        if ((keysDown & 0x80) != 0 && activeTeam == localTeam && (inspected = inspectedUnit()) >= 0 && (shooter = units[inspected]).state != 70) {
            // range rings of the inspected unit and marks on enemies inside them
            Team enemies = teams[units[inspected].team].opponent();
            graphics.setColor(16711680);
            for (int u = enemies.firstUnit; u < enemies.firstUnit + enemies.unitCount; u++) {
                Unit enemy;
                if ((enemy = units[u]).state != 70) {
                    for (int ring = 0; ring < 3; ring++) {
                        // Each enemy gets a mark in the colour of the smallest range it is inside;
                        // enemies beyond all three get none.
                        if (shooter.distanceSq(enemy) < rangeSquared[ring]) {
                            int ex = enemy.pixelX - cameraX;
                            int ey = enemy.pixelY - cameraY;
                            if (enemy.size > 1) {
                                ex += 11;
                                ey += 11;
                            }
                            drawSelectRing(graphics, ex, ey, ring);
                            break;
                        }
                    }
                }
            }
            graphics.setClip(0, 0, 128, 160);
            // Rings are centred on the unit; for size 1 the drawn radius is the range less 11, 77
            // for ring 0, and size 2 units draw the full range centred 11 pixels further in.
            int ringOffset = -11;
            int centerX = shooter.pixelX - cameraX + 11;
            int centerY = shooter.pixelY - cameraY + 11;
            if (shooter.size > 1) {
                ringOffset += 11;
                centerX += 11;
                centerY += 11;
            }
            for (int ring = 0; ring < 3; ring++) {
                int diameter = rangeRadii[ring] + rangeRadii[ring] + ringOffset + ringOffset;
                graphics.setColor(rangeColors[ring]);
                graphics.drawArc(centerX - rangeRadii[ring] - ringOffset, centerY - rangeRadii[ring] - ringOffset, diameter, diameter, 0, 360);
            }
        }
        if (targetVisible && targetX >= firstCol - 1 && targetY >= firstRow - 1 && targetX < firstCol + cols + 1 && targetY < firstRow + rows + 1 && unitIndexAt(targetX, targetY) == -1) {
            graphics.setColor(0);
            int markX = tileToPixelX(targetX) - cameraX;
            int markY = tileToPixelY(targetY) - cameraY;
            graphics.drawArc(markX + pulseOffset, markY + 4 + pulseOffset, 22 - (pulseOffset << 1), 14 - (pulseOffset << 1), 0, 360);
            graphics.drawLine(markX + 11, markY + 2 + pulseOffset, markX + 11, markY + 22 - 2 - pulseOffset);
            graphics.drawLine(markX + pulseOffset - 2, markY + 11, markX + 22 - pulseOffset + 2, markY + 11);
            graphics.setColor(16711680);
            markX--;
            markY--;
            graphics.drawArc(markX + pulseOffset, markY + 4 + pulseOffset, 22 - (pulseOffset << 1), 14 - (pulseOffset << 1), 0, 360);
            graphics.drawLine(markX + 11, markY + 2 + pulseOffset, markX + 11, markY + 22 - 2 - pulseOffset);
            graphics.drawLine(markX + pulseOffset - 2, markY + 11, markX + 22 - pulseOffset + 2, markY + 11);
            if (now - lastPulseTime > 100L) {
                if (pulseDirection == 1) {
                    pulseOffset++;
                    if (pulseOffset == 4) {
                        pulseOffset = 2;
                        pulseDirection = -1;
                    }
                } else {
                    pulseOffset--;
                    if (pulseOffset == 0) {
                        pulseOffset = 2;
                        pulseDirection = 1;
                    }
                }
                lastPulseTime = now;
            }
        }
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 128, 160);
        int selectedIndex = teams[activeTeam].selected;
        graphics.setClip(0, 0, 128, 160);
        // Large selected units show a 44 pixel box at scrollX, scrollY, with a black shadow one
        // pixel off.
        if (cursorMode != 0 && selectedIndex >= 0 && units[selectedIndex].size > 1) {
            drawOutline(graphics, scrollX - cameraX + 1, scrollY - cameraY + 1, 44, 44, 10, 0);
            drawOutline(graphics, scrollX - cameraX, scrollY - cameraY, 44, 44, 10, 16777215);
        }
        // The cursor shows on the local turn, or whenever it is a ring.
        if (activeTeam == localTeam || cursorMode == 2) {
            int x = cursorX - cameraX;
            int y = cursorY - cameraY;
            switch (cursorMode) {
                case 0:
                    break;
                case 2:
                    drawSelectRing(graphics, x, y, ringColor);
                    break;
                case 3: {
                    // Twelve-frame cycle: the angle steps 15 degrees every two frames, 0 to 75.
                    spinFrame = (spinFrame + 1) % 12;
                    int angle = spinFrame / 2 * 15;
                    graphics.setColor(0);
                    for (int a = 0; a < 360; a += 90) {
                        graphics.drawArc(cursorX - cameraX + 1, cursorY - cameraY + 1, 22, 22, a + angle, 35);
                    }
                    graphics.setColor(16776960);
                    for (int a = 0; a < 360; a += 90) {
                        graphics.drawArc(cursorX - cameraX, cursorY - cameraY, 22, 22, a + angle, 35);
                    }
                    break;
                }
                default:
                    drawOutline(graphics, cursorX - cameraX - cursorAnim + 1, cursorY - cameraY - cursorAnim + 1, 22 + cursorAnim + cursorAnim, 22 + cursorAnim + cursorAnim, 5, 0);
                    drawOutline(graphics, cursorX - cameraX - cursorAnim, cursorY - cameraY - cursorAnim, 22 + cursorAnim + cursorAnim, 22 + cursorAnim + cursorAnim, 5, 65280);
                    break;
            }
        }
        for (int i = 0; i < entityCount; i++) {
            if (entities[i][0] == 11 || entities[i][0] == 12) {
                int x = tileToPixelX(entities[i][1]) - cameraX;
                int y = tileToPixelY(entities[i][2]) - cameraY;
                // The counter in column 6 runs 0 to 3, giving frames 2 to 5 for template 11 and 7
                // to 10 for template 12.
                int frame = 2 + entities[i][6] / 1;
                if (entities[i][0] == 12) {
                    frame += 5;
                }
                drawSpriteFrame(graphics, x, y, entities[i][5], frame);
            }
        }
        // Target count beside its icon while the local team has a target.
        if (screen == 5 && attackTarget >= 0 && activeTeam == localTeam) {
            graphics.setClip(0, 0, 128, 160);
            drawSpriteFrame(graphics, 90, 130, 0, 8);
            font.drawNumber(graphics, attackCount, 104 - font.numberWidth(attackCount) / 2, 138, 4);
        }
    }

    /**
     * Like drawSpriteFrame, but cut at maxHeight below y. Example: a frame at offset 5 with height
     * 30 and maxHeight 23 draws 18 rows.
     */
    private void drawSpriteClipped(Graphics graphics, int x, int y, int sheet, int frame, int maxHeight) {
        int left = x + spriteRects[sheet][frame][0];
        int top = y + spriteRects[sheet][frame][1];
        int height;
        if ((height = spriteRects[sheet][frame][3]) + spriteRects[sheet][frame][1] > maxHeight) {
            height = maxHeight - spriteRects[sheet][frame][1];
        }
        graphics.setClip(left, top, spriteRects[sheet][frame][2], height);
        graphics.drawImage(images[spriteSheetIds[sheet]], left - spriteRects[sheet][frame][4], top - spriteRects[sheet][frame][5], 0);
    }

    /**
     * Clips to the frame rectangle and draws the whole sheet image shifted so only that frame
     * shows.
     */
    private void drawSpriteFrame(Graphics graphics, int x, int y, int sheet, int frame) {
        int left = x + spriteRects[sheet][frame][0];
        int top = y + spriteRects[sheet][frame][1];
        graphics.setClip(left, top, spriteRects[sheet][frame][2], spriteRects[sheet][frame][3]);
        graphics.drawImage(images[spriteSheetIds[sheet]], left - spriteRects[sheet][frame][4], top - spriteRects[sheet][frame][5], 0);
    }

    /**
     * Intersects with the current clip instead of replacing it, so minimap sprites stay inside the
     * minimap window.
     */
    private void clipSpriteFrame(Graphics graphics, int x, int y, int sheet, int frame) {
        int left = x + spriteRects[sheet][frame][0];
        int top = y + spriteRects[sheet][frame][1];
        graphics.clipRect(left, top, spriteRects[sheet][frame][2], spriteRects[sheet][frame][3]);
        graphics.drawImage(images[spriteSheetIds[sheet]], left - spriteRects[sheet][frame][4], top - spriteRects[sheet][frame][5], 0);
    }

    /**
     * Bars above the unit: health over a black strip 22 times size wide, scaled by health /
     * maxHealth in the side's colour, and action points as ticks 2 pixels apart. In state 50 a
     * popup rises by effectY with text 113 or popupValue, and flag 2 adds a second panel with text
     * 112 while the unit has health.
     */
    private void drawUnitHud(Graphics graphics, Unit unit) {
        graphics.setColor(0);
        int x = unit.pixelX - cameraX;
        int y = unit.pixelY - cameraY;
        graphics.fillRect(x + 1, y - 3, 22 * unit.size, 3);
        switch (teams[unit.team].side) {
            case 0:
                graphics.setColor(11272192);
                break;
            case 1:
                graphics.setColor(172);
                break;
            case 2:
                graphics.setColor(11184810);
                break;
            default:
                break;
        }
        // Example: a size 1 unit at 5 of 10 health gets 21 * 5 / 10 = 10 pixels.
        graphics.fillRect(x + 1, y - 3, (unit.size * 22 - 1) * unit.health / Unit.maxHealth[unit.type], 3);
        graphics.setColor(16776960);
        graphics.setColor(0);
        graphics.fillRect(x + 1, y - 6, unit.maxActionPoints() * 2, 3);
        graphics.setColor(16776960);
        for (int i = 0; i < unit.actionPoints; i++) {
            if (i == unit.actionPoints) {
                graphics.setColor(0);
            }
            graphics.fillRect(x + i * 2 + 1, y - 6, 1, 3);
        }
        if (unit.state == 50) {
            int panel = 0;
            int popupY = y - unit.effectY;
            if ((unit.popupFlags & 1) != 0) {
                panel = 1;
            }
            if ((unit.popupFlags & 4) != 0) {
                drawPanel(graphics, x - 2, popupY - 2, font.textWidth(113) + 4, font.lineHeight + 4, panel);
                font.drawText(graphics, 113, x, popupY, 0);
            } else {
                drawPanel(graphics, x - 2, popupY - 2, font.numberWidth(unit.popupValue) + 4, font.lineHeight + 4, panel);
                font.drawNumber(graphics, unit.popupValue, x, popupY, 0);
            }
            graphics.setClip(0, 0, 128, 160);
            if ((unit.popupFlags & 2) != 0 && unit.health > 0) {
                x += 8;
                int secondY = popupY + (font.lineHeight + 4);
                drawPanel(graphics, x - 2, secondY - 2, font.textWidth(113) + 4, font.lineHeight + 4, 2);
                font.drawText(graphics, 112, x, secondY, 0);
                graphics.setClip(0, 0, 128, 160);
            }
        }
    }

    /**
     * Two circles and a cross, the outer circle growing and the inner shrinking with cursorAnim.
     */
    private void drawSelectRing(Graphics graphics, int x, int y, int colorIndex) {
        graphics.setColor(rangeColors[colorIndex]);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawArc(x + cursorAnim + 6, y + cursorAnim + 6, 22 - cursorAnim - cursorAnim - 12, 22 - cursorAnim - cursorAnim - 12, 0, 360);
        graphics.drawArc(x - cursorAnim + 4, y - cursorAnim + 4, 22 + cursorAnim + cursorAnim - 8, 22 + cursorAnim + cursorAnim - 8, 0, 360);
        graphics.drawLine(x + cursorAnim, y + 11, x - cursorAnim + 22, y + 11);
        graphics.drawLine(x + 11, y + cursorAnim, x + 11, y + 22 - cursorAnim);
    }

    /**
     * Passes on the bits that changed since the last call, then remembers the new state.
     */
    public final void updateKeyState(short keys) {
        handleDirectionKeys((short) (this.lastActions ^ keys));
        this.lastActions = keys;
    }

    /**
     * Glides the cursor 7 pixels a frame along cursorDirection. Once the direction keys no longer
     * match, each axis stops at the first position less than 7 pixels into a cell, snapping cursor
     * and box to the nearest tile. Example: released at x 29 moving right, it passes 36 and 43 and
     * at 50, where 50 mod 22 is 6, snaps to 44.
     */
    private void moveCursor(int margin) {
        cursorAnim = (int) (now / 150L % 3L);
        if ((cursorDirection & 0xf) != 0) {
            if ((cursorDirection & 1) != 0) {
                cursorX -= 7;
            } else if ((cursorDirection & 2) != 0) {
                cursorX += 7;
            }
            if ((cursorDirection & 4) != 0) {
                cursorY -= 7;
            } else if ((cursorDirection & 8) != 0) {
                cursorY += 7;
            }
            setCursorPosition(cursorX, cursorY, margin);
            if (cursorDirection != lastActions) {
                if (cursorX % 22 < 7 && cursorDirection != 0) {
                    cursorDirection &= ~1;
                    cursorDirection &= ~2;
                    cursorX = tileToPixelX(nearestColumn(cursorX));
                    scrollX = tileToPixelX(nearestColumn(scrollX));
                }
                if (cursorY % 22 < 7 && cursorDirection != 0) {
                    cursorDirection &= ~4;
                    cursorDirection &= ~8;
                    cursorY = tileToPixelY(nearestRow(cursorY));
                    scrollY = tileToPixelY(nearestRow(scrollY));
                }
            }
            // Cursor at rest: refresh the action and soft keys for the new cell.
            if (cursorDirection == 0) {
                updateCursorInfo();
            }
        }
    }

    public static final int sign(int value) {
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Steps the cursor toward a tile on both axes, landing exactly once within one step. Example:
     * from x 44 toward 66 with step 7 it goes 51, 58, then 66, returning true when both axes
     * arrive.
     */
    public final boolean moveCursorToward(int col, int row, int step) {
        int destX = tileToPixelX(col);
        int destY = tileToPixelY(row);
        int dirX = sign(destX - cursorX);
        int dirY = sign(destY - cursorY);
        int x = cursorX + step * dirX;
        int y = cursorY + step * dirY;
        if (Math.abs(destX - x) < step) {
            x = destX;
        }
        if (Math.abs(destY - y) < step) {
            y = destY;
        }
        setCursorPosition(x, y, 22);
        if (destX == x && destY == y) {
            return true;
        }
        return false;
    }

    /**
     * Rounds the cursor to the nearest tile, where pixelToColumn would round down.
     */
    public final void snapCursor() {
        cursorX = tileToPixelX(nearestColumn(cursorX));
        cursorY = tileToPixelY(nearestRow(cursorY));
    }

    public final void syncScroll() {
        scrollX = cursorX;
        scrollY = cursorY;
    }

    /**
     * Clamps the cursor to the map, drags the 2 by 2 box so the cursor stays inside it, then moves
     * the camera so the cursor keeps margin pixels from each edge. Example: margin 22 keeps
     * cursorX between cameraX + 22 and cameraX + 84.
     */
    public final void setCursorPosition(int x, int y, int margin) {
        cursorX = x;
        cursorY = y;
        cursorX = clampCursorX(cursorX);
        cursorY = clampCursorY(cursorY);
        if (cursorX < scrollX) {
            scrollX = cursorX;
        }
        if (cursorX > scrollX + 22) {
            scrollX = cursorX - 22;
        }
        if (cursorY < scrollY) {
            scrollY = cursorY;
        }
        if (cursorY > scrollY + 22) {
            scrollY = cursorY - 22;
        }
        if (cursorX - cameraX < margin) {
            cameraX = cursorX - margin;
        }
        if (cursorX > cameraX + 128 - margin - 22) {
            cameraX = cursorX - (128 - margin - 22);
        }
        if (cursorY - cameraY < margin) {
            cameraY = cursorY - margin;
        }
        if (cursorY > cameraY + 160 - margin - 22) {
            cameraY = cursorY - (160 - margin - 22);
        }
        cameraX = clampCameraX(cameraX);
        cameraY = clampCameraY(cameraY);
    }

    /**
     * ORs the changed direction bits into cursorDirection; starting from rest also resets the
     * cursor look and snaps it to a tile. A change on one side of an axis clears the opposite bit,
     * leaving one direction per axis.
     */
    private void handleDirectionKeys(short changed) {
        short before = this.cursorDirection;
        this.cursorDirection |= (short) (changed & 0xf);
        if (before == 0 && before != this.cursorDirection) {
            cursorMode = 1;
            snapCursor();
        }
        if ((changed & 1) != 0) {
            cursorDirection = (short) (cursorDirection & ~2);
        } else if ((changed & 2) != 0) {
            cursorDirection = (short) (cursorDirection & ~1);
        }
        if ((changed & 4) != 0) {
            cursorDirection = (short) (cursorDirection & ~8);
        } else if ((changed & 8) != 0) {
            cursorDirection = (short) (cursorDirection & ~4);
        }
    }

    private int clampCursorX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > mapPixelWidth - 22) {
            return mapPixelWidth - 22;
        }
        return x;
    }

    private int clampCursorY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > mapPixelHeight - 22) {
            return mapPixelHeight - 22;
        }
        return y;
    }

    /**
     * Limits the camera to the map and rounds odd values up to even, 31 to 32; the bounds
     * themselves are returned unrounded.
     */
    private int clampCameraX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > maxCameraX) {
            return maxCameraX;
        }
        return x + x % 2;
    }

    private int clampCameraY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > maxCameraY) {
            return maxCameraY;
        }
        return y + y % 2;
    }

    public static int tileToPixelX(int col) {
        return col * 22;
    }

    public static int tileToPixelY(int row) {
        return row * 22;
    }

    /**
     * Rounds to the nearest cell: 32 gives 1 and 33 gives 2, while pixelToColumn gives 1 for both.
     */
    private static int nearestColumn(int x) {
        return (x + 11) / 22;
    }

    private static int nearestRow(int y) {
        return (y + 11) / 22;
    }

    public static int pixelToColumn(int x) {
        return x / 22;
    }

    public static int pixelToRow(int y) {
        return y / 22;
    }

    private boolean isInsideMap(int col, int row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Terrain type for placing unit on a cell. With checkOccupied, a unit other than a non-neutral
     * layer 2 one, or a live entity, gives 0, impassable; without it, a category 2 mover is
     * blocked only by another non-neutral layer 2 unit. An active barrier on the cell gives 13,
     * otherwise the tile's own terrain.
     */
    private byte terrainFor(Unit unit, int col, int row, boolean checkOccupied) {
        if (isInsideMap(col, row)) {
            Unit other = unitAt(col, row);
            if (checkOccupied) {
                if (other != null && (other.layer() != 2 || other.team == 2)) {
                    return 0;
                }
                if (!isEmptyEntity(findEntity(col, row))) {
                    return 0;
                }
            } else if (other != null && other != unit && other.layer() == 2 && other.team != 2 && unit.category == 2) {
                return 0;
            }
            for (int i = barrierCount - 1; i >= 0; i--) {
                if (barriers[i][4] == 1 && row == barriers[i][2] && col >= barriers[i][0] && col <= barriers[i][1]) {
                    return 13;
                }
            }
        }
        return baseTerrain(col, row);
    }

    /**
     * The same with occupancy checked.
     */
    private byte terrainFor(Unit unit, int col, int row) {
        return terrainFor(unit, col, row, true);
    }

    /**
     * Looks the tile index up in its tileset's ranges. Example: tileset 0 tile 10 falls in 9 to
     * 23, terrain 1, which costs 2.
     */
    private byte baseTerrain(int col, int row) {
        if (!isInsideMap(col, row)) {
            return 0;
        }
        byte sheet = tileData[col][row][0];
        byte tile = tileData[col][row][1];
        int length = terrainTypes[sheet].length;
        for (int i = 0; i < length; i++) {
            if (tile >= terrainTypes[sheet][i][0] && tile < terrainTypes[sheet][i][1]) {
                return terrainTypes[sheet][i][2];
            }
        }
        return 0;
    }

    /**
     * Terrain 0 and 4 block; barrier terrain 13 passes here though it costs 1000.
     */
    public final boolean isPassable(Unit unit, int col, int row) {
        switch (terrainFor(unit, col, row)) {
            case 0:
            case 4:
                return false;
            default:
                return true;
        }
    }

    /**
     * Newest unit in play covering the cell, searching from the end.
     */
    public final int unitIndexAt(int col, int row) {
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].state != 70 && units[i].occupies(col, row)) {
                return i;
            }
        }
        return -1;
    }

    public final Unit unitAt(int col, int row) {
        int index;
        if ((index = unitIndexAt(col, row)) >= 0) {
            return units[index];
        }
        return null;
    }

    /**
     * Clears both maps to -1 and frees every open node. computeReach needs this first, since it
     * overwrites only cells holding -1 or a lower value than its new one.
     */
    public final void resetReachability() {
        reachStale = true;
        for (int col = mapWidth - 1; col >= 0; col--) {
            for (int row = mapHeight - 1; row >= 0; row--) {
                moveDistance[col][row] = -1;
                reachable[col][row] = -1;
            }
        }
        for (int i = openList.size() - 1; i >= 0; i--) {
            ((int[]) openList.elementAt(i))[2] = 1;
        }
    }

    public final byte getMoveDistance(int col, int row) {
        if (isInsideMap(col, row)) {
            return moveDistance[col][row];
        }
        return -1;
    }

    private byte getReachMark(int col, int row) {
        if (isInsideMap(col, row)) {
            return reachable[col][row];
        }
        return -1;
    }

    /**
     * Reads a level resource: a header of width, height, tileset in the top two bits and starting
     * side, one byte per tile row by row, counts, unit records for player, enemy and neutral teams
     * in that order, then entities, barriers, triggers, objectives and events. A read error stops
     * loading where it failed.
     */
    private void loadMap(String path) {
        try {
            aiTeam.reset();
            InputStream in = getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(in);
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            tileset = (stream.readByte() & 0xff) >> 6;
            byte firstSide = stream.readByte();
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    int tile = stream.readByte() & 0xff;
                    // Top two bits pick the tileset sheet, the low six the tile.
                    tileData[col][row][0] = (byte) (tile >> 6);
                    tileData[col][row][1] = (byte) (tile & 0x3f);
                    moveDistance[col][row] = -1;
                    reachable[col][row] = -1;
                }
            }
            unitCount = stream.readByte();
            byte playerCount = stream.readByte();
            byte enemyCount = stream.readByte();
            byte neutralCount = stream.readByte();
            entityCount = stream.readByte();
            barrierCount = stream.readByte();
            triggerCount = stream.readByte();
            // Teams own contiguous unit ranges: player from 0, enemy from playerCount, neutral
            // from playerCount + enemyCount; the enemy takes the other of the two sides.
            teams[0].setup(0, playerCount, (byte) 0, firstSide);
            if (multiplayer) {
                opponentTeam.setup(playerCount, enemyCount, (byte) 1, (byte) ((firstSide + 1) % 2));
                teams[1] = opponentTeam;
            } else {
                aiTeam.setup(playerCount, enemyCount, (byte) 1, (byte) ((firstSide + 1) % 2));
                teams[1] = aiTeam;
            }
            teams[2].setup(playerCount + enemyCount, neutralCount, (byte) 2, (byte) 2);
            int i;
            for (i = 0; i < playerCount; i++) {
                byte unitType = stream.readByte();
                byte unitX = stream.readByte();
                byte unitY = stream.readByte();
                byte unitId = stream.readByte();
                byte unitNumber = stream.readByte();
                byte unitHealth = stream.readByte();
                // Each unit record is type, x, y, id, number and health; a health above 0 replaces
                // the default and refills action points.
                units[i].setup(unitX, unitY, unitType, unitId, (byte) 0, unitNumber);
                if (unitHealth > 0) {
                    units[i].health = unitHealth;
                    units[i].actionPoints = units[i].fullActionPoints();
                }
            }
            AiTeam ai = null;
            if (!multiplayer) {
                ai = (AiTeam) teams[1];
            }
            for (; i < playerCount + enemyCount; i++) {
                byte unitType = stream.readByte();
                byte unitX = stream.readByte();
                byte unitY = stream.readByte();
                byte unitId = stream.readByte();
                byte unitNumber = stream.readByte();
                byte unitHealth = stream.readByte();
                units[i].setup(unitX, unitY, unitType, unitId, (byte) 1, unitNumber);
                if (unitHealth > 0) {
                    units[i].health = unitHealth;
                    units[i].actionPoints = units[i].fullActionPoints();
                }
                int slot = i - teams[1].firstUnit;
                if (!multiplayer) {
                    ai.units[slot] = units[i];
                }
                // Enemy records add an AI mode byte; modes 5 and 6 add a target and radius, and
                // modes 3 to 6 end with a waypoint pair, which other modes skip through continue.
                byte mode = stream.readByte();
                if (!multiplayer) {
                    ai.modes[slot] = mode;
                }
                switch (mode) {
                    case 3:
                    case 4:
                        break;
                    case 5: {
                        byte target = stream.readByte();
                        byte radius = stream.readByte();
                        ai.guardTargets[slot] = target;
                        ai.radius[slot] = radius;
                        break;
                    }
                    case 6: {
                        byte target = stream.readByte();
                        ai.followTargets[slot] = target;
                        byte radius = stream.readByte();
                        ai.radius[slot] = radius;
                        break;
                    }
                    default:
                        continue;
                }
                byte wayX = stream.readByte();
                byte wayY = stream.readByte();
                ai.waypoints[slot][0] = wayX;
                ai.waypoints[slot][1] = wayY;
            }
            // Units from here on are neutrals.
            combatUnitCount = i;
            for (; i < unitCount; i++) {
                byte unitType = stream.readByte();
                byte unitX = stream.readByte();
                byte unitY = stream.readByte();
                byte unitId = stream.readByte();
                byte unitNumber = stream.readByte();
                byte unitHealth = stream.readByte();
                units[i].setup(unitX, unitY, unitType, unitId, (byte) 2, unitNumber);
                if (unitHealth > 0) {
                    units[i].health = unitHealth;
                    units[i].actionPoints = units[i].fullActionPoints();
                }
                // Neutral records end with an active flag.
                units[i].active = stream.readByte() == 1;
            }
            for (int e = 0; e < entityCount; e++) {
                for (int k = 0; k <= 4; k++) {
                    entities[e][k] = stream.readByte();
                }
                // Entity records give columns 0 to 4, and the template fills 5 to 8.
                setEntityTemplate(e, entities[e][0]);
            }
            for (int b = 0; b < barrierCount; b++) {
                barriers[b][0] = stream.readByte();
                barriers[b][1] = stream.readByte();
                barriers[b][2] = stream.readByte();
                barriers[b][3] = stream.readByte();
                barriers[b][5] = stream.readByte();
                // Barriers start active; the style byte in [5] is read before.
                barriers[b][4] = 1;
            }
            for (int t = 0; t < triggerCount; t++) {
                unitTriggers[t][0] = stream.readByte();
                unitTriggers[t][1] = stream.readByte();
                // Trigger units start out of play until their mission.
                units[findUnitById(unitTriggers[t][0])].setState(70);
            }
            objectiveCount = stream.readByte();
            optionalCount = stream.readByte();
            // Each objective has its own byte length, padded with zeros to 8, followed by [3]
            // target bytes.
            objectiveTotal = (byte) (objectiveCount + optionalCount);
            for (int o = 0; o < objectiveTotal; o++) {
                byte length = stream.readByte();
                for (int k = 0; k < length; k++) {
                    objectives[o][k] = stream.readByte();
                }
                for (int k = length; k < 8; k++) {
                    objectives[o][k] = 0;
                }
                byte targetCount = objectives[o][3];
                for (int k = 0; k < targetCount; k++) {
                    objectiveTargets[o][k] = stream.readByte();
                }
            }
            turnNumber = 1;
            missionIndex = 1;
            missionStartTurn = turnNumber;
            updateTargetMarker();
            eventCount = stream.readByte();
            boolean hasEnding = false;
            if (eventCount > 0) {
                for (int e = 0; e < eventCount; e++) {
                    events[e][0] = stream.readByte();
                    events[e][1] = stream.readByte();
                    events[e][2] = stream.readByte();
                    events[e][3] = stream.readByte();
                    if (events[e][0] == 5) {
                        hasEnding = true;
                    }
                }
            }
            // A level without a type 5 event gets one whose stored text is 142 less the level's
            // offset, so showCurrentEvent shows text 142. Example level 1: -1 plus 143.
            if (!hasEnding) {
                eventCount++;
                events[eventCount - 1][0] = 5;
                events[eventCount - 1][1] = 0;
                events[eventCount - 1][2] = events[0][2];
                events[eventCount - 1][3] = 142 - levelTextOffsets[level - 1];
            }
            // Two fallback events follow, types 3 and 4 with value -1, shown as texts 140 and 141;
            // the added events copy events[0]'s style.
            eventCount += 2;
            events[eventCount - 2][0] = 3;
            events[eventCount - 2][1] = -1;
            events[eventCount - 2][2] = events[0][2];
            events[eventCount - 2][3] = 140;
            events[eventCount - 1][0] = 4;
            events[eventCount - 1][1] = -1;
            events[eventCount - 1][2] = events[0][2];
            events[eventCount - 1][3] = 141;
            eventIndex = -1;
            resumeEventIndex = -1;
            in.close();
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Index of the newest unit with this id, in play or not, or -1.
     */
    public final int findUnitById(int id) {
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unit with this number regardless of state, or null.
     */
    private Unit findUnitByNumber(int number) {
        for (int i = unitCount - 1; i >= 0; i--) {
            if (units[i].number == number) {
                return units[i];
            }
        }
        return null;
    }

    /**
     * Starts the preview at the target cell and walks back toward the unit through extendPath;
     * nothing is built when the cell is unreached or reachability is stale.
     */
    public final void buildPath(int col, int row) {
        pathLength = -1;
        if (!reachStale && moveDistance[col][row] != -1) {
            pathLength++;
            path[pathLength][0] = col;
            path[pathLength][1] = row;
            path[pathLength][2] = moveDistance[col][row];
            extendPath(path[pathLength]);
        }
    }

    // follows the largest remaining move budget back towards the unit
    private void extendPath(int[] node) {
        byte best = -1;
        int bestDirection = 0;
        byte here = moveDistance[node[0]][node[1]];
        // Only every second entry of Unit.directions is tried. Requiring a value above the current
        // cell's makes each step rise, so the walk ends, at the latest, on the unit's own cell,
        // which holds its full points.
        for (int d = Unit.directions.length - 2; d >= 0; d -= 2) {
            int col = node[0] + Unit.directions[d][0];
            int row = node[1] + Unit.directions[d][1];
            if (isInsideMap(col, row) && moveDistance[col][row] > best && moveDistance[col][row] > here) {
                best = moveDistance[col][row];
                bestDirection = d;
            }
        }
        if (best != -1) {
            pathLength++;
            path[pathLength][0] = node[0] + Unit.directions[bestDirection][0];
            path[pathLength][1] = node[1] + Unit.directions[bestDirection][1];
            path[pathLength][2] = best;
            extendPath(path[pathLength]);
        }
    }

    public final void computeReachFor(int unitIndex) {
        computeReach(units[unitIndex]);
    }

    /**
     * Spreads remaining points out from the unit in repeated passes over open nodes until a pass
     * changes nothing. A neighbour takes the current value less stepCost when that is 0 or more
     * and beats what it holds, and its footprint is marked in reachable. A node that improves
     * nothing is closed; improved cells get a fresh node rather than reopening one.
     */
    public final void computeReach(Unit unit) {
        int startX = unit.tileX;
        int startY = unit.tileY;
        // Frees all nodes before starting.
        for (int i = openList.size() - 1; i >= 0; i--) {
            ((int[]) openList.elementAt(i))[2] = 1;
        }
        int[] start = obtainNode(openList, 3);
        start[0] = startX;
        start[1] = startY;
        reachStale = false;
        // The start cell holds the full points, and its footprint is marked reachable too.
        moveDistance[startX][startY] = (byte) unit.actionPoints;
        for (int i = unit.size - 1; i >= 0; i--) {
            for (int j = unit.size - 1; j >= 0; j--) {
                reachable[startX + i][startY + j] = (byte) unit.actionPoints;
            }
        }
        int changed;
        do {
            changed = 0;
            for (int n = openList.size() - 1; n >= 0; n--) {
                int[] open;
                if ((open = (int[]) openList.elementAt(n))[2] != 1) {
                    boolean expanded = false;
                    for (int d = Unit.directions.length - 2; d >= 0; d -= 2) {
                        int col = open[0] + Unit.directions[d][0];
                        int row = open[1] + Unit.directions[d][1];
                        if (isInsideMap(col, row)) {
                            int remaining = moveDistance[open[0]][open[1]] - stepCost(unit, col, row);
                            if ((moveDistance[col][row] == -1 || moveDistance[col][row] < remaining) && remaining >= 0) {
                                changed++;
                                expanded = true;
                                moveDistance[col][row] = (byte) remaining;
                                for (int i = unit.size - 1; i >= 0; i--) {
                                    for (int j = unit.size - 1; j >= 0; j--) {
                                        reachable[col + i][row + j] = (byte) unit.actionPoints;
                                    }
                                }
                                int[] added = obtainNode(openList, 3);
                                added[0] = col;
                                added[1] = row;
                            }
                        }
                    }
                    if (!expanded) {
                        open[2] = 1;
                    }
                }
            }
        } while (changed != 0);
    }

    // reuses a finished node of the list or adds a new one
    private static int[] obtainNode(Vector list, int size) {
        int[] node = null;
        for (int i = list.size() - 1; i >= 0; i--) {
            int[] candidate;
            if ((candidate = (int[]) list.elementAt(i))[2] == 1) {
                node = candidate;
                break;
            }
        }
        if (node == null) {
            node = new int[size];
            list.addElement(node);
        }
        // 0 marks the node open; size matters only for new nodes.
        node[2] = 0;
        return node;
    }

    /**
     * Cost of putting the unit with its top-left on the cell. Non-neutral category 2 units ignore
     * occupancy. Units of size 2 or more take the highest cost in the 2 by 2 block, ignoring
     * occupancy on cells they already cover so they do not block themselves.
     */
    public final int moveCost(Unit unit, int col, int row, boolean checkOccupied) {
        boolean check = checkOccupied;
        if (unit.category == 2 && unit.team != 2) {
            check = false;
        }
        if (unit.size < 2) {
            return terrainCost(terrainFor(unit, col, row, check));
        }
        int worst = -1;
        for (int dx = 1; dx >= 0; dx--) {
            for (int dy = 1; dy >= 0; dy--) {
                int cost;
                if (unit.occupies(col + dx, row + dy)) {
                    cost = terrainCost(terrainFor(unit, col + dx, row + dy, false));
                } else {
                    cost = terrainCost(terrainFor(unit, col + dx, row + dy, check));
                }
                if (cost > worst) {
                    worst = cost;
                }
            }
        }
        return worst;
    }

    /**
     * Terrain outside 0 to 13 costs 10.
     */
    private static int terrainCost(int terrain) {
        int cost = 10;
        if (terrain >= 0 && terrain <= 13) {
            cost = terrainCosts[terrain];
        }
        return cost;
    }

    /**
     * Move cost with occupancy checked, after the terrain bonus.
     */
    private int stepCost(Unit unit, int col, int row) {
        return adjustedCost(unit, moveCost(unit, col, row, true));
    }

    /**
     * Subtracts the unit's terrainBonus with a floor of 1, or 2 for category 2. Example: cost 4
     * with bonus 3 gives 1, or 2 for category 2.
     */
    public static int adjustedCost(Unit unit, int cost) {
        int result;
        if ((result = cost - unit.terrainBonus) < 1) {
            result = 1;
        }
        if (unit.category == 2 && result < 2) {
            result = 2;
        }
        return result;
    }

    /**
     * Finds the next event of a type after eventIndex and moves there on success. Types 1 and 2
     * must also match value on the first one found, else nothing moves; type 3 skips events whose
     * value is set and different, so value -1 events match any mission; other types ignore value.
     * Type 2 is refused while soundEnabled is off.
     */
    private boolean advanceEvent(int type, int value) {
        if (type == 2 && !soundEnabled) {
            return false;
        }
        int i;
        // The empty loop ends on the first event of the type or at eventCount.
        for (i = eventIndex + 1; events[i][0] != type && i < eventCount; i++) {}
        for (; type == 3 && i < eventCount && events[i][1] >= 0 && value != events[i][1]; i++) {}
        if (i == eventCount) {
            return false;
        }
        if (type != 1 && type != 2 || value == events[i][1]) {
            eventIndex = i;
            return true;
        }
        return false;
    }

    /**
     * Prepares the current event: styles 3 and 4 reset their animation and hide the soft keys,
     * others set the text panel with soft keys 45 and 46. Types 3 and 4 use fixed texts 140 and
     * 141 and play sound 2.
     */
    private void showCurrentEvent() {
        int type = events[eventIndex][0];
        if (events[eventIndex][2] == 3) {
            bombardTime = 0L;
            bombardStep = 0;
            rightSoftKey = 42;
            leftSoftKey = 42;
            return;
        }
        if (events[eventIndex][2] == 4) {
            cameraPanning = true;
            focusUnit = units[findUnitById(events[eventIndex][3])];
            cursorMode = 0;
            rightSoftKey = 42;
            leftSoftKey = 42;
            return;
        }
        int text;
        if (type == 3) {
            playSound(2);
            text = 140;
        } else if (type == 4) {
            playSound(2);
            text = 141;
        } else {
            // Level texts are stored relative to levelTextOffsets. Example: level 2 with stored value 5
            // shows text 170.
            text = events[eventIndex][3] + levelTextOffsets[level - 1];
        }
        font.setText(text, 122, 68);
        font.setScroll(0);
        rightSoftKey = 46;
        leftSoftKey = 45;
    }

    /**
     * Runs and draws the current event during paint. Style 3 centres on the target and every 600
     * ms takes a step: steps 1 to 10 bombard a tile and remove two units, 11 to 16 wait, and step
     * 17, about 10 seconds in, moves to the level end event or ends the level. Style 4 glides to
     * focusUnit, destroys it, then after 4 seconds shows a type 3 event or screen 39. Other styles
     * draw the text panel with face 20 or 21 for styles 0 and 1.
     */
    private void drawEvent(Graphics graphics) {
        if (events[eventIndex][2] == 3) {
            setCursorPosition(tileToPixelX(targetX), tileToPixelY(targetY), 66);
            if (now - bombardTime > 600L) {
                bombardStep++;
                bombardTime = now;
                if (bombardStep > 10) {
                    if (bombardStep > 16) {
                        playSound(2);
                        if (advanceEvent(5, 0)) {
                            showCurrentEvent();
                            return;
                        }
                        failMission();
                    }
                    return;
                }
                bombardRandomTile();
                destroyFirstUnit();
                destroyFirstUnit();
            }
            return;
        }
        if (events[eventIndex][2] == 4) {
            if (cameraPanning) {
                if (moveCursorToward(focusUnit.tileX, focusUnit.tileY, 7)) {
                    focusUnit.health = 0;
                    focusUnit.hit(100, 0);
                    cameraPanning = false;
                    bombardTime = now;
                    return;
                }
            } else if (now - bombardTime > 4000L) {
                if (advanceEvent(3, missionIndex)) {
                    showCurrentEvent();
                    return;
                }
                noActiveGame = true;
                setScreen(39);
            }
            return;
        }
        drawTextPanel(graphics, -12, 62, 4);
        graphics.setClip(0, 0, 128, 160);
        int face;
        if (events[eventIndex][2] == 0) {
            face = 20;
        } else {
            if (events[eventIndex][2] != 1) {
                return;
            }
            face = 21;
        }
        graphics.drawImage(images[face], 118, 72, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Returns from a review to the event reviewObjectives saved.
     */
    private void resumeEvent() {
        if (resumeEventIndex >= 0) {
            eventIndex = resumeEventIndex;
            resumeEventIndex = -1;
        }
    }

    /**
     * Ends a review by returning to the saved event; otherwise moves eventIndex to the last event
     * of the run sharing the current type and value, stopping before a style 3 event. Example:
     * types 2, 2, 2, 5 with equal values from index 0 end at 2.
     */
    private void skipEventGroup() {
        int type = events[eventIndex][0];
        int value = events[eventIndex][1];
        if (resumeEventIndex >= 0) {
            eventIndex = resumeEventIndex;
            resumeEventIndex = -1;
            return;
        }
        do {
            eventIndex++;
        } while (type == events[eventIndex][0] && value == events[eventIndex][1] && events[eventIndex][2] != 3);
        eventIndex--;
    }

    private void showTurnResult() {
        cursorMode = 1;
        setScreen(52);
    }

    /**
     * Saves the current event and searches from the start for the current mission's type 1 event;
     * the loop ends only once one is found.
     */
    private void reviewObjectives() {
        resumeEventIndex = eventIndex;
        eventIndex = -1;
        // A type 1 search matches only the next type 1 event, so earlier missions' ones are
        // stepped over.
        while (!advanceEvent(1, missionIndex)) {
            eventIndex++;
        }
        showCurrentEvent();
    }

    /**
     * Ends the level: the type 5 event plays on screen 40 if there is one, otherwise the next
     * level starts directly.
     */
    private void failMission() {
        if (advanceEvent(5, 0)) {
            showCurrentEvent();
            targetVisible = false;
            setScreen(40);
            return;
        }
        reinforcePending = true;
        nextLevel();
    }

    /**
     * Picks a random cell among 5 by 6 from the camera's top-left and tests the two cells below
     * it: a live entity or unit there is destroyed instead of placing an explosion. The scan moves
     * on, wrapping, only while both are terrain 4; at the first cell where not, the inner break
     * repeats on each outer row without moving, and a rising explosion goes there.
     */
    private void bombardRandomTile() {
        int left = cameraX / 22;
        int top = cameraY / 22;
        int cols = 5;
        int rows = 6;
        if (left + 5 >= mapWidth) {
            cols = mapWidth - left;
        }
        if (top + 6 >= mapHeight) {
            rows = mapHeight - top;
        }
        int col = left + randomInt(cols);
        int row = top + randomInt(rows);
        int bottom = top + rows;
        for (int r = top; r < bottom; r++) {
            int right = left + cols;
            for (int c = left; c < right; c++) {
                if (destroyEntityAt(col, row + 1) || destroyEntityAt(col + 1, row + 1)) {
                    return;
                }
                if (destroyUnitAt(col, row + 1) || destroyUnitAt(col + 1, row + 1)) {
                    return;
                }
                if (baseTerrain(col, row + 1) != 4 && baseTerrain(col + 1, row + 1) != 4) {
                    break;
                }
                if (++col >= right) {
                    col = left;
                    if (++row >= bottom) {
                        row = top;
                    }
                }
            }
        }
        addEntity(col, row, true);
    }

    /**
     * Resets a live entity at the cell through resetEntity.
     */
    private boolean destroyEntityAt(int col, int row) {
        int index;
        if ((index = findEntity(col, row)) >= 0 && !isEmptyEntity(index)) {
            resetEntity(index);
            return true;
        }
        return false;
    }

    /**
     * Kills the unit in play at the cell if it still has health.
     */
    private boolean destroyUnitAt(int col, int row) {
        int index;
        if ((index = unitIndexAt(col, row)) >= 0 && units[index].health > 0) {
            units[index].health = 0;
            units[index].destroy();
            return true;
        }
        return false;
    }

    /**
     * Kills the lowest-index unit with health left; player units come first in the array.
     */
    private void destroyFirstUnit() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].health > 0) {
                units[i].health = 0;
                units[i].destroy();
                return;
            }
        }
    }

    /**
     * Black screen, framed box, a 111 pixel outline, and a clip of 110 by height for the minimap
     * cells.
     */
    private void drawMinimapFrame(Graphics graphics, int top, int height) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawFramedBox(graphics, 0, top, 128, height + 16 + 1, false);
        graphics.setClip(0, top, 128, 160);
        graphics.drawRect(8, 7 + top, 111, height + 1);
        graphics.setClip(9, 8 + top, 110, height);
    }

    /**
     * Builds a frame from images: corners 10, 9, 13 and 12, edges 14, 3, 8 and 11 tiled every 64
     * pixels, and when filled, images[4] tiled every 32 pixels inside. The edges assume corners 13
     * pixels wide, a top 8 and a bottom 10 pixels tall.
     */
    private void drawFramedBox(Graphics graphics, int x, int y, int width, int height, boolean filled) {
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(images[10], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[9], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawImage(images[13], x + width, y, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(images[12], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setClip(x + 13, y, width - 26, 8);
        int topEnd = width - 13;
        for (int i = 13; i < topEnd; i += 64) {
            graphics.drawImage(images[14], x + i, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(x + 13, y + height - 10, width - 26, 10);
        int bottomEnd = width - 13;
        for (int i = 13; i < bottomEnd; i += 64) {
            graphics.drawImage(images[3], x + i, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.setClip(x, y + 8, 13, height - 18);
        int leftEnd = height - 10;
        for (int i = 8; i < leftEnd; i += 64) {
            graphics.drawImage(images[8], x, y + i, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(x + width - 13, y + 8, 13, height - 18);
        int rightEnd = height - 10;
        for (int i = 8; i < rightEnd; i += 64) {
            graphics.drawImage(images[11], x + width, y + i, Graphics.TOP | Graphics.RIGHT);
        }
        if (filled) {
            graphics.setClip(x + 13, y + 8, width - 26, height - 18);
            int fillRight = x + width - 13;
            for (int fx = x + 13; fx < fillRight; fx += 32) {
                int fillBottom = y + height - 10;
                for (int fy = y + 8; fy < fillBottom; fy += 32) {
                    graphics.drawImage(images[4], fx, fy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Framed box 30 pixels larger than the font's text block; centred text when align is 1, else
     * left-aligned 15 pixels in, with arrows when the block can scroll either way.
     */
    private void drawTextPanel(Graphics graphics, int x, int y, int align) {
        int width = font.blockWidth + 30;
        int height = font.blockHeight + 30;
        drawFramedBox(graphics, x, y, width, height, true);
        if (align == 1) {
            font.drawTextBlock(graphics, x + width / 2, y + 15, 1);
        } else {
            font.drawTextBlock(graphics, x + 15, y + 15, 4);
        }
        graphics.setClip(0, 0, 128, 160);
        if (font.scroll > 0) {
            drawSpriteFrame(graphics, x + width - 20, y + 10, 0, 1);
        }
        if (font.scroll < font.maxScroll) {
            drawSpriteFrame(graphics, x + width - 20, y + height - 21, 0, 4);
        }
    }

    /**
     * One line of text in a framed box with 12 pixels of margin, centred on the point.
     */
    private void drawCenteredText(Graphics graphics, int text, int centerX, int centerY) {
        int width = font.textWidth(text);
        int height = font.lineHeight;
        drawFramedBox(graphics, centerX - width / 2 - 12, centerY - height / 2 - 12, width + 24, height + 24, true);
        font.drawText(graphics, text, centerX - width / 2, centerY - height / 2, 4);
    }

    /**
     * The font's current lines centred on the point in a framed box.
     */
    private void drawDialog(Graphics graphics, int centerX, int centerY) {
        int width = font.blockWidth;
        int height = font.visibleHeight();
        drawFramedBox(graphics, centerX - width / 2 - 10, centerY - height / 2 - 12, width + 20, height + 24, true);
        font.drawLines(graphics, centerX, centerY - height / 2, 0, font.lineCount, 1);
    }

    /**
     * Refreshes what the cursor cell means: hovered unit, the team's action there, the cursor look
     * and the soft keys. Phase 30 just hides the cursor.
     */
    public final void updateCursorInfo() {
        if (teams[activeTeam].phase == 30) {
            cursorMode = 0;
            return;
        }
        int col = pixelToColumn(cursorX);
        int row = pixelToRow(cursorY);
        int selected = teams[activeTeam].selected;
        hoverUnit = -1;
        hoverUnit = unitIndexAt(col, row);
        cursorAction = teams[activeTeam].actionAt(col, row);
        switch (cursorAction) {
            case 2:
                cursorMode = 3;
                break;
            case 4:
            case 6:
                cursorMode = 2;
                break;
            default:
                cursorMode = 1;
                break;
        }
        // Right soft key: 50 by default; 43 in phase 20 when another unit can be chosen and the
        // selection is untouched or missing; 45 or blank on team 1's turn in single player; 44
        // when targets exist outside phases 20 and 40.
        rightSoftKey = 50;
        int next;
        if ((next = teams[activeTeam].nextUnit(selected)) >= 0 && next != selected && teams[activeTeam].phase == 20) {
            if (selected >= 0 && units[selected].actionPoints == units[selected].fullActionPoints()) {
                rightSoftKey = 43;
            }
            if (selected < 0) {
                rightSoftKey = 43;
            }
        }
        if (!multiplayer && activeTeam == 1) {
            rightSoftKey = teams[activeTeam].autoEnd ? 42 : 45;
            leftSoftKey = 42;
            return;
        }
        // Counts targets by cycling findNextTarget from the current one until it comes round
        // again. Example: targets 9, 6 and 3 starting at 6 go 6, 3, 9, 6, a count of 3.
        attackTarget = findNextTarget(attackTarget);
        attackCount = 0;
        int target = attackTarget;
        if (attackTarget >= 0) {
            do {
                attackCount++;
                target = findNextTarget(target - 1);
            } while (attackTarget != target);
            if (teams[activeTeam].phase != 20 && teams[activeTeam].phase != 40) {
                rightSoftKey = 44;
            }
        }
    }

    /**
     * Searches down from index, wrapping to combatUnitCount - 1, for an enemy in play the selected
     * unit can target. Returns -1 with no selection or no target.
     */
    private int findNextTarget(int index) {
        int selected;
        if ((selected = teams[activeTeam].selected) < 0) {
            return -1;
        }
        int tried = 0;
        do {
            if (index < 0) {
                index = combatUnitCount - 1;
            }
            if (units[selected].team != units[index].team && units[index].state != 70 && units[selected].canTarget(units[index])) {
                return index;
            }
            index--;
            tried++;
        } while (tried < combatUnitCount);
        return -1;
    }

    /**
     * Draws one 10 pixel minimap cell from the minimap tileset, clipped to the minimap window.
     */
    private void drawTerrainTile(Graphics graphics, int col, int row, int originX, int originY) {
        graphics.setClip(9, 8, 110, 133);
        graphics.clipRect(col * 10 + originX, row * 10 + originY, 10, 10);
        graphics.drawImage(images[tileData[col][row][0] + 16], col * 10 - miniTileX(col, row) + originX, row * 10 - miniTileY(col, row) + originY, 0);
    }

    /**
     * Draws the minimap at 10 pixels a cell. In full mode it clears, frames and draws up to 13 by
     * 15 cells from the first visible one, then each unit in play as a dot in its side's colour.
     * In selectionOnly mode it redraws only the selected unit over its terrain, breathing with
     * cursorAnim. Entities with a minimap frame and the target blink every 500 ms against bare
     * terrain.
     */
    private void drawMinimap(Graphics graphics, int scale, int originX, int originY, boolean selectionOnly) {
        if (!selectionOnly) {
            int top = originY - 8;
            int height = mapHeight * 10;
            // First cell under the window's left and top edges; origins left of 9 or above 8 give
            // positive values.
            int firstCol = -(originX - 9) / 10;
            int firstRow = -top / 10;
            // Maps taller than 133 pixels fill the frame from the top.
            if (height > 133) {
                height = 133;
                top = 0;
            }
            graphics.setColor(1052688);
            graphics.fillRect(0, 0, 128, 160);
            drawMinimapFrame(graphics, top, height);
            if (firstCol < 0) {
                firstCol = 0;
            }
            if (firstRow < 0) {
                firstRow = 0;
            }
            for (int col = firstCol; col < firstCol + 13 && col < mapWidth; col++) {
                for (int row = firstRow; row < firstRow + 15 && row < mapHeight; row++) {
                    drawTerrainTile(graphics, col, row, originX, originY);
                }
            }
        }
        graphics.setClip(9, 8, 110, 133);
        for (int t = 0; t < 3; t++) {
            int first = teams[t].firstUnit;
            int end = first + teams[t].unitCount;
            if (teams[t].side == 0) {
                graphics.setColor(16711680);
            } else if (teams[t].side == 1) {
                graphics.setColor(255);
            } else {
                graphics.setColor(12303291);
            }
            for (int u = first; u < end; u++) {
                Unit unit;
                if ((unit = units[u]).state != 70) {
                    int x = originX + scale * unit.tileX;
                    int y = originY + scale * unit.tileY;
                    int grow = 0;
                    if (activeTeam == t && teams[t].selected == u) {
                        if (selectionOnly) {
                            for (int i = 0; i < unit.size; i++) {
                                for (int j = 0; j < unit.size; j++) {
                                    drawTerrainTile(graphics, unit.tileX + i, unit.tileY + j, originX, originY);
                                }
                            }
                            graphics.setClip(9, 8, 110, 133);
                        }
                        x += cursorAnim;
                        y += cursorAnim;
                        grow = -(cursorAnim + cursorAnim);
                    } else if (selectionOnly) {
                        continue;
                    }
                    graphics.fillArc(x, y, scale * units[u].size - 1 + grow, scale * units[u].size - 1 + grow, 0, 360);
                }
            }
        }
        graphics.setColor(1496854);
        for (int i = 0; i < entityCount; i++) {
            if (!isEmptyEntity(i) && entities[i][7] >= 0) {
                if (entities[i][4] == 1 && now / 500L % 2L == 0L) {
                    drawTerrainTile(graphics, entities[i][1], entities[i][2], originX, originY);
                } else if (entities[i][4] != 0 || !selectionOnly) {
                    graphics.setClip(9, 8, 110, 133);
                    clipSpriteFrame(graphics, originX + scale * entities[i][1], originY + scale * entities[i][2], 1, entities[i][7]);
                }
            }
        }
        graphics.setColor(11146892);
        if (targetVisible) {
            if (now / 500L % 2L == 1L) {
                graphics.setClip(9, 8, 110, 133);
                clipSpriteFrame(graphics, originX + scale * targetX, originY + scale * targetY, 1, 35);
            } else {
                drawTerrainTile(graphics, targetX, targetY, originX, originY);
            }
        }
        graphics.setClip(9, 8, 110, 133);
    }

    /**
     * Centres a map that fits, else scrolls the minimap in proportion to the camera; the shift
     * applies after the subtraction. Example: a 20 wide map has slack -90 and maxCameraX 312, so
     * camera 156 gives offset -45.
     */
    private void updateOffsets() {
        if (minimapSlackX > 0) {
            offsetX = 110 - 10 * mapWidth >> 1;
        } else {
            offsetX = cameraX * minimapSlackX / maxCameraX;
        }
        if (minimapSlackY > 0) {
            offsetY = 133 - 10 * mapHeight >> 1;
        } else {
            offsetY = cameraY * minimapSlackY / maxCameraY;
        }
    }

    /**
     * Writes one record with turn and event state, cursor, barrier flags and every entity column,
     * then each unit and team. loadGame reads the same order, and barrierCount comes from the
     * level file, so the level must be loaded before reading.
     */
    private void saveGame(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                store.deleteRecord(enumeration.nextRecordId());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(turnNumber);
            stream.writeInt(eventIndex);
            stream.writeInt(missionIndex);
            stream.writeInt(missionStartTurn);
            stream.writeInt(activeTeam);
            stream.writeInt(localTeam);
            stream.writeInt(levelChoice);
            stream.writeInt(unitCount);
            stream.writeInt(cursorX);
            stream.writeInt(cursorY);
            for (int i = 0; i < barrierCount; i++) {
                stream.writeInt(barriers[i][4]);
            }
            stream.writeInt(entityCount);
            for (int i = 0; i < entityCount; i++) {
                for (int k = 0; k < 9; k++) {
                    stream.writeInt(entities[i][k]);
                }
            }
            for (int i = 0; i < unitCount; i++) {
                units[i].save(stream);
            }
            for (int i = 0; i < 3; i++) {
                teams[i].save(stream);
            }
            store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Restores a saveGame record over a freshly loaded level, then rebuilds reachability for the
     * selected unit and the target marker. A missing record makes nextRecord throw; the trace
     * prints and the level stays as loaded.
     */
    private void loadGame(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(enumeration.nextRecord()));
            turnNumber = stream.readInt();
            eventIndex = stream.readInt();
            missionIndex = stream.readInt();
            missionStartTurn = stream.readInt();
            activeTeam = stream.readInt();
            localTeam = stream.readInt();
            levelChoice = stream.readInt();
            unitCount = stream.readInt();
            cursorX = stream.readInt();
            cursorY = stream.readInt();
            // The box moves first, so setCursorPosition drags it only as needed and brings the
            // camera onto the cursor.
            syncScroll();
            setCursorPosition(cursorX, cursorY, 22);
            for (int i = 0; i < barrierCount; i++) {
                barriers[i][4] = stream.readInt();
            }
            entityCount = stream.readInt();
            for (int i = 0; i < entityCount; i++) {
                for (int k = 0; k < 9; k++) {
                    entities[i][k] = stream.readInt();
                }
            }
            for (int i = 0; i < unitCount; i++) {
                units[i].load(stream);
            }
            for (int i = 0; i < 3; i++) {
                teams[i].load(stream);
            }
            store.closeRecordStore();
            resetReachability();
            if (teams[activeTeam].selected >= 0) {
                computeReachFor(teams[activeTeam].selected);
            }
            updateTargetMarker();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 42 draws nothing; other labels pick frames of sheet 0 at the bottom right.
     */
    private void drawRightSoftKey(Graphics graphics, int key) {
        graphics.setClip(0, 0, 128, 160);
        switch (key) {
            case 42:
                return;
            case 43:
            case 46:
                drawSpriteFrame(graphics, 110, 142, 0, 5);
                return;
            case 44:
                drawSpriteFrame(graphics, 110, 142, 0, 6);
                return;
            case 48:
                drawSpriteFrame(graphics, 110, 142, 0, 3);
                return;
            case 52:
                drawSpriteFrame(graphics, 110, 142, 0, 7);
                return;
            default:
                drawSpriteFrame(graphics, 110, 142, 0, 0);
                return;
        }
    }

    /**
     * 42 draws nothing; other labels pick frames of sheet 0 at the bottom left.
     */
    private void drawLeftSoftKey(Graphics graphics, int key) {
        graphics.setClip(0, 0, 128, 160);
        switch (key) {
            case 42:
                return;
            case 46:
                drawSpriteFrame(graphics, 2, 142, 0, 5);
                return;
            case 47:
                drawSpriteFrame(graphics, 2, 142, 0, 2);
                return;
            case 48:
                drawSpriteFrame(graphics, 2, 142, 0, 3);
                return;
            default:
                drawSpriteFrame(graphics, 2, 142, 0, 0);
                return;
        }
    }

    /**
     * After the ending, level is 6 or 11: below 10 the next intro follows, else the main menu.
     */
    private void finishEnding() {
        if (level < 10) {
            noActiveGame = false;
            font.setScroll(0);
            setScreen(33);
        } else {
            setScreen(1);
        }
    }

    /**
     * Advances to the next level and records it as the highest reached; level 6 and levels past 10
     * pass through ending screen 44 first.
     */
    private void nextLevel() {
        level++;
        titleIndex++;
        if (level <= 10) {
            maxLevel = level;
            saveOptions();
        }
        if (level <= 10 && level != 6) {
            font.setScroll(0);
            setScreen(33);
        } else {
            noActiveGame = true;
            setScreen(44);
        }
    }

    /**
     * Creates, realizes and prefetches a player for one play; failures print and return null.
     */
    private Player createPlayer(String path, String type) {
        Player player = null;
        try {
            InputStream in = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(in, type);
            player.realize();
            player.prefetch();
            player.setLoopCount(1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return player;
    }

    /**
     * Stops the current sound and plays index from the start, if music is on and no sound played
     * this frame. Sound 3 also vibrates for 500 ms when vibration is on. Missing players fail
     * quietly in the try blocks.
     */
    public final void playSound(int index) {
        if (musicEnabled && !pauseSound) {
            try {
                soundPlayers[currentSound].stop();
            } catch (Exception e1) {}
            currentSound = index;
            try {
                soundPlayers[currentSound].setMediaTime(0L);
                soundPlayers[currentSound].setLoopCount(1);
            } catch (Exception e1) {}
            try {
                soundPlayers[currentSound].start();
            } catch (Exception e1) {}
        }
        if (vibrationEnabled && currentSound == 3 && !pauseSound) {
            try {
                Display.getDisplay(GameMIDlet.instance).vibrate(500);
            } catch (Exception e1) {}
        }
        pauseSound = true;
    }

    /**
     * Null or failing players are ignored.
     */
    private void stopSound(int index) {
        try {
            soundPlayers[index].stop();
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Saves the game under the mode's record name and stores the level or chapter it belongs to in
     * options.
     */
    private void saveProgress() {
        if (multiplayer) {
            savedChapter = chapterIndex;
            saveGame("MultiPlLevel");
        } else {
            savedLevel = level;
            saveGame("CompanyLevel");
        }
        saveOptions();
    }

    /**
     * Loading state machine, one call per frame: 0 loads interface images 1 to 15 until the frame
     * deadline, 1 reads options and the font, 2 and 3 build menus, 4 creates one sound player per
     * call and then reads sprite tables and opens the splash.
     */
    private int runLoadStep(int step) {
        switch (step) {
            case 0:
                while (now < nextFrameTime) {
                    // Images past index 15 load later, per level or on screen 11.
                    if (imageCount >= 16) {
                        step = 1;
                        progress += 400;
                        break;
                    }
                    try {
                        loadImages(imageCount, 1);
                    } catch (Exception e1) {}
                    now = System.currentTimeMillis();
                }
                break;
            case 1:
                loadOptions();
                noActiveGame = true;
                try {
                    Image image = Image.createImage("/font_image.png");
                    font = new SpriteFont("/text.res", image, 30);
                    font.setCharMap(0, font.charMap);
                    // write the application version into text 124
                    String version = GameMIDlet.getInstance().getAppProperty("MIDlet-Version");
                    String[] parts = new String[3];
                    int firstDot = version.indexOf(".");
                    parts[0] = version.substring(0, firstDot);
                    int secondDot;
                    if ((secondDot = version.indexOf(".", firstDot + 1)) > 0) {
                        parts[1] = version.substring(version.indexOf(".") + 1, secondDot);
                        parts[2] = version.substring(secondDot + 1, version.length());
                    } else {
                        parts[1] = version.substring(version.indexOf(".") + 1, version.length());
                        parts[2] = "0";
                    }
                    // Appends digits after text 124's first 0 byte: two-digit parts write their
                    // first two digits, and each part leaves one cell untouched after it. Example:
                    // 1.0.2 writes 1, 0 and 2 at cells 0, 2 and 4 past the end and -1 at 5 to 7. A
                    // version without a dot throws in substring and skips the rest.
                    int end = 0;
                    int written = 0;
                    for (; font.texts[124][end] != 0; end++) {}
                    for (int i = 0; i < 3; i++) {
                        if (parts[i].length() > 1) {
                            font.texts[124][end + written] = (byte) Integer.parseInt(parts[i].substring(0, 1));
                            font.texts[124][end + written + 1] = (byte) Integer.parseInt(parts[i].substring(1, 2));
                            written += 2;
                        } else {
                            font.texts[124][end + written] = (byte) Integer.parseInt(parts[i]);
                            written++;
                        }
                        written++;
                    }
                    for (int i = written - 1; i < 8; i++) {
                        font.texts[124][end + i] = -1;
                    }
                } catch (Exception e1) {}
                step = 2;
                progress += 400;
                break;
            case 2:
                // Eight items from text 19; items 19 and 22 start hidden and 20 is selected.
                mainMenu = new Menu(8, 19);
                mainMenu.setHidden(19, true);
                mainMenu.setHidden(22, true);
                mainMenu.select(20);
                mainMenu.visibleRows = 4;
                layoutMenu(mainMenu, 93);
                step = 3;
                progress += 400;
                break;
            case 3:
                modeMenu = new Menu(4, 27);
                missionMenu = new Menu(4, 56);
                layoutMenu(missionMenu, 93);
                // Each setting shows one of its two items from the loaded options; the selection
                // starts on the last item, 41.
                settingsMenu = new Menu(7, 35);
                settingsMenu.setHidden(37, !vibrationEnabled);
                settingsMenu.setHidden(38, vibrationEnabled);
                settingsMenu.setHidden(35, !musicEnabled);
                settingsMenu.setHidden(36, musicEnabled);
                settingsMenu.setHidden(39, !soundEnabled);
                settingsMenu.setHidden(40, soundEnabled);
                layoutMenu(settingsMenu, 93);
                settingsMenu.selected = settingsMenu.itemCount - 1;
                levelMenu = new Menu(4, 31);
                layoutMenu(levelMenu, 93);
                // Pause menu: 10 items from text 9, 6 rows at a time.
                pauseMenu = new Menu(10, 9);
                pauseMenu.visibleRows = 6;
                layoutMenu(pauseMenu, 0);
                commandMenu = new Menu(6, 0);
                step = 4;
                progress += 400;
                break;
            case 4:
                // One sound per frame at 400 progress each; then currentSound returns to 0.
                if (currentSound < 10) {
                    soundPlayers[currentSound] = createPlayer("/" + currentSound + ".mid", "audio/midi");
                    currentSound++;
                    progress += 400;
                    break;
                }
                for (int i = 0; i < spriteFiles.length; i++) {
                    spriteRects[i] = loadSpriteRects(spriteFiles[i]);
                }
                currentSound = 0;
                // Screen 3 holds the logo for 2 seconds.
                setScreen(3);
                delayUntil = System.currentTimeMillis() + 2000L;
                break;
            default:
                break;
        }
        return step;
    }

    /**
     * Framed panel with the level or chapter title, a rule, and the font's scrolling text block.
     */
    private void drawVictoryPanel(Graphics graphics, int x, int y, int width, int height) {
        drawFramedBox(graphics, x, y, width, height, true);
        graphics.setColor(16777215);
        if (!multiplayer) {
            font.drawText(graphics, 225 + level - 1, 64, y + font.lineHeight, 1);
        } else {
            font.drawText(graphics, 56 + chapterIndex, 64, y + font.lineHeight, 1);
        }
        font.drawTextBlock(graphics, x + 13, y + 15 + font.lineHeight, 4);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawLine(20, y + font.lineHeight + font.lineHeight + 1, 108, y + font.lineHeight + font.lineHeight + 1);
        if (font.scroll > 0) {
            drawSpriteFrame(graphics, x + width - 20, y + 10, 0, 1);
        }
        if (font.scroll < font.maxScroll) {
            drawSpriteFrame(graphics, x + width - 20, height - 21, 0, 4);
        }
    }

    /**
     * A count then six shorts per frame, matching spriteRects; null if the file cannot be read.
     */
    private short[][] loadSpriteRects(String path) {
        short[][] rects = null;
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        try {
            short count = stream.readShort();
            rects = new short[count][6];
            for (int i = 0; i < count; i++) {
                for (int k = 0; k < 6; k++) {
                    rects[i][k] = stream.readShort();
                }
            }
            in.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return rects;
    }

    /**
     * 1 to 6.
     */
    public static int rollDie() {
        return randomInt(6) + 1;
    }

    /**
     * Index of the first range the distance falls inside, 0 to 2, or 3 beyond all. Example: 10000
     * gives 1.
     */
    public static int rangeIndex(int distanceSq) {
        int i;
        for (i = 0; i < 3 && distanceSq >= rangeSquared[i]; i++) {}
        return i;
    }

    /**
     * Returns the counter's low byte: the first call gives 5001, which as a byte is -119.
     */
    public final byte nextId() {
        idCounter++;
        return (byte) idCounter;
    }

    /**
     * Scrolls the font two steps down for key 8 or up for key 4, at most once per 150 ms.
     */
    private void scrollText(int keys) {
        if (now >= lastInputTime) {
            if ((keys & 8) != 0) {
                font.scrollDown(2);
            } else {
                if ((keys & 4) == 0) {
                    return;
                }
                font.scrollUp(2);
            }
            backgroundDirty = true;
            lastInputTime = now + 150L;
        }
    }

    /**
     * Restores the saved level or chapter and its intro text, then opens screen 33 with
     * continueGame set so leaving screen 4 loads the record. No campaign save falls back to level
     * 1.
     */
    private void startContinueGame() {
        continueGame = true;
        if (multiplayer) {
            chapterIndex = savedChapter;
            titleIndex = 127 + chapterIndex;
        } else {
            if (savedLevel < 0) {
                level = 1;
            } else {
                level = savedLevel;
            }
            titleIndex = 130 + level - 1;
        }
        font.setScroll(0);
        setScreen(33);
    }

    /**
     * After the turn banner: on turn 1 single player shows mission 1 or turn 1 events on screen
     * 29, else the map, and multiplayer shows screen 35; later turns go through beginPhase.
     */
    private void onTurnTimeout() {
        if (turnNumber == 1) {
            if (multiplayer) {
                setScreen(35);
                return;
            }
            if (!advanceEvent(1, 1) && !advanceEvent(2, 1)) {
                setScreen(5);
                return;
            }
            showCurrentEvent();
            setScreen(29);
            return;
        }
        beginPhase();
    }

    /**
     * Single player shows a new mission's text, or this turn's type 2 event for player 0, on
     * screen 29, else the map; multiplayer goes to screen 35.
     */
    private void beginPhase() {
        if (!multiplayer) {
            if (missionAdvanced) {
                missionAdvanced = false;
                setScreen(29);
            } else if (teams[activeTeam].playerIndex == 0 && advanceEvent(2, turnNumber)) {
                showCurrentEvent();
                setScreen(29);
            } else {
                setScreen(5);
            }
        } else {
            setScreen(35);
        }
    }

    /**
     * Filled rectangle with a border in the style's two colours.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(panelColors[style][0]);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(panelColors[style][1]);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Hovered unit, else the local team's selection, else -1.
     */
    private int inspectedUnit() {
        int index;
        if ((index = hoverUnit) < 0 && teams[localTeam].selected >= 0) {
            index = teams[localTeam].selected;
        }
        return index;
    }

    private void drawBackdrop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.drawImage(images[2], 3, 7, 0);
    }

    /**
     * Explosions advance one frame per update and after 4 become template 9 or 10.
     */
    private void tickEntities() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i][0] == 11) {
                entities[i][6]++;
                if (entities[i][6] < 4) {
                    continue;
                }
                setEntityTemplate(i, 9);
            } else {
                if (entities[i][0] != 12) {
                    continue;
                }
                entities[i][6]++;
                if (entities[i][6] < 4) {
                    continue;
                }
                setEntityTemplate(i, 10);
            }
        }
    }

    /**
     * Corner brackets: two lines of length corner at each corner of the rectangle.
     */
    private static void drawOutline(Graphics graphics, int x, int y, int width, int height, int corner, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x + corner, y);
        graphics.drawLine(x + width, y, x + width - corner, y);
        graphics.drawLine(x, y + height, x + corner, y + height);
        graphics.drawLine(x + width, y + height, x + width - corner, y + height);
        graphics.drawLine(x, y, x, y + corner);
        graphics.drawLine(x + width, y, x + width, y + corner);
        graphics.drawLine(x, y + height, x, y + height - corner);
        graphics.drawLine(x + width, y + height, x + width, y + height - corner);
    }
}
