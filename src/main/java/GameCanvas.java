/*
 * Runs a turn-based tactics game on one full-screen 132x176 MIDP canvas: run() ticks about every
 * 62 ms and calls update, handleInput and then repaint, and the integer state picks the branch
 * that each of them and paint takes. setState first does exit work for the old state (such as
 * loading the level on leaving 4 or saving options on leaving 21), then entry work for the new
 * one, and it may send the switch to another state. readLevel fills the shared tile grid, piece
 * pool, objects, bridges, goals and script steps from a level resource; floodReach, buildPathTo
 * and the cost methods turn terrain into movement fields, and endTurn checks goals and passes play
 * between armies. Options and saved games are kept in RMS record stores, and key presses are
 * folded into a bit mask that the per-state handlers test.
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

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Set by the constructor and returned by getInstance.
    */
   public static GameCanvas instance;
   /**
    * Seeded from the clock once; randomBelow and rollDie draw from it, so runs differ between
    * launches.
    */
   public static Random random = new Random(System.currentTimeMillis());
   /**
    * Time sampled at the start of each tick in run(); animations, blinking and timeouts compare
    * against it, and runLoadStep refreshes it while it loads images in a loop.
    */
   public static long frameTime;
   /**
    * Pixel offset of the minimap inside its frame, computed by centerView from the scroll
    * position.
    */
   public int mapOffsetX;
   public int mapOffsetY;
   /**
    * Room left for the minimap at 10 px per tile: 114 - 10*mapCols across and 149 - 10*mapRows
    * down. A positive value means the whole map fits and is centered.
    */
   public int mapRangeX;
   public int mapRangeY;
   /**
    * Set to 4 by loadLevel and passed to moveCursor while the minimap is shown; the battlefield
    * uses a 22 px margin instead.
    */
   public int cursorMargin;
   public boolean gameOver;
   /**
    * When true, leaving state 4 loads the saved game on top of the level file; startLevelFromMenu
    * sets it to resume a save.
    */
   public boolean companyLevelPending = false;
   /**
    * Level of the saved campaign game, or -1 when there is none; it is stored in the options
    * record together with savedMultiLevel and lastLevel.
    */
   public int savedCompanyLevel = -1;
   public byte savedMultiLevel = -1;
   /**
    * Highest level reached by nextLevel (at most 10), or -1 before any; the main menu hides its
    * entry 21 while this is negative.
    */
   public int lastLevel = -1;
   public int level = 1;
   public int screenIndex = 0;
   /**
    * loadTotal is the denominator of the loading bars: 5600 for the startup load and 7 for the
    * tileset load in state 11.
    */
   public int loadedBase;
   public int loadTotal;
   public Thread gameThread = null;
   /**
    * Earliest time for the next tick; run() only ticks once frameTime reaches it, and then pushes
    * it 62 ms further.
    */
   public long nextFrameTime;
   /**
    * Time limit for the logo screen (state 3) and the splash screen (state 48).
    */
   public long deadline;
   /**
    * Current screen or phase code, e.g. 1 main menu, 2 startup loading, 5 battlefield play, 28
    * minimap, 33 level briefing, 38 exit. previousState is the state setState left, and
    * restoreState puts it back.
    */
   public int state;
   public int previousState;
   /**
    * Indexed like imagePaths; loadImages fills entries, and many are set to null again to release
    * memory between screens.
    */
   public Image[] images;
   /**
    * One past the last image index requested by loadImages; the loading steps read it as the next
    * index to load.
    */
   public int loadedCount;
   /**
    * Numerator of the loading bars, raised by 400 per startup step and by one per image in state
    * 11.
    */
   public int progressCount = 1;
   /**
    * Options persisted by saveOptions; tipsOn also gates type 2 script steps in selectScriptStep.
    */
   public boolean musicOn = true;
   public boolean vibrationOn = true;
   public boolean tipsOn = true;
   /**
    * Key codes matched by keyPressed and keyReleased; each entry pairs with the mask at the same
    * index of keyBits.
    */
   public int[] keyCodes = new int[]{'4', -61, '6', -62, '2', -59, '8', -60, '5', -26, '1', '3', '7', '9', -1, -4, '#', '*', '0'};
   /**
    * Bits 1, 2, 4 and 8 move left, right, up and down (moveCursor uses them that way), so each
    * corner digit sets two bits, e.g. '1' gives 5 = left + up. 16 selects, 32 and 64 are the two
    * command keys, 128 ('#') shows range rings, 256 ('*') opens the minimap and 512 ('0') opens
    * the unit details.
    */
   public int[] keyBits = new int[]{1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512};
   /**
    * Mask of the keys now held; each tick handleInput compares it with prevKeyState to find
    * presses and releases.
    */
   public short keyState;
   public short prevKeyState;
   /**
    * Three armies: 0 is the player's, 1 the opponent (humanOpponent in multiplayer, otherwise
    * aiArmy, chosen by readLevel) and 2 the neutral pieces.
    */
   public ActionState[] armies;
   public ActionState humanOpponent;
   public AiController aiArmy;
   /**
    * Army whose turn it is. viewArmy is the army the screen acts for, and commands, cursor and
    * overlays only work while the two match.
    */
   public int currentArmy;
   public int viewArmy;
   public CircularSelector mainMenu;
   public CircularSelector inGameMenu;
   public CircularSelector modeMenu;
   public CircularSelector optionsMenu;
   public CircularSelector levelMenu;
   public CircularSelector levelNumberMenu;
   public CircularSelector unitMenu;
   /**
    * Column of GamePiece.unitStats shown as the range pip in the unit menu: the range band plus 2.
    */
   public int rangeColumn;
   public GamePiece selectedPiece = null;
   /**
    * Round counter shown on the banner in state 52; endTurn raises it only when both armies have
    * finished.
    */
   public int turn;
   /**
    * Map size in tiles, at most 22 because the tile grids are 22x22.
    */
   public int mapRows;
   public int mapCols;
   public int mapPixelWidth;
   public int mapPixelHeight;
   /**
    * Top-left corner of the view in map pixels; alignX and alignY keep it even and within
    * 0..maxScrollX/Y.
    */
   public int scrollX;
   public int scrollY;
   public int maxScrollX;
   public int maxScrollY;
   /**
    * Direction bits that are moving the cursor. prevCursorDir holds the keys that were held, and a
    * difference between the two tells moveCursor to stop at the next tile edge.
    */
   public short cursorDir = 0;
   public short prevCursorDir = 0;
   /**
    * Infantry health pips in the unit details, one color per point from 1 to 4.
    */
   public static final int[] unitColors = new int[]{16711680, 16776960, 10092288, 65280};
   public static final int[] healthColors = new int[]{16711680, 16776960, 65280};
   public int theme = -1;
   /**
    * Tiles per row in each of the four tileset images, used to find a tile's source position.
    */
   public static final int[] tilesetColumns = new int[]{5, 2, 6, 6};
   /**
    * Image index, height and timing of the text strip that scrolls up in state 44.
    */
   private int winImageIndex;
   private int winImageHeight;
   private long animStartTime;
   private int animY;
   /**
    * Current stage of the level's goals. Goals and script steps carry the stage they belong to,
    * and stageStartTurn is the turn on which the stage began.
    */
   private int stageNumber = 1;
   private int stageStartTurn;
   /**
    * The first winGoalCount rows of goals are checked by checkGoals and the next loseGoalCount
    * rows by checkWinCondition. Each row holds stage, kind, required count, argument count and a
    * rectangle in bytes 4..7; goalArgs holds the arguments.
    */
   public byte winGoalCount;
   public byte loseGoalCount;
   public byte goalCount;
   public byte[][] goals = new byte[10][8];
   public int[][] goalArgs = new int[10][10];
   /**
    * Pieces that appear later: [0] is the piece id and [1] the stage at which endTurn brings them
    * in. readLevel sets them to status 70 first.
    */
   public byte presetPieceCount;
   public byte[][] presetPieces = new byte[10][2];
   /**
    * Inset of the pulsing hint marker, cycling 2, 3, 2, 1, 2 every 100 ms; hintX/hintY is its
    * tile.
    */
   public byte hintPulse = 0;
   public byte hintPulseDir = 1;
   public boolean showHint;
   public byte hintX;
   public byte hintY;
   public long lastPulseTime = 0L;
   /**
    * Per tile, [0] is the tileset 0..3 and [1] the tile index 0..63, both unpacked from one
    * level-file byte.
    */
   public byte[][][] tiles;
   /**
    * Move points left on arrival at each tile after floodReach, or -1 where it is unreachable.
    * reachMark is non-negative on every tile that a reachable footprint covers, and drawTile
    * outlines those tiles.
    */
   public byte[][] reachCost;
   /**
    * True until floodReach runs after resetReach; buildPathTo refuses to trace while it is set.
    */
   public boolean reachDirty = true;
   public byte[][] reachMark;
   /**
    * Earliest time for the next auto-repeated scroll step in handleRepeatKeys.
    */
   public long nextRepeatTime = 0L;
   /**
    * Cursor position in map pixels, a multiple of 22 when at rest.
    */
   public int cursorX;
   public int cursorY;
   /**
    * Top-left of the 2x2-tile box that setCursor keeps around the cursor; large pieces path from
    * it and their corner box is drawn there.
    */
   public int cameraX;
   public int cameraY;
   public int cursorPulse = 0;
   /**
    * How the cursor is drawn: 0 hidden, 1 corners, 2 target marker, 3 spinning arcs.
    */
   public byte cursorStyle = 1;
   /**
    * Frame of a 0..2 bounce cycle, advanced every 150 ms by moveCursor.
    */
   public int cursorBounce = 0;
   /**
    * nextUid raises this and returns its low byte.
    */
   private int uidCounter = 5000;
   /**
    * Pool of 32 pieces created in state 2. The first pieceCount are in use: player pieces first,
    * then opponent, then neutral.
    */
   public GamePiece[] pieces = null;
   public int pieceCount;
   /**
    * Number of player plus opponent pieces; attack targets are only searched below this index.
    */
   public int combatPieceCount;
   /**
    * Tiles of the previewed path: [0] x, [1] y, [2] points left. Row 0 is the destination. The
    * rows get arrays of 4 when state 4 is left.
    */
   public int[][] pathBuffer = new int[15][];
   /**
    * Index of the last filled pathBuffer row, or -1 when no path is shown.
    */
   public int pathLength = -1;
   /**
    * Nodes of the reach flood as int[3] {x, y, done}; obtainNode reuses nodes with done = 1.
    */
   public Vector openList = new Vector(10);
   public long introStartTime;
   /**
    * Set by endTurn when a new stage starts, so that beginTurn shows the stage script before play.
    */
   public boolean stageAdvanced;
   /**
    * Number of script steps, including the outro and the two closing steps that readLevel appends.
    */
   public int scriptCount;
   /**
    * Per step: [0] type, [1] parameter, [2] presentation (0 or 1 picks the portrait, 3 the blast
    * sequence, 4 the camera sequence), and [3] a text offset or a piece id.
    */
   public int[][] scriptSteps = new int[25][4];
   /**
    * Index of the step being shown, -1 before the first. savedScriptIndex keeps the place while
    * replayStageIntro shows an earlier step.
    */
   private int scriptIndex;
   private int savedScriptIndex;
   /**
    * Ticks of the blast sequence in drawScriptStep, spaced 600 ms apart using scriptTimer.
    */
   public byte flashCount = 0;
   public long scriptTimer;
   /**
    * True while the camera sequence travels to scriptTarget.
    */
   public boolean cameraMoving;
   public GamePiece scriptTarget;
   /**
    * Per-level first text id for script steps, indexed by level - 1.
    */
   public static final int[] scriptTextBase;
   public int extraFlags;
   /**
    * Draws all text and numbers by text id.
    */
   public TileTextRenderer font;
   /**
    * Softkey icon ids for drawLeftCommand and drawRightCommand; 42 draws nothing.
    */
   public int leftCommand;
   public int rightCommand;
   /**
    * multiLevel is the multiplayer map from the level-number menu (0..2), loaded from level file
    * 11 + multiLevel.
    */
   public boolean multiplayer;
   public byte multiLevel;
   /**
    * Colors of the five lines of the tileset loading bar in state 11, bottom line first.
    */
   public static final int[] progressBarColors;
   /**
    * Progress through the key sequences accepted on the unit details screen (state 34).
    */
   public int sequenceIndex;
   /**
    * Each entry is a whole pressed mask as defined by keyBits, not a single key code.
    */
   public int[] sequenceA = new int[]{1, 2, 2, 6, 10, 8};
   public int[] sequenceB = new int[]{2, 4, 6, 1, 8, 2};
   public int[] sequenceC = new int[]{6, 1, 6, 1, 4, 9, 6};
   /**
    * Cursor of the level menu chosen last; it is written into saved games.
    */
   public int selectedCampaign = 0;
   /**
    * Radii in pixels of three range bands. rangeRadiiSquared is compared against
    * GamePiece.distanceTo and the argument of rangeBand.
    */
   public static final int[] rangeRadii;
   public static final int[] rangeRadiiSquared;
   public static final int[] rangeColors;
   /**
    * Sprite sheets as parallel arrays: spriteRects[k] comes from spriteFiles[k] and is drawn from
    * images[spriteImageIndex[k]]; unitSpriteSets maps a piece kind to its sheet.
    */
   public static final String[] spriteFiles;
   public static final int[] unitSpriteSets;
   public static final int[] spriteImageIndex;
   /**
    * Per sheet, one row per frame: [0],[1] offset from the anchor, [2],[3] size, [4],[5] position
    * in the sheet image.
    */
   public short[][][] spriteRects = new short[spriteFiles.length][][];
   /**
    * Up to 52 map objects: [0] type, [1] x, [2] y, [3] group, [4] a flag that makes the object
    * blink on the minimap when 1, and [5]..[8] copied from objectTypes by setObjectType.
    */
   public int[][] objects = new int[52][9];
   public int objectCount;
   /**
    * Per type: {sprite sheet, frame, minimap frame or -1, type after destruction}. Types 11 and 12
    * are timed blasts, and types 9 and above count as gone.
    */
   public static final int[][] objectTypes;
   public int bridgeCount;
   /**
    * Bridges: [0] first and [1] last column, [2] row, [3] group shared with an object, [4] 1 while
    * intact, [5] 1 for five drawn lines, otherwise four.
    */
   public int[][] bridges = new int[3][6];
   public static final byte[] bridgeLineOffsets;
   /**
    * Ends the loop in run() once set.
    */
   public boolean stopRequested;
   /**
    * Resource paths in the fixed order that images uses; many index constants in this class point
    * into it.
    */
   public static final String[] imagePaths;
   /**
    * Next startup step for runLoadStep while in state 2.
    */
   public int loadStep = 0;
   /**
    * Both are set on a key release. needsRedraw is also set by setState and by menu keys, and menu
    * states repaint only while it is set; redrawNeeded drives the briefing and scrolling text.
    */
   public boolean redrawNeeded;
   public boolean needsRedraw;
   /**
    * When set, the next level start on leaving state 4 saves progress, except for level 1.
    */
   public boolean saveOnNextLevel;
   /**
    * Text id 121 or 122 of the multiplayer result, chosen by the army left as current.
    */
   public int resultTextId = 0;
   /**
    * Per tileset, rules of {first tile, end tile (exclusive), terrain}; baseTerrainAt uses the
    * first rule that matches.
    */
   public static final byte[][][] terrainRules;
   /**
    * Keeps update from rebuilding the path preview on every tick while the cursor rests.
    */
   public boolean actionQueued;
   /**
    * Cost of entering each terrain 0..13 before adjustCost; terrainCost returns 10 outside that
    * range.
    */
   public static final int[] terrainCosts;
   /**
    * Piece under the cursor, or -1. targetPiece is the attack target picked by findAttackTarget,
    * and targetCount is how many enemies are in range.
    */
   public int hoveredPiece = -1;
   public int targetPiece = -1;
   public int targetCount = 0;
   /**
    * Code from the current army's resolveAction for the cursor tile: 2, 4 and 6 change the cursor
    * style, and 3 enables the path preview.
    */
   public int cursorAction = 0;
   public int scrollVelX = 0;
   public int scrollVelY = 0;
   /**
    * Cleared at each tick; playMusic sets it, so only the first playMusic call in a tick acts.
    */
   public boolean musicPlaying;
   public int currentTrack = 0;
   /**
    * One player per track; track n is read from "/n.mid".
    */
   public Player[] musicPlayers = new Player[10];
   /**
    * Fill and border colors for the three drawLabelBox styles.
    */
   public static final int[][] dialogColors;
   /**
    * Step of the spinning cursor, 0..11.
    */
   public int spinFrame = 0;

   static {
      scriptTextBase = new int[]{143, 165, 177, 184, 190, 196, 207, 211, 216, 217};
      progressBarColors = new int[]{16331018, 16738852, 16230959, 16570410, 16120629};
      rangeRadii = new int[]{88, 154, 220};
      // Precomputed squares: 7744, 23716 and 48400.
      rangeRadiiSquared = new int[]{rangeRadii[0] * rangeRadii[0], rangeRadii[1] * rangeRadii[1], rangeRadii[2] * rangeRadii[2]};
      rangeColors = new int[]{65280, 16776960, 16711680};
      spriteFiles = new String[]{"00b_interface.dat", "basic.dat", "hurricane.dat", "JungleObj.dat", "solder.dat", "spider.dat", "predator.dat", "thunder.dat"};
      unitSpriteSets = new int[]{4, 4, 4, 4, 2, 5, 7, 6};
      spriteImageIndex = new int[]{7, 27, 28, 26, 30, 31, 29, 32};
      // Row k belongs to object type k. For example, type 3 uses sheet 3, frame 1 and minimap
      // frame 39 and becomes type 13 when destroyed, while type 0 turns into blast type 12.
      objectTypes = new int[][]{{1, 12, 36, 12}, {1, 13, 37, 12}, {3, 0, 38, 13}, {3, 1, 39, 13}, {3, 2, 40, 13}, {3, 3, 41, 13}, {3, 4, 42, 13}, {3, 5, 42, 13}, {3, 0, 38, 13}, {1, 6, -1, 13}, {1, 11, -1, 13}, {1, 0, -1, 13}, {1, 0, -1, 13}, {0, 0, -1, 13}};
      bridgeLineOffsets = new byte[]{1, 4, 7, 10, 13};
      imagePaths = new String[]{"/00_logo.png", "/00_splash.png", "/00_splashTop.png", "/00b_bottom.png", "/00b_fon.png", "/00b_frame_left.png", "/00b_frame_right.png", "/00b_interface.png", "/00b_left.png", "/00b_left_bottom.png", "/00b_left_top.png", "/00b_right.png", "/00b_right_bottom.png", "/00b_right_top.png", "/00b_top.png", "/00progress.png", "/0tm_ts0_jungle.png", "/0tm_ts1_base.png", "/0tm_ts2_ice.png", "/0tm_ts3_volcano.png", "/0tx_face1.png", "/0tx_face2.png", "/0tx_ts0_jungle.png", "/0tx_ts1_base.png", "/0tx_ts2_ice.png", "/0tx_ts3_volcano.png", "/JungleObj.png", "/basic.png", "/hurricane.png", "/predator.png", "/solder.png", "/spider.png", "/thunder.png", "/w_text_1.png", "/w_text_2.png", "/win_splash.png", "/win_splash_l1.png", "/win_splash_l2.png"};
      // E.g. tileset 0, tile 10 falls in {9, 23, 1} and is terrain 1, while tile 30 falls in {24,
      // 40, 4} and is terrain 4.
      terrainRules = new byte[][][]{{{0, 9, 3}, {9, 23, 1}, {23, 24, 2}, {24, 40, 4}}, {{0, 6, 5}, {6, 14, 4}, {14, 26, 4}}, {{0, 1, 6}, {1, 14, 7}, {14, 16, 8}, {16, 25, 9}, {25, 42, 4}}, {{0, 1, 10}, {1, 3, 11}, {3, 16, 12}, {16, 31, 13}, {31, 36, 4}}};
      // Terrain 1 costs 2 and terrain 3 costs 4; the entries of 1000 and 2000 exceed any byte of
      // move points, so floodReach never enters those terrains.
      terrainCosts = new int[]{2000, 2, 2, 4, 1000, 2, 2, 4, 5, 6, 2, 5, 4, 1000};
      // Style 0 is blue, 1 red and 2 grey.
      dialogColors = new int[][]{{37119, 255}, {16711680, 7536640}, {11184810, 0}};
   }

   /**
    * Places a blast marker on a tile, type 11 when primary and otherwise 12, and returns its slot.
    * It reuses the first slot whose type is 13 with flag [4] clear, else it appends one, so
    * objectCount grows only when no such slot exists; a reused slot keeps its old group and flag.
    */
   public final int addObject(int tileX, int tileY, boolean primary) {
      int index;
      // The loop has an empty body; its header alone finds the slot.
      for(index = 0; index < this.objectCount && (this.objects[index][0] != 13 || this.objects[index][4] != 0); ++index) {
      }

      if(index == this.objectCount) {
         ++this.objectCount;
      }

      this.objects[index][1] = tileX;
      this.objects[index][2] = tileY;
      if(primary) {
         this.setObjectType(index, 11);
      } else {
         this.setObjectType(index, 12);
      }

      return index;
   }

   /**
    * Slot 0 is the type. Slots 5..8 copy that type's row of objectTypes; slot 8 is the type
    * that destroyObject switches to.
    */
   public final void setObjectType(int index, int type) {
      this.objects[index][0] = type;

      // Type 11 copies {1, 0, -1, 13}: sheet 1, frame 0 (which also serves as the blast's
      // countdown), no minimap frame, and type 13 after destruction.
      for(int k = 5; k < 9; ++k) {
         this.objects[index][k] = objectTypes[type][k - 5];
      }

   }

   /**
    * Searches from the newest object down, so a later object on the same tile wins. It returns -1
    * when no object is there, and it also finds objects that are already gone.
    */
   public final int findObjectAt(int tileX, int tileY) {
      for(int index = this.objectCount - 1; index >= 0; --index) {
         if(this.objects[index][1] == tileX && this.objects[index][2] == tileY) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Clears the intact flag of the first bridge whose group matches the object's, then switches the
    * object to the type kept in slot 8.
    */
   public final void destroyObject(int objectIndex) {
      // Bridges are matched on [3] against the object's group, newest bridge first, and only one
      // bridge is cut.
      for(int bridge = this.bridgeCount - 1; bridge >= 0; --bridge) {
         if(this.bridges[bridge][3] == this.objects[objectIndex][3]) {
            this.bridges[bridge][4] = 0;
            break;
         }
      }

      this.setObjectType(objectIndex, this.objects[objectIndex][8]);
   }

   /**
    * Gone means no object, or an object of type 9 or above.
    */
   public final boolean isObjectGone(int idx) {
      // isObjectStanding is its exact opposite, including that -1 counts as gone.
      if(idx < 0) {
         return true;
      } else if(this.objects[idx][0] >= 9) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isObjectStanding(int idx) {
      if(idx >= 0 && this.objects[idx][0] < 9) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Newest object with that group, or -1. checkGoals passes the result to isObjectGone, so a
    * group with no object counts as gone.
    */
   public final int findObjectByGroup(int groupId) {
      for(int idx = this.objectCount - 1; idx >= 0; --idx) {
         if(this.objects[idx][3] == groupId) {
            return idx;
         }
      }

      return -1;
   }

   /**
    * Stores itself in the static instance and starts in state 0. No branch of update, handleInput
    * or paint handles state 0 until startGame switches to 19.
    */
   public GameCanvas() {
      instance = this;
      this.previousState = 0;
      this.state = 0;
   }

   public static final GameCanvas getInstance() {
      return instance;
   }

   /**
    * Splits the int range into bound parts: the quotient of nextInt by MAX_VALUE/bound lies in
    * -bound..bound, and abs and % bound fold it to 0..bound-1. E.g. bound 6 and nextInt 1000000000
    * give 1000000000 / 357913941 = 2. Zero or negative bounds give 0.
    */
   public static final int randomBelow(int bound) {
      if(bound > 0) {
         return Math.abs(random.nextInt() / (Integer.MAX_VALUE / bound)) % bound;
      } else {
         return 0;
      }
   }

   /**
    * Integer square root rounded down, and 0 for values of 0 or below. E.g. 100 starts from guess
    * 7, steps to 11 and then 10, stops once the guess no longer falls, and returns 10.
    */
   public static final int isqrt(int value) {
      int result = value;
      if(value <= 0) {
         return 0;
      } else {
         int guess;
         // Starting guesses by magnitude: 16383 above 24 bits, 1023 above 16 bits, 63 when the
         // second byte is set, otherwise 7 (or the value itself when it is at most 4).
         if((value & ~0xffff) > 0) {
            if((value & ~0xffffff) > 0) {
               guess = 16383;
            } else {
               guess = 1023;
            }
         } else if((value & 0xff00) > 0) {
            guess = 63;
         } else {
            guess = value > 4?7:value;
         }

         // Newton iteration, rounding the average up
         while(true) {
            int sum = value / guess + guess;
            guess = (sum >> 1) + (sum & 1);
            if(result <= guess) {
               break;
            }

            result = guess;
         }

         // The rounded-up average can stop one above the floor, as in 12 = 4*3 or 15, which give
         // 4. This step lowers such a root to 3.
         if(value / result < result) {
            --result;
         }

         return result;
      }
   }

   /**
    * Enters state 19 before starting the thread, so the first tick already sees it. setState(19)
    * creates the image array and loads the logo, and then the canvas is shown through GameMIDlet.
    * Any exception is ignored.
    */
   public final void startGame() {
      try {
         this.setFullScreenMode(true);
         this.setState(19);
         this.gameThread = new Thread(this);
         this.gameThread.start();
         this.stopRequested = false;
         GameMIDlet.getInstance();
         GameMIDlet.setDisplayable(this);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Returns to the state saved by saveState without the exit and entry work that setState does.
    */
   public final void restoreState() {
      this.state = this.previousState;
   }

   /**
    * Parks the game in state 15. update, handleInput and paint have no branch for 15, so ticks do
    * nothing until restoreState puts back the remembered state.
    */
   public final void saveState() {
      this.previousState = this.state;
      System.currentTimeMillis();
      this.state = 15;
   }

   /**
    * Game loop: a tick runs only once at least 62 ms have passed since the last one, and the
    * thread sleeps 10 ms between checks. Each tick updates, handles input, then repaints and waits
    * for the paint, so paint sees the state the tick left. State 38 stops the loop and ends the
    * MIDlet.
    */
   public final void run() {
      while(!this.stopRequested) {
         frameTime = System.currentTimeMillis();
         if(frameTime >= this.nextFrameTime) {
            this.nextFrameTime = frameTime + 62L;
            // Allows one playMusic call per tick.
            this.musicPlaying = false;
            if(this.state == 38) {
               this.stopRequested = true;
               this.gameThread = null;
               GameMIDlet.getInstance().notifyDestroyed();
            } else {
               this.update();
               this.handleInput();
               this.repaint();
               this.serviceRepaints();
            }
         }

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Loads count images starting at index first into images and returns the new loadedCount.
    * loadedCount is set before loading, so a failing image still advances it; the exception
    * reaches the caller.
    */
   public final int loadImages(int first, int count) throws Exception {
      this.loadedCount = first + count;

      for(int index = first; index < this.loadedCount; ++index) {
         this.images[index] = Image.createImage(imagePaths[index]);
      }

      return this.loadedCount;
   }

   /**
    * Reads the options record: three booleans, an int, a byte and an int (12 bytes). On the first
    * run the store is created empty, nextRecord throws, and the fields keep their defaults; the
    * store is closed either way.
    */
   public final void loadOptions() {
      RecordStore store = null;
      try {
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore("options", true)).enumerateRecords(null, null, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
         DataInputStream in = new DataInputStream(bytes);
         this.musicOn = in.readBoolean();
         this.vibrationOn = in.readBoolean();
         this.tipsOn = in.readBoolean();
         this.savedCompanyLevel = in.readInt();
         this.savedMultiLevel = in.readByte();
         this.lastLevel = in.readInt();
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception closed) {
            ;
         }
      }
   }

   /**
    * Rewrites the options record: all records are deleted and one new record is added in the
    * layout loadOptions reads. The store is opened without creating it, so it relies on
    * loadOptions having created it; failures are ignored.
    */
   public final void saveOptions() {
      try {
         RecordStore store;
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore("options", false)).enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(this.musicOn);
         out.writeBoolean(this.vibrationOn);
         out.writeBoolean(this.tipsOn);
         out.writeInt(this.savedCompanyLevel);
         out.writeByte(this.savedMultiLevel);
         out.writeInt(this.lastLevel);
         store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Sets the key's bits in keyState. Codes not in keyCodes are ignored, and a corner digit sets
    * two direction bits.
    */
   public final void keyPressed(int keyCode) {
      for(int index = this.keyCodes.length - 1; index >= 0; --index) {
         if(keyCode == this.keyCodes[index]) {
            this.keyState |= this.keyBits[index];
            return;
         }
      }

   }

   /**
    * Clears the key's bits. Releasing a corner digit while a plain direction key is held also
    * clears the bit the two share.
    */
   public final void keyReleased(int keyCode) {
      for(int index = this.keyCodes.length - 1; index >= 0; --index) {
         if(keyCode == this.keyCodes[index]) {
            this.keyState &= ~this.keyBits[index];
            return;
         }
      }

   }

   /**
    * Draws the screen for the current state on a 132x176 clip, then the two softkey icons on top.
    * Menu states repaint only when needsRedraw is set and clear it afterwards, so an unchanged
    * menu is not redrawn every frame.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 132, 176);
      switch(this.state) {
      case 1:
         if(this.needsRedraw) {
            this.drawBackground(graphics);
            this.drawMenuAt(graphics, this.mainMenu, (132 - this.mainMenu.width) / 2, (176 - this.mainMenu.height) / 2 + 25, true);
            this.needsRedraw = false;
         }
         break;
      case 2:
      case 3:
      // States 19, 2 and 3 show the logo on white; only state 2 adds the percentage and the bar.
      case 19: {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 132, 176);
         graphics.drawImage(this.images[0], 66, 73, Graphics.HCENTER | Graphics.VCENTER);
         if(this.state != 2) {
            break;
         }

         graphics.setColor(0);
         // E.g. progressCount 2801 of 5600 shows 50% and a bar 33 px wide.
         String percent = "" + this.progressCount * 100 / this.loadTotal + "%";
         graphics.drawString(percent, 66 - graphics.getFont().stringWidth(percent) / 2, 146, 0);
         graphics.drawRect(31, 132, 69, 7);
         graphics.setColor(187);
         graphics.fillRect(33, 134, 66 * this.progressCount / this.loadTotal, 4);
         break;
      }
      case 4:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 132, 176);
         this.drawCenteredText(graphics, 115, 66, 88);
         break;
      case 5:
         this.drawBattlefield(graphics);
         // Text 54 shows at the bottom while another army moves; for the viewing army, text 53
         // shows while its phase is 20.
         if(this.currentArmy == this.viewArmy) {
            if(this.armies[this.currentArmy].state == 20) {
               this.font.drawText(graphics, 53, 66, 176 - this.font.tileHeight, 1);
            }
            break;
         }

         this.font.drawText(graphics, 54, 66, 176 - this.font.tileHeight, 1);
         break;
      case 6:
      case 7:
         this.drawBackground(graphics);
         this.drawTextPanel(graphics, -6, 65, 1);
         break;
      case 11: {
         if(this.redrawNeeded) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
            // The briefing is drawn once per redraw request, and only the bar below it is drawn
            // every frame.
            this.drawBriefing(graphics, -6, 0, 143, 161);
            this.redrawNeeded = false;
         }

         // 104 px at full progress; e.g. 3 of 7 images give 44 px.
         int barWidth = this.progressCount * 104 / this.loadTotal;
         graphics.setClip(0, 0, 132, 176);
         graphics.drawImage(this.images[15], 66, 176, Graphics.BOTTOM | Graphics.HCENTER);

         for(int row = 0; row < 5; ++row) {
            graphics.setColor(progressBarColors[row]);
            graphics.drawLine(14, 172 - row, 14 + barWidth, 172 - row);
         }
         break;
      }
      case 21:
         if(this.needsRedraw) {
            this.drawBackground(graphics);
            this.drawMenuAt(graphics, this.optionsMenu, (132 - this.optionsMenu.width) / 2, (176 - this.optionsMenu.height) / 2 + 25, true);
            this.needsRedraw = false;
         }
         break;
      case 22:
         if(this.needsRedraw) {
            this.drawBattlefield(graphics);
            this.drawMenuAt(graphics, this.inGameMenu, 14, 15, false);
            this.needsRedraw = false;
         }
         break;
      case 24:
         if(this.needsRedraw) {
            this.drawBackground(graphics);
            this.drawMenuAt(graphics, this.modeMenu, (132 - this.modeMenu.width) / 2, (176 - this.modeMenu.height) / 2 + 25, true);
            this.needsRedraw = false;
         }
         break;
      case 25:
         this.drawBackground(graphics);
         this.drawDialog(graphics, 66, 88);
         graphics.setClip(0, 0, 132, 176);
         break;
      case 26:
         this.drawBattlefield(graphics);
         this.drawCenteredText(graphics, 114, 66, 88);
         break;
      case 28:
         // Minimap at 10 px per tile; with no key held, only the moving parts are redrawn over the
         // last frame.
         this.drawMap(graphics, 10, 9 + this.mapOffsetX, 8 + this.mapOffsetY, this.keyState == 0);
         graphics.setColor(16777215);
         // Viewport frame scaled by 10/22, so the 132x176 screen becomes about 60x80 px.
         graphics.drawRect(9 + this.mapOffsetX + this.scrollX * 10 / 22, 8 + this.mapOffsetY + this.scrollY * 10 / 22, 59, 79);
         break;
      case 29:
      case 40:
      case 41:
         this.drawBattlefield(graphics);
         this.drawScriptStep(graphics);
         break;
      case 31:
         this.drawBattlefield(graphics);
         this.drawCenteredText(graphics, 125, 66, 88);
         break;
      case 33:
         graphics.setColor(0);
         graphics.fillRect(0, 151, 132, 25);
         this.drawBriefing(graphics, -6, 0, 143, 161);
         break;
      case 34: {
         // Unit details. rowY runs 15, 36, 57, 76, 88 and 98 and reaches 110, where the weapon
         // rows start, 12 px apart.
         GamePiece piece = this.pieces[this.getSelectedPieceIndex()];
         this.drawFrame(graphics, -5, -5, 142, 186, true);
         graphics.setColor(16777215);
         graphics.drawLine(13, 30, 119, 30);
         int rowY = 15;
         this.font.drawText(graphics, 103 + piece.kind, 66, 15, 1);
         rowY += 21;
         this.font.drawText(graphics, 62, 15, 36, 4);
         int categoryX = 15 + this.font.textWidth(62);
         // Category text by move group: 63 for group 0, 66 for group 2, 65 for kind 4 and 64
         // otherwise.
         if(piece.moveGroup == 0) {
            this.font.drawText(graphics, 63, categoryX, 36, 4);
         } else if(piece.moveGroup == 2) {
            this.font.drawText(graphics, 66, categoryX, 36, 4);
         } else if(piece.kind == 4) {
            this.font.drawText(graphics, 65, categoryX, 36, 4);
         } else {
            this.font.drawText(graphics, 64, categoryX, 36, 4);
         }

         rowY += 21;
         this.font.drawText(graphics, 60, 9, 57, 4);
         int healthX = 9 + this.font.textWidth(60);
         // Numbers below 10 shift one glyph right so they line up with two-digit numbers.
         if(piece.health < 10) {
            this.font.drawNumber(graphics, piece.health, healthX + this.font.tileWidth, 57, 4);
         } else {
            this.font.drawNumber(graphics, piece.health, healthX, 57, 4);
         }

         int barLeft = healthX + this.font.tileWidth * 2 + 1;
         // Infantry: four cells 20 px apart, the rightmost for health 1 and the leftmost for 4.
         // Cells above the health are black, the rest take unitColors, and the row below lists
         // infantryRanges.
         if(piece.moveGroup == 0) {
            int barX = barLeft + (121 - barLeft) / 2 - 40 + 6;

            for(int k = 0; k < 4; ++k) {
               this.font.drawNumber(graphics, k + 1, barX + 80 - k * 20 - 20 + 2, 57, 4);
            }

            rowY += 9;
            graphics.setClip(0, 0, 132, 176);
            graphics.drawLine(barLeft, 57, barLeft, 86);
            ++rowY;

            for(int k = 4; k >= piece.health; --k) {
               graphics.setColor(0);
               graphics.fillRect(barX + 80 - k * 20, 67, 10, 7);
               graphics.setColor(0);
               graphics.drawRect(barX + 80 - k * 20, 67, 10, 7);
            }

            for(int k = piece.health; k >= 1; --k) {
               graphics.setColor(unitColors[k - 1]);
               graphics.fillRect(barX + 80 - k * 20, 67, 10, 7);
               graphics.setColor(0);
               graphics.drawRect(barX + 80 - k * 20, 67, 10, 7);
            }

            rowY += 9;

            for(int k = 0; k < 4; ++k) {
               this.font.drawNumber(graphics, GamePiece.infantryRanges[piece.kind][k], barX + k * 20 + 2, 76, 4);
            }
         } else {
            // Vehicles: a bar of maxHealth cells, each 3 px wide, ending at barRight. Cells are
            // green above the first threshold, yellow down to the second and red below it. Kinds
            // index healthThresholds and damageLevels after the infantry kinds, and the numbers
            // above and below sit at the cell where each color starts.
            int maxHealth = GamePiece.maxHealth[piece.kind];
            int barRight = barLeft + (121 - barLeft) / 2 + maxHealth * 3 / 2 + 2;
            ++rowY;
            this.font.drawNumber(graphics, GamePiece.maxHealth[piece.kind], barRight - GamePiece.maxHealth[piece.kind] * 3, 58, 4);
            this.font.drawNumber(graphics, GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][0], barRight - GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][0] * 3, 58, 4);
            this.font.drawNumber(graphics, GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][1] - 1, barRight - (GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][1] - 1) * 3, 58, 4);
            rowY += 9;
            graphics.setClip(0, 0, 132, 176);
            graphics.drawLine(barLeft, 58, barLeft, 87);

            for(int k = maxHealth; k >= 1; --k) {
               if(k > piece.health) {
                  graphics.setColor(0);
               } else if(k > GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][0]) {
                  graphics.setColor(healthColors[2]);
               } else if(k > GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][1] - 1) {
                  graphics.setColor(healthColors[1]);
               } else {
                  graphics.setColor(healthColors[0]);
               }

               graphics.fillRect(barRight - k * 3, 67, 3, 7);
               graphics.setColor(0);
               graphics.drawRect(barRight - k * 3, 67, 3, 7);
            }

            rowY += 9;
            this.font.drawNumber(graphics, GamePiece.damageLevels[piece.kind - GamePiece.infantryRanges.length][0], barRight - GamePiece.maxHealth[piece.kind] * 3, 76, 4);
            this.font.drawNumber(graphics, GamePiece.damageLevels[piece.kind - GamePiece.infantryRanges.length][1], barRight - GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][0] * 3, 76, 4);
            this.font.drawNumber(graphics, GamePiece.damageLevels[piece.kind - GamePiece.infantryRanges.length][2], barRight - (GamePiece.healthThresholds[piece.kind - GamePiece.infantryRanges.length][1] - 1) * 3, 76, 4);
         }

         this.font.drawText(graphics, 61, 9, 76, 4);
         int pointsX = 9 + this.font.textWidth(61);
         if(piece.morale < 10) {
            this.font.drawNumber(graphics, piece.morale, pointsX + this.font.tileWidth, 76, 4);
         } else {
            this.font.drawNumber(graphics, piece.morale, pointsX, 76, 4);
         }

         rowY += 12;
         graphics.setClip(0, 0, 132, 176);
         graphics.setColor(16777215);
         graphics.drawLine(13, 50, 118, 50);
         graphics.drawLine(13, 93, 118, 93);
         rowY += 10;
         this.font.drawText(graphics, 68, 20, 98, 4);
         this.font.drawText(graphics, 69, 81, 98, 4);
         this.font.drawText(graphics, 70, 111, 98, 4);
         rowY += 12;
         // One row per primary weapon.
         int weaponCount = piece.primaryCount;

         for(int weapon = 0; weapon < weaponCount; ++weapon) {
            this.drawUnitDetail(graphics, piece, weapon, rowY);
            rowY += 12;
         }
         break;
      }
      case 35:
         this.drawBattlefield(graphics);
         this.drawDialog(graphics, 66, 88);
         break;
      case 36:
         if(this.needsRedraw) {
            this.drawBackground(graphics);
            this.drawMenuAt(graphics, this.levelMenu, (132 - this.levelMenu.width) / 2, (176 - this.levelMenu.height) / 2 + 25, true);
            this.needsRedraw = false;
         }
         break;
      case 39:
      case 42:
      case 46:
         this.drawBattlefield(graphics);
         this.drawDialog(graphics, 66, 88);
         break;
      case 43:
         this.drawBattlefield(graphics);
         this.drawDialog(graphics, 66, 88);
         break;
      case 44:
         // Three layers: a background, the text strip scrolling up by animY, and a frame image.
         // With level 6, reached after the first five levels, these are images 35, 33 and 36.
         graphics.drawImage(this.images[35], 0, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.images[this.winImageIndex], 0, this.animY, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.images[36 + this.level / 5 - 1], 0, 0, Graphics.TOP | Graphics.LEFT);
         break;
      case 47:
         if(this.needsRedraw) {
            this.drawBattlefield(graphics);
            this.drawUnitMenuAt(graphics, this.unitMenu, this.selectedPiece, 66 - this.unitMenu.width / 2, 10, false);
            this.needsRedraw = false;
         }
         break;
      case 48:
         graphics.drawImage(this.images[1], 0, 0, 0);
         graphics.drawImage(this.images[2], 2, 6, 0);
         // Text 0 blinks, 400 ms on and 400 ms off.
         if(frameTime / 400L % 2L != 0L) {
            this.font.drawText(graphics, 0, 66, 176 - this.font.tileHeight - 3, 1);
         }
         break;
      case 50:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 132, 176);
         this.drawScriptStep(graphics);
         break;
      case 51:
         if(this.needsRedraw) {
            this.drawBackground(graphics);
            this.drawMenuAt(graphics, this.levelNumberMenu, (132 - this.levelNumberMenu.width) / 2, (176 - this.levelNumberMenu.height) / 2 + 25, true);
            this.needsRedraw = false;
         }
         break;
      case 52: {
         int labelWidth;
         // The banner box fits text 111, two digits and 40 px of padding.
         int boxWidth = (labelWidth = this.font.textWidth(111)) + this.font.tileWidth * 2 + 40;
         int boxHeight = this.font.tileHeight * 2 + 12;
         this.drawBattlefield(graphics);
         this.drawFrame(graphics, 66 - boxWidth / 2, 88 - boxHeight / 2, boxWidth, boxHeight, true);
         this.font.drawText(graphics, 111, 66 - this.font.tileWidth, 88 - this.font.tileHeight / 2, 1);
         this.font.drawNumber(graphics, this.turn, 66 + labelWidth / 2 + 1, 88 - this.font.tileHeight / 2, 1);
         break;
      }
      default:
         break;
      }

      this.drawRightCommand(graphics, this.rightCommand);
      this.drawLeftCommand(graphics, this.leftCommand);
   }

   public final void update() {
      // Scroll velocities decay by half every tick.
      this.scrollVelX >>= 1;
      this.scrollVelY >>= 1;
      switch(this.state) {
      case 2:
         // One startup step per tick; runLoadStep returns the step to run next.
         this.loadStep = this.runLoadStep(this.loadStep);
         return;
      case 3:
         if(this.deadline < frameTime) {
            this.setState(48);
            return;
         }
         break;
      case 4:
         this.cursorStyle = 1;
         // Leaving state 4 loads the level inside setState, so this all happens within one tick.
         this.setState(52);
         return;
      case 5: {
         // Battlefield tick: the cursor moves, blasts age and all three armies update twice. The
         // rest runs only if the first pass left the state at 5.
         ActionState army = this.armies[this.currentArmy];
         this.moveCursor(22);
         this.ageObjects();

         for(int k = 0; k < 3; ++k) {
            this.armies[k].update();
         }

         if(this.state == 5) {
            for(int k = 0; k < 3; ++k) {
               this.armies[k].update();
            }

            // The path preview applies only in phases 10 and 20. It is built once after the cursor
            // stops on a tile with action 3, and any movement clears it.
            if(army.state != 10 && army.state != 20) {
               this.actionQueued = false;
               return;
            }

            if(this.cursorDir == 0 && this.cursorAction == 3) {
               if(!this.actionQueued) {
                  this.actionQueued = true;
                  int pathX = this.cameraX;
                  int pathY = this.cameraY;
                  // Pieces of size 2 and above path from the camera box corner, smaller pieces
                  // from the cursor tile.
                  if(army.selected >= 0 && this.pieces[army.selected].size < 2) {
                     pathX = this.cursorX;
                     pathY = this.cursorY;
                  }

                  this.buildPathTo(this.pixelToTileX(pathX), this.pixelToTileY(pathY));
                  return;
               }
               break;
            }

            this.actionQueued = false;
            this.pathLength = -1;
            return;
         }
         break;
      }
      case 11:
         // Loads one image per tick through index 32, then returns to state 33, which now finds
         // images[23] and shows the briefing. E.g. entering with loadedCount 26 takes 7 ticks.
         if(this.loadedCount <= 32) {
            try {
               this.loadImages(this.loadedCount, 1);
               ++this.progressCount;
               return;
            } catch (Exception e) {
               return;
            }
         }

         this.setState(33);
         return;
      case 19:
         this.setState(2);
         return;
      case 26:
         this.setState(5);
         return;
      case 28:
         this.moveCursor(this.cursorMargin);
         return;
      case 40:
      case 41:
         // Blast and camera sequences keep blasts ageing and pieces animating at two steps per
         // tick.
         if(this.scriptSteps[this.scriptIndex][2] != 3 && this.scriptSteps[this.scriptIndex][2] != 4) {
            break;
         }

         this.ageObjects();

         for(int k = this.pieceCount - 1; k >= 0; --k) {
            this.pieces[k].advance(false);
            this.pieces[k].advance(false);
         }
         break;
      case 44:
         // Scrolls 10 px per second up from the bottom edge; once the strip has fully left the
         // top, retryOrNext moves on.
         this.animY = (int)(176L - (frameTime - this.animStartTime) * 10L / 1000L);
         if(this.animY <= -this.winImageHeight) {
            this.retryOrNext();
            return;
         }
         break;
      case 48:
         if(this.deadline < frameTime) {
            this.setState(1);
            return;
         }
         break;
      case 52:
         // The turn banner advances by itself after 2 s.
         if(frameTime - this.introStartTime > 2000L) {
            this.advanceIntro();
            return;
         }
         break;
      default:
         break;
      }

   }

   public final void handleInput() {
      // Presses are handled on the tick the mask changes. While the mask stays the same, only
      // scrolling screens act on the held keys.
      if(this.prevKeyState != this.keyState) {
         short pressed;
         // Bits that are set now but were clear before; e.g. previous 1 and now 17 give 16.
         if((pressed = (short)((this.prevKeyState ^ this.keyState) & this.keyState)) != 0) {
            switch(this.state) {
            case 1:
            case 21:
            case 22:
            case 24:
            case 36:
            case 51:
               this.handleMenuKey(pressed);
               break;
            case 3:
               this.setState(48);
               break;
            case 5: {
               // The army sees the whole held mask first, then the canvas reacts to the new
               // presses.
               this.armies[this.currentArmy].onKey(this.keyState);
               int phase = this.armies[this.currentArmy].state;
               // The left command key opens the in-game menu, but only for the viewing army, in
               // phase 10 or 20, and with the cursor at rest.
               if((pressed & 0x20) != 0 && this.currentArmy == this.viewArmy && (phase == 10 || phase == 20) && this.cursorDir == 0) {
                  this.setState(22);
                  break;
               }

               if((pressed & 0x40) != 0 && this.currentArmy == this.viewArmy) {
                  // The right command key runs whichever command updateCursorInfo put on the icon.
                  switch(this.rightCommand) {
                  case 43:
                     if(this.armies[this.currentArmy].state != 20 && this.armies[this.currentArmy].state != 10) {
                        break;
                     }

                     this.armies[this.currentArmy].beginTurn();
                     break;
                  case 44:
                     if(this.armies[this.currentArmy].state != 10 && phase != 40) {
                        break;
                     }

                     // Cycles the target backwards through the enemies in range and aims at it.
                     this.targetPiece = this.findAttackTarget(this.targetPiece - 1);
                     this.cursorStyle = 2;
                     this.armies[this.currentArmy].setTarget(this.pieces[this.targetPiece].tileX, this.pieces[this.targetPiece].tileY);
                     break;
                  case 45:
                     this.armies[this.currentArmy].confirmed = true;
                     break;
                  case 50:
                     if(this.armies[this.currentArmy].state != 10 && phase != 20) {
                        break;
                     }

                     this.endTurn();
                     break;
                  default:
                     break;
                  }
                  break;
               }

               if((pressed & 0x100) != 0 && this.viewArmy == this.currentArmy) {
                  this.setState(28);
                  break;
               }

               if((pressed & 0x200) != 0 && this.viewArmy == this.currentArmy && this.getSelectedPieceIndex() >= 0) {
                  this.setState(34);
               }
               break;
            }
            case 6:
            case 7:
               if((pressed & 0x10) == 0 && (pressed & 0x20) == 0) {
                  this.nextRepeatTime = 0L;
                  this.handleRepeatKeys(pressed);
                  break;
               }

               this.setState(1);
               break;
            case 11:
               this.nextRepeatTime = 0L;
               this.handleRepeatKeys(pressed);
               break;
            case 25:
               if((pressed & 0x40) != 0) {
                  this.setState(1);
                  break;
               }

               if((pressed & 0x20) != 0) {
                  this.setState(36);
               }
               break;
            case 28:
               if((pressed & 0x10) == 0 && (pressed & 0x100) == 0 && (pressed & 0x20) == 0) {
                  break;
               }

               this.setState(5);
               break;
            // Tips and stage intros. Keys 16 and 64 show the next step with the same type and
            // parameter; failing that, a first stage intro (not a replay) is followed by the
            // turn-1 tip, and otherwise the saved script position is restored and play resumes.
            // Key 32 skips the remaining pages of the message and shows the turn-1 tip when a
            // stage intro comes next.
            case 29:
               this.nextRepeatTime = 0L;
               this.handleRepeatKeys(pressed);
               if((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                  if((pressed & 0x20) != 0) {
                     this.advanceScript();
                     if(this.scriptSteps[this.scriptIndex][0] == 1 && this.selectScriptStep(2, 1)) {
                        this.startScriptStep();
                     } else {
                        this.setState(5);
                     }
                  }
                  break;
               }

               if(this.selectScriptStep(this.scriptSteps[this.scriptIndex][0], this.scriptSteps[this.scriptIndex][1])) {
                  this.startScriptStep();
                  break;
               }

               if(this.savedScriptIndex < 0 && this.scriptSteps[this.scriptIndex][0] == 1 && this.selectScriptStep(2, 1)) {
                  this.startScriptStep();
                  break;
               }

               this.restoreScriptIndex();
               this.setState(5);
               break;
            case 31:
               if((pressed & 0x40) != 0) {
                  this.setState(5);
                  break;
               }

               if((pressed & 0x20) != 0) {
                  this.setState(38);
               }
               break;
            case 33:
               if((pressed & 0x40) == 0 && (pressed & 0x10) == 0) {
                  this.nextRepeatTime = 0L;
                  this.handleRepeatKeys(pressed);
                  break;
               }

               this.setState(4);
               break;
            case 34:
               // Pressing '0' again returns to play with the cursor on the shown piece; key 32
               // returns without moving the cursor.
               if((pressed & 0x200) != 0 && this.viewArmy == this.currentArmy) {
                  GamePiece piece = this.pieces[this.getSelectedPieceIndex()];
                  this.setCursor(piece.pixelX, piece.pixelY, 22);
                  this.setState(5);
                  break;
               }

               if((pressed & 0x20) != 0) {
                  this.sequenceIndex = 0;
                  this.setState(5);
                  break;
               }

               // Key masks pressed in order through one of three sequences: finishing sequenceA
               // (not in multiplayer) completes the level, sequenceB sets bit 2 and sequenceC sets
               // bit 1 of the army's tick. The index is shared, so a press that continues
               // sequenceA is not tried against the others, and a press matching none restarts at
               // 0.
               if(!this.multiplayer && this.sequenceIndex < this.sequenceA.length && pressed == this.sequenceA[this.sequenceIndex]) {
                  ++this.sequenceIndex;
                  if(this.sequenceIndex == this.sequenceA.length) {
                     this.completeLevel();
                     this.sequenceIndex = 0;
                  }
                  break;
               }

               if(this.sequenceIndex < this.sequenceB.length && pressed == this.sequenceB[this.sequenceIndex]) {
                  ++this.sequenceIndex;
                  if(this.sequenceB.length == this.sequenceIndex) {
                     this.sequenceIndex = 0;
                     this.armies[this.currentArmy].tick |= 2;
                     this.setState(5);
                  }
                  break;
               }

               if(this.sequenceIndex < this.sequenceC.length && pressed == this.sequenceC[this.sequenceIndex]) {
                  ++this.sequenceIndex;
                  if(this.sequenceC.length == this.sequenceIndex) {
                     this.sequenceIndex = 0;
                     this.armies[this.currentArmy].tick |= 1;
                     this.setState(5);
                  }
                  break;
               }

               this.sequenceIndex = 0;
               break;
            case 35:
               if((pressed & 0x10) == 0 && (pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                  break;
               }

               this.setState(5);
               break;
            case 39:
               if((pressed & 0x20) != 0) {
                  this.font.setScroll(0);
                  this.setState(33);
                  break;
               }

               if((pressed & 0x40) != 0) {
                  this.gameOver = true;
                  this.setState(1);
               }
               break;
            // Outro pages: 16 or 64 go to the next outro step, and 32 skips the remaining pages;
            // when no outro step is left, the next level starts with progress saved. The blast
            // sequence (presentation 3) ignores keys.
            case 40:
               this.nextRepeatTime = 0L;
               this.handleRepeatKeys(pressed);
               if(this.scriptSteps[this.scriptIndex][2] != 3) {
                  if((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                     if((pressed & 0x20) != 0) {
                        this.advanceScript();
                        if(this.selectScriptStep(5, 0)) {
                           this.startScriptStep();
                        } else {
                           this.saveOnNextLevel = true;
                           this.nextLevel();
                        }
                     }
                  } else if(this.selectScriptStep(5, 0)) {
                     this.startScriptStep();
                  } else {
                     this.saveOnNextLevel = true;
                     this.nextLevel();
                  }
               }
               break;
            case 41:
               // Result pages: any command or select key shows the next result step for this
               // stage, or else ends the game into state 39. Camera sequences (presentation 4)
               // ignore these keys.
               if(this.scriptSteps[this.scriptIndex][2] != 4 && ((pressed & 0x40) != 0 || (pressed & 0x20) != 0 || (pressed & 0x10) != 0)) {
                  if(this.selectScriptStep(3, this.stageNumber)) {
                     this.startScriptStep();
                     break;
                  }

                  this.gameOver = true;
                  this.setState(39);
                  break;
               }

               this.nextRepeatTime = 0L;
               this.handleRepeatKeys(pressed);
               break;
            case 42:
               // In multiplayer, currentArmy is switched before state 43 picks its result text
               // from it. In the campaign, the type 3 step with parameter -1 is shown.
               if((pressed & 0x20) != 0) {
                  if(this.multiplayer) {
                     this.currentArmy = (this.currentArmy + 1) % 2;
                     this.setState(43);
                     break;
                  }

                  this.selectScriptStep(3, -1);
                  this.startScriptStep();
                  this.setState(41);
                  break;
               }

               if((pressed & 0x40) != 0) {
                  this.setState(5);
               }
               break;
            case 43:
               if((pressed & 0x40) == 0 && (pressed & 0x20) == 0 && (pressed & 0x10) == 0) {
                  break;
               }

               this.setState(1);
               break;
            case 44:
               if((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                  break;
               }

               this.retryOrNext();
               break;
            case 46:
               if((pressed & 0x20) != 0) {
                  this.startLevelFromMenu();
                  break;
               }

               if((pressed & 0x40) != 0) {
                  this.setState(5);
               }
               break;
            case 47:
               if((pressed & 0x20) != 0) {
                  this.setState(5);
                  break;
               }

               this.handleMenuKey(pressed);
               break;
            case 48:
               this.setState(1);
               break;
            case 50:
               this.nextRepeatTime = 0L;
               this.handleRepeatKeys(pressed);
               if((pressed & 0x10) == 0 && (pressed & 0x40) == 0) {
                  if((pressed & 0x20) != 0) {
                     this.advanceScript();
                     this.showTurnBanner();
                  }
                  break;
               }

               if(this.selectScriptStep(0, 0)) {
                  this.startScriptStep();
                  break;
               }

               this.showTurnBanner();
               break;
            case 52:
               if((pressed & 0x10) == 0 && (pressed & 0x20) == 0 && (pressed & 0x40) == 0) {
                  break;
               }

               this.advanceIntro();
               break;
            default:
               break;
            }
         }

         // only the low eight key bits count as released
         short released = (short)(byte)((this.prevKeyState ^ this.keyState) & this.prevKeyState);
         // A release repaints menus and text and, on the battlefield, copies the held keys to
         // prevCursorDir so moveCursor stops at the next tile.
         if(released != 0) {
            this.needsRedraw = true;
            this.redrawNeeded = true;
            switch(this.state) {
            case 5:
               this.prevCursorDir = this.keyState;
               break;
            default:
               break;
            }
         }

         this.prevKeyState = this.keyState;
      } else {
         switch(this.state) {
         case 6:
         case 7:
         case 11:
         case 29:
         case 33:
         case 40:
         case 41:
         case 50:
            this.handleRepeatKeys(this.keyState);
            break;
         case 28:
            // Held directions scroll the minimap 30 px per tick and put the cursor on the tile
            // under the view's center; e.g. scrollX 100 gives cursorX 154 (tile 7).
            if((this.keyState & 1) != 0) {
               this.scrollX -= 30;
            } else if((this.keyState & 2) != 0) {
               this.scrollX += 30;
            }

            if((this.keyState & 4) != 0) {
               this.scrollY -= 30;
            } else if((this.keyState & 8) != 0) {
               this.scrollY += 30;
            }

            this.scrollX = this.alignX(this.scrollX);
            this.scrollY = this.alignY(this.scrollY);
            this.cursorX = this.tileToPixelX(this.pixelToTileX(this.scrollX + 55));
            this.cursorY = this.tileToPixelY(this.pixelToTileY(this.scrollY + 77));
            this.centerView();
            return;
         default:
            break;
         }

      }
   }

   /**
    * Switches to newState in three steps: exit work for the old state, blank softkeys unless a
    * script state is entered, then entry work for the new state. Both kinds of work may change the
    * target (4 to 50, 27 to 24, 33 to 11), and the state actually entered is returned;
    * previousState receives the old one.
    */
   public final int setState(int newState) {
      this.needsRedraw = true;
      switch(this.state) {
      case 3:
         // The logo image is freed and track 0 starts.
         this.images[0] = null;
         this.currentTrack = 0;
         this.playMusic(this.currentTrack);
         break;
      case 4:
         // Leaving state 4 starts a level: the path rows are allocated, the level file is read,
         // and a pending save is loaded on top.
         for(int k = 0; k < this.pathBuffer.length; ++k) {
            this.pathBuffer[k] = new int[4];
         }

         this.gameOver = false;
         if(this.multiplayer) {
            // Multiplayer maps start at /level11, and campaign levels are /level1 to /level10; in
            // multiplayer a random army starts.
            this.loadLevel("/level" + (11 + this.multiLevel));
            this.currentArmy = randomBelow(100) % 2;
            this.viewArmy = this.currentArmy;
         } else {
            this.currentArmy = 0;
            this.viewArmy = 0;
            this.loadLevel("/level" + this.level);
         }

         if(this.companyLevelPending) {
            if(this.multiplayer) {
               this.loadGame("MultiPlLevel");
            } else {
               this.loadGame("CompanyLevel");
            }

            // A campaign save from turn 1 skips the level intro, the stage-1 intro and the turn-1
            // tips. scriptIndex is left on the last of them, so later searches start after them.
            if(!this.multiplayer && this.turn == 1) {
               ++this.scriptIndex;

               while(this.scriptSteps[this.scriptIndex][0] == 0 || this.scriptSteps[this.scriptIndex][0] == 1 && this.scriptSteps[this.scriptIndex][1] == 1 || this.scriptSteps[this.scriptIndex][0] == 2 && this.scriptSteps[this.scriptIndex][1] == 1) {
                  ++this.scriptIndex;
               }

               --this.scriptIndex;
            }
         } else {
            // On a fresh start the starting army chooses a unit, and progress is saved when a
            // level after the first is reached.
            this.armies[this.currentArmy].chooseUnit();
            if(this.level != 1 && this.saveOnNextLevel) {
               this.saveProgress();
               this.saveOnNextLevel = false;
            }
         }

         this.companyLevelPending = false;
         this.stageAdvanced = false;
         // A level intro diverts the switch to state 50.
         if(!this.multiplayer && this.selectScriptStep(0, 0)) {
            this.startScriptStep();
            newState = 50;
         }
         break;
      case 21:
         this.saveOptions();
         break;
      case 26:
         this.saveProgress();
         break;
      case 29:
         this.updateCursorInfo();
         break;
      case 39:
      case 40:
         this.stopMusic(this.currentTrack);
         break;
      case 44:
         try {
            this.images[35] = null;
            this.images[36 + this.level / 5 - 1] = null;
            this.images[this.winImageIndex] = null;
            Runtime.getRuntime().gc();
            System.gc();
         } catch (Exception e) {
            ;
         }
         break;
      case 48:
         this.images[1] = null;
         System.gc();
         break;
      default:
         break;
      }

      // Script states keep the softkeys that startScriptStep has just set.
      if(newState != 29 && newState != 50 && newState != 41 && newState != 40) {
         this.rightCommand = 42;
         this.leftCommand = 42;
      }

      switch(newState) {
      case 1:
         // Main menu ids are 19 + item. 19 is shown only while a game is running, 21 only after a
         // game ended with a level reached, and 22 while either save exists.
         this.mainMenu.setHidden(19, this.gameOver);
         this.mainMenu.setHidden(21, !this.gameOver || this.lastLevel < 0);
         this.mainMenu.setHidden(22, this.savedCompanyLevel < 0 && this.savedMultiLevel < 0);
         this.mainMenu.resetCursor();
         this.layoutMenu(this.mainMenu, 97);
         break;
      case 2:
         this.loadStep = 0;
         // Grids sized for maps up to 22x22 and a pool of 32 pieces; armies[1] is filled in by
         // readLevel.
         this.tiles = new byte[22][22][2];
         this.reachCost = new byte[22][22];
         this.reachMark = new byte[22][22];
         this.pieces = new GamePiece[32];

         for(int k = 0; k < 32; ++k) {
            this.pieces[k] = new GamePiece();
         }

         this.armies = new ActionState[3];
         this.armies[0] = new ActionState();
         this.armies[2] = new ActionState();
         this.humanOpponent = new ActionState();
         this.aiArmy = new AiController();
         break;
      case 5:
         if(this.currentArmy == this.viewArmy) {
            this.leftCommand = 47;
         } else {
            this.rightCommand = 42;
         }

         this.updateCursorInfo();
         break;
      case 6:
         this.font.layout(123, 120, 56);
         this.font.setScroll(0);
         this.leftCommand = 49;
         break;
      case 7:
         this.font.layout(124, 120, 56);
         this.font.setScroll(0);
         this.leftCommand = 49;
         break;
      case 19:
         try {
            this.images = new Image[38];
            this.loadImages(0, 1);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.loadedBase = 0;
         // Each startup step adds 400: steps 0 to 3 plus ten music tracks give 14 x 400 = 5600.
         this.loadTotal = this.loadedBase + 5600;
         break;
      case 21:
         this.leftCommand = 52;
         break;
      case 22:
         for(int k = 0; k < this.inGameMenu.size; ++k) {
            this.inGameMenu.hidden[k] = false;
         }

         if(this.viewArmy != this.currentArmy) {
            break;
         }

         this.inGameMenu.setHidden(12, this.multiplayer);
         this.inGameMenu.setHidden(15, this.multiplayer && this.savedMultiLevel < 0 || !this.multiplayer && this.savedCompanyLevel < 0);
         if(this.getSelectedPieceIndex() < 0) {
            this.inGameMenu.setHidden(13, true);
         }

         this.inGameMenu.resetCursor();
         this.layoutMenu(this.inGameMenu, 0);
         this.leftCommand = 52;
         break;
      case 24:
         this.font.setScroll(0);
         this.modeMenu.setHidden(29, true);
         this.modeMenu.setHidden(27, false);
         this.modeMenu.setHidden(28, false);
         this.modeMenu.resetCursor();
         this.layoutMenu(this.modeMenu, 97);
         this.leftCommand = 52;
         break;
      case 25:
         this.leftCommand = 48;
         this.rightCommand = 49;
         this.font.layout(126, 99, 0);
         break;
      case 27:
         // The mode menu shows only the modes that have a save, and choosing one resumes it.
         this.companyLevelPending = true;
         newState = 24;
         this.modeMenu.setHidden(29, true);
         this.modeMenu.setHidden(27, this.savedCompanyLevel < 0);
         this.modeMenu.setHidden(28, this.savedMultiLevel < 0);
         this.modeMenu.resetCursor();
         this.layoutMenu(this.modeMenu, 97);
         this.leftCommand = 52;
         break;
      case 28:
         // Negative when the minimap is larger than its 114x149 window; centerView then scrolls
         // it.
         this.mapRangeX = 114 - 10 * this.mapCols;
         this.mapRangeY = 149 - 10 * this.mapRows;
         this.centerView();
         this.leftCommand = 49;
         break;
      case 42:
         this.font.layout(116, 99, 0);
      case 31:
         this.leftCommand = 48;
         this.rightCommand = 49;
         break;
      case 33:
         // While the base tileset image is not loaded, it and its mini version are loaded here,
         // and the switch goes to state 11 to load images 26 to 32, freeing the menu track first.
         if(this.images[23] == null) {
            this.font.layout(this.screenIndex, 108, 121);
            this.font.setScroll(0);

            try {
               this.loadImages(23, 1);
               this.loadImages(17, 1);
            } catch (Exception e) {
               ;
            }

            this.loadedCount = 26;
            newState = 11;
            this.redrawNeeded = true;
            this.progressCount = 0;
            this.loadTotal = 32 - this.loadedCount + 1;
            this.stopMusic(0);
            this.currentTrack = 1;
            if(this.musicPlayers[0] != null) {
               this.musicPlayers[0].close();
            }

            this.musicPlayers[0] = null;
            Runtime.getRuntime().gc();
            break;
         }

         this.rightCommand = 48;
         this.font.layout(this.screenIndex, 108, 121);
         break;
      case 34:
         this.leftCommand = 49;
         break;
      case 35:
         // Text 119 when the army on turn has anchorX 0, otherwise 120.
         if(this.armies[this.currentArmy].anchorX == 0) {
            this.font.layout(119, 102, 1);
         } else {
            this.font.layout(120, 102, 1);
         }

         this.rightCommand = 48;
         break;
      case 36:
         this.levelMenu.resetCursor();
         this.leftCommand = 52;
         break;
      case 38:
         if(this.gameOver) {
            this.saveOptions();
         }

         this.stopMusic(this.currentTrack);
         break;
      case 39:
         this.font.layout(118, 99, 0);
         this.leftCommand = 48;
         this.rightCommand = 49;
         break;
      case 40:
         if(this.level != 5) {
            this.playMusic(1);
         }
         break;
      case 43:
         if(this.currentArmy == 0) {
            this.resultTextId = 121;
         } else {
            this.resultTextId = 122;
         }

         this.gameOver = true;
         this.rightCommand = 48;

         try {
            this.font.layout(this.resultTextId, 88, 0);
            this.font.setScroll(0);
         } catch (Exception e) {
            ;
         }
         break;
      case 44:
         try {
            // Frees the tileset and unit images before loading the end screen; with level 6 the
            // images are 35, 36 and 33.
            this.winImageIndex = 33 + this.level / 5 - 1;
            this.images[23] = null;
            this.images[17] = null;

            for(int k = 27; k < 33; ++k) {
               this.images[k] = null;
            }

            this.releaseImages();
            Runtime.getRuntime().gc();
            this.loadImages(35, 1);
            this.loadImages(36 + this.level / 5 - 1, 1);
            this.loadImages(this.winImageIndex, 1);
            this.winImageHeight = this.images[this.winImageIndex].getHeight();
            this.animStartTime = frameTime;
            this.animY = 176;
            this.rightCommand = 46;
         } catch (Exception e) {
            ;
         }
         break;
      case 46:
         this.font.layout(117, 99, 0);
         this.leftCommand = 48;
         this.rightCommand = 49;
         break;
      case 47:
         this.updateSelection();
         this.unitMenu.resetCursor();
         this.leftCommand = 52;
         break;
      case 48:
         // The splash lasts 5 s unless a key is pressed.
         this.deadline = frameTime + 5000L;
         break;
      case 51:
         this.levelNumberMenu.resetCursor();
         this.leftCommand = 52;
         break;
      case 52:
         // Banner start time for the 2 s timeout in update.
         this.introStartTime = frameTime;
         this.rightCommand = 48;
         break;
      default:
         break;
      }

      this.previousState = this.state;
      this.state = newState;
      return newState;
   }

   public final void drawMenuAt(Graphics graphics, CircularSelector menu, int x, int y, boolean centered) {
      this.drawMenuBox(graphics, menu, x, y, menu.width, menu.height, centered);
   }

   /**
    * Sizes a menu for drawMenuBox: width is the widest visible item plus 20 (at least minWidth),
    * and height is 15 px per visible row, up to windowSize rows, plus 10; e.g. 5 rows give 85.
    */
   public final void layoutMenu(CircularSelector menu, int minWidth) {
      int visible;
      if((visible = menu.countFree(0, menu.size - 1)) > menu.windowSize) {
         visible = menu.windowSize;
      }

      int maxWidth = 0;

      for(int item = 0; item < menu.size; ++item) {
         int itemWidth;
         if(!menu.hidden[item] && (itemWidth = this.font.textWidth(menu.baseIndex + item)) > maxWidth) {
            maxWidth = itemWidth;
         }
      }

      menu.width = maxWidth + 20;
      menu.height = visible * 15 + 10;
      if(menu.width < minWidth) {
         menu.width = minWidth;
      }

   }

   /**
    * Draws a CircularSelector menu in a frame from topIndex on. Each item not {@code hidden} takes
    * 15 px; items past {@code windowSize} are counted but not drawn, and then scroll arrows show.
    * The selected item gets a white and a black line above and below it and the two side images.
    */
   public final void drawMenuBox(Graphics graphics, CircularSelector menu, int x, int y, int width, int height, boolean centered) {
      int rowY = y + 10 - 2;
      int selectedRowY = 0;
      this.drawFrame(graphics, x - 10, y - 10, width + 20, height + 20, true);
      int idx = menu.topIndex;
      int itemCount = 0;

      do {
         if(!menu.hidden[idx]) {
            if(idx == menu.cursor) {
               selectedRowY = rowY;
            }

            if(itemCount < menu.windowSize) {
               if(centered) {
                  this.font.drawText(graphics, menu.baseIndex + idx, x + menu.width / 2, rowY, 1);
               } else {
                  this.font.drawText(graphics, menu.baseIndex + idx, x + 10, rowY, 4);
               }

               rowY += 15;
            }

            ++itemCount;
         }

         ++idx;
      } while(idx < menu.size);

      // Arrows show when the visible items from topIndex on, plus topIndex itself, exceed the
      // window size.
      if(itemCount + menu.topIndex > menu.windowSize) {
         graphics.setClip(0, 0, 132, 176);
         this.drawSprite(graphics, x + width - 10, y, 0, 1);
         this.drawSprite(graphics, x + width - 10, y + height - 11, 0, 4);
      }

      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(255, 255, 255);
      // Two-pixel white and black lines above and below the selected row; the height of images[5]
      // sets the row height.
      graphics.drawLine(x + 10, selectedRowY - 2 - 1, x + width - 20, selectedRowY - 2 - 1);
      graphics.drawLine(x + 10, selectedRowY - 3 - 1 + this.images[5].getHeight(), x + width - 20, selectedRowY - 3 - 1 + this.images[5].getHeight());
      graphics.setColor(0, 0, 0);
      graphics.drawLine(x + 10, selectedRowY - 1 - 1, x + width - 20, selectedRowY - 1 - 1);
      graphics.drawLine(x + 10, selectedRowY - 4 - 1 + this.images[5].getHeight(), x + width - 20, selectedRowY - 4 - 1 + this.images[5].getHeight());
      graphics.drawImage(this.images[5], x - 8 - 8, selectedRowY - 2 - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.images[6], x + width + 7 + 8, selectedRowY - 2 - 1, Graphics.TOP | Graphics.RIGHT);
   }

   /**
    * Sets up the unit menu for attacking a tile. Primary weapons show only if the tile can be
    * attacked and the weapon is ready, the other slots stay hidden, and the range column follows
    * the tile distance.
    */
   public final void prepareUnitMenu(CircularSelector menu, GamePiece piece, int tileX, int tileY) {
      this.selectedPiece = piece;
      int weaponCount = piece.primaryCount;
      boolean canAttack = piece.canAttackAt(tileX, tileY);

      for(int weapon = 0; weapon < weaponCount; ++weapon) {
         if(canAttack && piece.isActionReady(weapon)) {
            menu.setHidden(weapon, false);
         } else {
            menu.setHidden(weapon, true);
         }
      }

      for(int weapon = weaponCount; weapon < 6; ++weapon) {
         menu.setHidden(weapon, true);
      }

      this.rangeColumn = piece.getTileDistanceAt(tileX, tileY) + 2;
   }

   /**
    * Same as the tile version but for a target piece, where the range column comes from the band
    * of the squared distance.
    */
   public final void prepareUnitMenu(CircularSelector menu, GamePiece piece, GamePiece target) {
      this.selectedPiece = piece;
      int weaponCount = piece.primaryCount;
      boolean canAttack = piece.canAttack(target);

      for(int weapon = 0; weapon < weaponCount; ++weapon) {
         if(canAttack && piece.isActionReady(weapon)) {
            menu.setHidden(weapon, false);
         } else {
            menu.setHidden(weapon, true);
         }
      }

      // Extra menu slots beyond primaryCount stay visible only when they share the selected
      // weapon's group. Group 19 means none.
      int group = piece.getActionKind(piece.targetIndex);
      if(!piece.isActionReady(piece.targetIndex)) {
         group = 19;
      }

      for(int weapon = weaponCount; weapon < 6; ++weapon) {
         if(group != 19 && group == this.selectedPiece.getActionKind(weapon)) {
            menu.setHidden(weapon, false);
         } else {
            menu.setHidden(weapon, true);
         }
      }

      // E.g. a squared distance of 10000 is at least 7744 but under 23716, so band 1 and column 3;
      // a distance beyond all bands gives column 5.
      this.rangeColumn = rangeBand(piece.distanceTo(target)) + 2;
   }

   /**
    * Lays out the description of the weapon under the unit menu cursor. Weapon types below 4 use
    * text 73 + type, types 4..15 use 88 + type, and larger types keep the previous text.
    */
   public final void updateSelection() {
      int weaponType;
      if((weaponType = this.selectedPiece.actions[this.unitMenu.cursor][0]) < 4) {
         this.font.layout(weaponType + 73, 102, 0);
      } else {
         if(weaponType <= 15) {
            this.font.layout(weaponType + 92 - 4, 102, 0);
         }

      }
   }

   /**
    * One weapon row of the unit details: ammo at x 5, name at 27, the three range stats at 85 and
    * the column 6 value at 115.
    */
   public final void drawUnitDetail(Graphics graphics, GamePiece piece, int weapon, int y) {
      int weaponType = piece.actions[weapon][0];
      this.drawWeaponAmmo(graphics, 5, y, piece, weapon);
      this.drawUnitStatBar(graphics, 85, y, piece, weaponType);
      this.font.drawText(graphics, 73 + weaponType, 27, y, 4);
      this.font.drawNumber(graphics, GamePiece.unitStats[weaponType][6], 115, y, 4);
   }

   /**
    * Three cells, green, yellow and red, holding unitStats columns 2, 3 and 4 in the same order as
    * rangeColors.
    */
   public final void drawUnitStatBar(Graphics graphics, int x, int y, GamePiece piece, int weaponType) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(65280);
      graphics.fillRect(x, y - 1, this.font.tileWidth + 1, 12);
      graphics.setColor(16776960);
      graphics.fillRect(x + this.font.tileWidth + 1, y - 1, this.font.tileWidth + 1, 12);
      graphics.setColor(16711680);
      graphics.fillRect(x + 2 * this.font.tileWidth + 2, y - 1, this.font.tileWidth + 1, 12);
      this.font.drawNumber(graphics, GamePiece.unitStats[weaponType][2], x, y, 4);
      this.font.drawNumber(graphics, GamePiece.unitStats[weaponType][3], 1 + x + this.font.tileWidth, y, 4);
      this.font.drawNumber(graphics, GamePiece.unitStats[weaponType][4], 2 + x + 2 * this.font.tileWidth, y, 4);
   }

   /**
    * One cell for the stat in the given column; column 2 is green, 3 yellow and any other red.
    */
   public final void drawUnitPip(Graphics graphics, int x, int y, GamePiece piece, int weaponType, int column) {
      if(column == 2) {
         graphics.setColor(65280);
      } else if(column == 3) {
         graphics.setColor(16776960);
      } else {
         graphics.setColor(16711680);
      }

      graphics.fillRect(x, y - 1, this.font.tileWidth + 2, 12);
      this.font.drawNumber(graphics, GamePiece.unitStats[weaponType][column], x + 1, y, 4);
   }

   /**
    * Shows text 67 instead of a count when the weapon's column 1 is 0, then the weapon icon 30 +
    * column 0 after it.
    */
   public final void drawWeaponAmmo(Graphics graphics, int x, int y, GamePiece piece, int weapon) {
      int weaponType = piece.actions[weapon][0];
      if(GamePiece.unitStats[weaponType][1] == 0) {
         this.font.drawText(graphics, 67, x, y, 4);
      } else {
         this.font.drawNumber(graphics, piece.actions[weapon][1], x, y, 4);
      }

      graphics.setClip(0, 0, 132, 176);
      this.drawSprite(graphics, x + this.font.tileWidth + 2, y, 1, 30 + GamePiece.unitStats[weaponType][0]);
   }

   public final void drawUnitMenuAt(Graphics graphics, CircularSelector menu, GamePiece piece, int x, int y, boolean centered) {
      this.drawUnitMenuBox(graphics, menu, piece, x, y, menu.width, menu.height, centered);
   }

   /**
    * While the cursor is on a primary weapon, a panel at the bottom shows its description, ammo,
    * column 6 value and range stats. panelY leaves 52 px below the text; e.g. 40 px of text puts
    * the panel at 84.
    */
   public final void drawUnitMenuBox(Graphics graphics, CircularSelector menu, GamePiece piece, int x, int y, int width, int height, boolean centered) {
      int rowY = y + 10 - 2;
      this.drawFrame(graphics, x - 10, y - 10, width + 20, height + 20, true);
      if(this.unitMenu.cursor < this.selectedPiece.primaryCount) {
         int weaponType = piece.actions[menu.cursor][0];
         int textHeight;
         int panelY = 176 - (textHeight = this.font.getTotalHeight()) - 20 - 22 - 10;
         this.drawFrame(graphics, 0, panelY, 132, 176 - panelY + 5, true);
         this.font.drawLines(graphics, 66, panelY + 10, 0, this.font.lineCount, 1);
         this.font.drawText(graphics, 71, 15, panelY + textHeight + 15 + 2, 4);
         this.drawWeaponAmmo(graphics, 25 + this.font.textWidth(71), panelY + textHeight + 15 + 2, piece, menu.cursor);
         this.font.drawText(graphics, 61, 15, panelY + textHeight + 15 + 15 + 4, 4);
         this.font.drawNumber(graphics, GamePiece.unitStats[weaponType][6], 15 + this.font.textWidth(61), panelY + textHeight + 15 + 15 + 4, 4);
         this.font.drawText(graphics, 72, 51, panelY + textHeight + 15 + 15 + 4, 4);
         graphics.setClip(0, 0, 132, 176);
         graphics.setColor(16777215);
         graphics.drawLine(15, panelY + textHeight + 15 + 2 - 4, 117, panelY + textHeight + 15 + 2 - 4);
         graphics.drawLine(15, panelY + textHeight + 15 + 15 + 4 - 4, 117, panelY + textHeight + 15 + 15 + 4 - 4);
         graphics.drawLine(46, panelY + textHeight + 15 + 15 + 4 - 4, 46, panelY + textHeight + 15 + 15 + 4 - 4 + 15);
         this.drawUnitStatBar(graphics, 53 + this.font.textWidth(72), panelY + textHeight + 15 + 15 + 4, piece, weaponType);
      }

      int itemIdx = menu.topIndex;
      int itemCount = 0;

      do {
         if(!menu.hidden[itemIdx]) {
            if(itemIdx == menu.cursor) {
               graphics.setClip(0, 0, 132, 176);
               graphics.setColor(255, 255, 255);
               graphics.drawLine(x + 10, rowY - 2 - 1, x + width - 20, rowY - 2 - 1);
               graphics.drawLine(x + 10, rowY - 3 - 1 + this.images[5].getHeight(), x + width - 20, rowY - 3 - 1 + this.images[5].getHeight());
               graphics.setColor(0, 0, 0);
               graphics.drawLine(x + 10, rowY - 1 - 1, x + width - 20, rowY - 1 - 1);
               graphics.drawLine(x + 10, rowY - 4 - 1 + this.images[5].getHeight(), x + width - 20, rowY - 4 - 1 + this.images[5].getHeight());
               graphics.drawImage(this.images[5], x - 8 - 8, rowY - 2 - 1, Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(this.images[6], x + width + 7 + 8, rowY - 2 - 1, Graphics.TOP | Graphics.RIGHT);
            }

            if(itemCount < menu.windowSize) {
               if(centered) {
                  if(itemIdx < this.selectedPiece.primaryCount) {
                     this.drawWeaponAmmo(graphics, x + 10, rowY, piece, itemIdx);
                     graphics.setClip(0, 0, 132, 176);
                     this.drawUnitPip(graphics, x + menu.width - 10 - 15, rowY, piece, piece.actions[itemIdx][0], this.rangeColumn);
                  }

                  this.font.drawText(graphics, 73 + piece.actions[itemIdx][0], x + menu.width / 2, rowY, 1);
               } else {
                  if(itemIdx < this.selectedPiece.primaryCount) {
                     this.drawWeaponAmmo(graphics, x + 10, rowY, piece, itemIdx);
                     graphics.setClip(0, 0, 132, 176);
                     this.drawUnitPip(graphics, x + menu.width - 10 - 15, rowY, piece, piece.actions[itemIdx][0], this.rangeColumn);
                  }

                  this.font.drawText(graphics, 73 + piece.actions[itemIdx][0], x + 10 + 25, rowY, 4);
               }

               rowY += 15;
            }

            ++itemCount;
         }

         ++itemIdx;
      } while(itemIdx < menu.size);

      if(itemCount + menu.topIndex > menu.windowSize) {
         graphics.setClip(0, 0, 132, 176);
         this.drawSprite(graphics, x + width - 10, y, 0, 1);
         this.drawSprite(graphics, x + width - 10, y + height - 11, 0, 4);
      }

   }

   /**
    * Like layoutMenu, but the item text comes from the piece's weapons, and 50 px are added for
    * the ammo and pip columns.
    */
   public final void layoutUnitMenu(CircularSelector menu) {
      int visible;
      if((visible = menu.countFree(0, menu.size - 1)) > menu.windowSize) {
         visible = menu.windowSize;
      }

      int maxWidth = 0;

      for(int i = 0; i < menu.size; ++i) {
         int itemWidth;
         if(!menu.hidden[i] && (itemWidth = this.font.textWidth(73 + this.selectedPiece.actions[i][0])) > maxWidth) {
            maxWidth = itemWidth;
         }
      }

      menu.width = maxWidth + 20 + 50;
      menu.height = visible * 15 + 10;
   }

   /**
    * True when every win goal of the current stage holds, and also when the stage has no win
    * goals. Kinds: 0 means every opponent piece is at status 70; 1 means at least goal[2] of the
    * listed uids are no longer found; 2 means at least goal[2] of them are inside the rectangle; 3
    * means at least goal[2] of the listed object groups are gone. Other kinds pass.
    */
   public final boolean checkGoals() {
      ActionState opponent = this.armies[this.viewArmy].getOther();

      for(int goalIndex = 0; goalIndex < this.winGoalCount; ++goalIndex) {
         if(this.goals[goalIndex][0] == this.stageNumber) {
            byte[] goal = this.goals[goalIndex];
            int[] args = this.goalArgs[goalIndex];
            byte argCount = goal[3];
            int matched = 0;
            switch(goal[1]) {
            case 0:
               // Returns from inside the loop at the first piece still present.
               for(int unit = opponent.firstUnit; unit < opponent.firstUnit + opponent.unitCount; ++unit) {
                  if(this.pieces[unit].status != 70) {
                     return false;
                  }
               }
               break;
            case 1:
               for(int k = 0; k < argCount; ++k) {
                  if(this.findPieceByUid(args[k]) == null) {
                     ++matched;
                  }
               }

               if(matched < goal[2]) {
                  return false;
               }
               break;
            case 2:
               for(int k = 0; k < argCount; ++k) {
                  GamePiece piece;
                  if((piece = this.findPieceByUid(args[k])) != null && piece.isInside(goal[4], goal[5], goal[6], goal[7])) {
                     ++matched;
                  }
               }

               if(matched < goal[2]) {
                  return false;
               }
               break;
            case 3:
               for(int k = 0; k < argCount; ++k) {
                  if(this.isObjectGone(this.findObjectByGroup(args[k]))) {
                     ++matched;
                  }
               }

               if(matched < goal[2]) {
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
    * Returns 3 when any of the stage's later goals is met, 4 when every piece of the viewing army
    * is at status 70, otherwise 0; in multiplayer it always returns 0. endTurn passes the value on
    * as the script type to show.
    */
   public final byte checkWinCondition() {
      if(this.multiplayer) {
         return 0;
      } else {
         for(int goalIndex = this.winGoalCount; goalIndex < this.goalCount; ++goalIndex) {
            if(this.goals[goalIndex][0] == this.stageNumber) {
               byte[] goal = this.goals[goalIndex];
               int[] args = this.goalArgs[goalIndex];
               byte argCount = goal[3];
               int matched = 0;
               switch(goal[1]) {
               case 1:
                  for(int k = 0; k < argCount; ++k) {
                     if(this.findPieceByUid(args[k]) == null) {
                        ++matched;
                     }
                  }

                  if(matched >= goal[2]) {
                     return 3;
                  }
                  break;
               case 2:
                  for(int k = 0; k < argCount; ++k) {
                     GamePiece piece;
                     if((piece = this.findPieceByUid(args[k])) != null && piece.isInside(goal[4], goal[5], goal[6], goal[7])) {
                        ++matched;
                     }
                  }

                  if(matched >= goal[2]) {
                     return 3;
                  }
                  break;
               case 3:
                  // Kind 3 triggers once goal[2] turns have passed in this stage.
                  if(this.turn - this.stageStartTurn >= goal[2]) {
                     return 3;
                  }
                  break;
               case 4:
                  for(int k = 0; k < argCount; ++k) {
                     // Kind 4 looks pieces up by id, not by uid.
                     if(this.pieces[this.findPieceIndexById(args[k])].status == 70) {
                        ++matched;
                     }
                  }

                  if(matched >= goal[2]) {
                     return 3;
                  }
                  break;
               case 5: {
                  // Kind 5 triggers when the surviving infantry plus the surviving listed ids drop
                  // below goal[2]; e.g. goal[2] of 3 with one infantry and one listed vehicle left
                  // gives 2 < 3.
                  int infantry = 0;

                  for(int unit = this.armies[this.viewArmy].firstUnit; unit < this.armies[this.viewArmy].firstUnit + this.armies[this.viewArmy].unitCount; ++unit) {
                     GamePiece piece;
                     if((piece = this.pieces[unit]).status != 70) {
                        if(piece.moveGroup == 0) {
                           ++infantry;
                        }

                        for(int k = 0; k < argCount; ++k) {
                           if(args[k] == piece.slot) {
                              ++matched;
                           }
                        }
                     }
                  }

                  if(infantry + matched < goal[2]) {
                     return 3;
                  }
                  break;
               }
               default:
                  break;
               }
            }
         }

         for(int unit = this.armies[this.viewArmy].firstUnit; unit < this.armies[this.viewArmy].firstUnit + this.armies[this.viewArmy].unitCount; ++unit) {
            if(this.pieces[unit].status != 70) {
               return 0;
            }
         }

         return 4;
      }
   }

   /**
    * Shows a hint at the center of goal 0's rectangle when goal 0 is a kind 2 goal of this stage;
    * e.g. (2, 3, 6, 7) gives tile (4, 5).
    */
   public final void updateHint() {
      this.showHint = false;
      if(0 < this.winGoalCount && this.goals[0][0] == this.stageNumber && this.goals[0][1] == 2) {
         this.showHint = true;
         this.hintX = (byte)((this.goals[0][4] + this.goals[0][6]) / 2);
         this.hintY = (byte)((this.goals[0][5] + this.goals[0][7]) / 2);
      }

   }

   /**
    * Ends the current piece's move and passes play on. Win goals come first and either open the
    * next stage or complete the level; then a nonzero checkWinCondition result starts that script
    * type and state 41. Otherwise the other army plays if it has units left to move; a full round
    * resets both armies, picks a random starting army and shows the banner, and beginTurn shows
    * any script.
    */
   public final void endTurn() {
      int newRound = 0;
      // The selected piece loses its remaining move points, so it counts as done.
      if(this.armies[this.currentArmy].selected >= 0) {
         this.pieces[this.armies[this.currentArmy].selected].morale = 0;
         this.armies[this.currentArmy].selected = -1;
      }

      if(this.armies[this.currentArmy].allFinished() && this.armies[(this.currentArmy + 1) % 2].allFinished()) {
         ++this.turn;
      }

      byte result = this.checkWinCondition();
      if(this.checkGoals()) {
         if(this.multiplayer) {
            this.setState(43);
            return;
         }

         // With no stage intro for the next stage, the level is complete.
         if(!this.selectScriptStep(1, this.stageNumber + 1)) {
            this.completeLevel();
            return;
         }

         ++this.stageNumber;
         this.stageStartTurn = this.turn;

         // Pieces held back for the new stage come into play.
         for(int k = 0; k < this.presetPieceCount; ++k) {
            if(this.presetPieces[k][1] == this.stageNumber) {
               this.pieces[this.findPieceIndexById(this.presetPieces[k][0])].setState(0);
            }
         }

         this.updateHint();
         this.startScriptStep();
         this.stageAdvanced = true;
      }

      if(result != 0) {
         if(this.multiplayer) {
            this.setState(43);
            return;
         }

         this.selectScriptStep(result, this.stageNumber);
         this.startScriptStep();
         this.setState(41);
         return;
      }

      // The confirmed flag carries over when the opponent had nothing left and play returns to the
      // same army.
      boolean endRequested = this.armies[this.currentArmy].confirmed;
      int skipped = 0;
      this.currentArmy = (this.currentArmy + 1) % 2;
      if(this.armies[this.currentArmy].allFinished()) {
         this.currentArmy = (this.currentArmy + 1) % 2;
         skipped = 1;
      }

      if(this.armies[this.currentArmy].allFinished()) {
         this.armies[0].resetUnits();
         this.armies[1].resetUnits();
         this.currentArmy = randomBelow(100) % 2;
         newRound = 1;
         skipped = 0;
      }

      // If this army has no unit to choose, the other army chooses one instead.
      if(this.armies[this.currentArmy].chooseUnit() < 0) {
         this.currentArmy = (this.currentArmy + 1) % 2;
         this.armies[this.currentArmy].chooseUnit();
      } else if(skipped != 0) {
         this.armies[this.currentArmy].confirmed = endRequested;
      }

      if(this.multiplayer) {
         // In multiplayer the view follows the army on turn through its anchorX; the campaign
         // always views army 0.
         this.viewArmy = this.armies[this.currentArmy].anchorX;
      } else {
         this.viewArmy = 0;
      }

      this.cursorStyle = 1;
      if(newRound != 0) {
         this.setState(52);
         return;
      }

      this.beginTurn();
   }

   /**
    * Routes a pressed key to the menu of the current state: 4 moves up, 8 moves down, 16 chooses,
    * and 32 backs out by choosing the menu's back entry. Choosing acts on baseIndex + cursor,
    * which is the item's text id.
    */
   public final void handleMenuKey(short key) {
      CircularSelector menu;
      switch(this.state) {
      case 1:
         menu = this.mainMenu;
         break;
      case 21:
         menu = this.optionsMenu;
         break;
      case 22:
         menu = this.inGameMenu;
         break;
      case 24:
         menu = this.modeMenu;
         break;
      case 36:
         menu = this.levelMenu;
         break;
      case 47:
         menu = this.unitMenu;
         break;
      case 51:
         menu = this.levelNumberMenu;
         break;
      default:
         return;
      }

      // the back key selects the menu's last entry (the in-game menu's first)
      if(key == 32 && menu != this.mainMenu) {
         key = 16;
         if(menu == this.inGameMenu) {
            // The in-game menu's item 0 is id 9, which resumes play.
            menu.cursor = menu.baseIndex - 9;
         } else {
            menu.cursor = menu.size - 1;
         }
      }

      if(key == 32 && menu == this.inGameMenu) {
         key = 16;
         menu.cursor = menu.baseIndex - 9;
      }

      switch(key) {
      case 4:
         menu.moveCursor(true);
         this.needsRedraw = true;
         if(this.state == 47) {
            this.updateSelection();
            return;
         }
         break;
      case 8:
         menu.moveCursor(false);
         this.needsRedraw = true;
         if(this.state == 47) {
            this.updateSelection();
            return;
         }
         break;
      case 16:
         this.needsRedraw = true;
         switch(this.state) {
         case 1:
            // The main menu base is 19, so ids 19..26 are its eight items.
            switch(this.mainMenu.baseIndex + this.mainMenu.cursor) {
            case 19:
               this.setState(5);
               break;
            case 20:
               this.setState(24);
               break;
            case 21:
               this.multiplayer = false;
               this.level = this.lastLevel;
               this.screenIndex = 130 + this.level - 1;
               this.font.setScroll(0);
               this.setState(33);
               break;
            case 22:
               this.setState(27);
               break;
            case 23:
               this.setState(6);
               break;
            case 24:
               this.setState(21);
               break;
            case 25:
               this.setState(7);
               break;
            case 26:
               this.setState(38);
               break;
            default:
               break;
            }

            return;
         case 21:
            switch(this.optionsMenu.baseIndex + this.optionsMenu.cursor) {
            case 35:
            case 36:
               // Each option has an on item and an off item, one of them hidden; toggling swaps
               // them and moves the cursor one step onto the shown one. E.g. with music on and the
               // cursor on 35: 35 hides, 36 shows, and the cursor moves from index 0 to 1.
               this.optionsMenu.setHidden(35, this.musicOn);
               this.musicOn = !this.musicOn;
               this.stopMusic(this.currentTrack);
               this.optionsMenu.setHidden(36, this.musicOn);
               if(this.musicOn) {
                  --this.optionsMenu.cursor;
               } else {
                  ++this.optionsMenu.cursor;
               }

               this.layoutMenu(this.optionsMenu, 97);
               break;
            case 37:
            case 38:
               this.optionsMenu.setHidden(37, this.vibrationOn);
               this.vibrationOn = !this.vibrationOn;
               this.optionsMenu.setHidden(38, this.vibrationOn);
               if(this.vibrationOn) {
                  --this.optionsMenu.cursor;
               } else {
                  ++this.optionsMenu.cursor;
               }

               this.layoutMenu(this.optionsMenu, 97);
               break;
            case 39:
            case 40:
               this.optionsMenu.setHidden(39, this.tipsOn);
               this.tipsOn = !this.tipsOn;
               this.optionsMenu.setHidden(40, this.tipsOn);
               if(this.tipsOn) {
                  --this.optionsMenu.cursor;
               } else {
                  ++this.optionsMenu.cursor;
               }

               this.layoutMenu(this.optionsMenu, 97);
               break;
            case 41:
               this.setState(1);
               break;
            default:
               break;
            }

            return;
         case 22:
            switch(this.inGameMenu.baseIndex + this.inGameMenu.cursor) {
            case 9:
               this.setState(5);
               break;
            case 10:
               this.endTurn();
               break;
            case 11:
               this.setState(28);
               break;
            case 12:
               this.replayStageIntro();
               this.setState(29);
               break;
            case 13:
               this.setState(34);
               break;
            case 14:
               this.setState(26);
               break;
            case 15:
               this.setState(46);
               break;
            case 16:
               this.setState(1);
               break;
            case 17:
               this.gameOver = true;
               this.setState(42);
               break;
            case 18:
               this.setState(31);
               break;
            default:
               break;
            }

            return;
         case 24:
            switch(this.modeMenu.baseIndex + this.modeMenu.cursor) {
            case 27:
               this.multiplayer = false;
               this.level = 1;
               if(this.companyLevelPending) {
                  this.startLevelFromMenu();
                  break;
               }

               this.setState(36);
               break;
            case 28:
               if(this.companyLevelPending) {
                  this.multiplayer = true;
                  this.startLevelFromMenu();
                  break;
               }

               this.setState(51);
               break;
            case 29:
               this.multiplayer = false;
               break;
            case 30:
               this.companyLevelPending = false;
               this.setState(1);
               break;
            default:
               break;
            }

            return;
         case 36:
            // Id 34 is the back entry; the other items open the briefing, text 130, at the level
            // the mode menu set.
            if(this.levelMenu.baseIndex + this.levelMenu.cursor == 34) {
               this.setState(24);
               return;
            }

            this.screenIndex = 130;
            this.font.setScroll(0);
            this.setState(33);
            this.selectedCampaign = this.levelMenu.cursor;
            return;
         case 47:
            this.armies[this.currentArmy].applyAction(this.unitMenu.cursor);
            this.setState(5);
            return;
         case 51:
            // Id 59 is the back entry; items 0..2 pick the map and its briefing text 127 + map.
            if(this.levelNumberMenu.baseIndex + this.levelNumberMenu.cursor == 59) {
               this.setState(24);
               return;
            }

            this.multiLevel = (byte)this.levelNumberMenu.cursor;
            this.multiplayer = true;
            this.screenIndex = 127 + this.multiLevel;
            this.font.setScroll(0);
            this.setState(33);
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   /**
    * Tiles are numbered row by row in their tileset image; e.g. tile 12 of tileset 0 (5 per row)
    * starts at x 44, y 44. The mini versions use 10 px cells.
    */
   public final int tileSrcX(int tileX, int tileY) {
      return this.tiles[tileX][tileY][1] % tilesetColumns[this.tiles[tileX][tileY][0]] * 22;
   }

   public final int tileSrcY(int tileX, int tileY) {
      return this.tiles[tileX][tileY][1] / tilesetColumns[this.tiles[tileX][tileY][0]] * 22;
   }

   public final int miniTileSrcX(int tileX, int tileY) {
      return this.tiles[tileX][tileY][1] % tilesetColumns[this.tiles[tileX][tileY][0]] * 10;
   }

   public final int miniTileSrcY(int tileX, int tileY) {
      return this.tiles[tileX][tileY][1] / tilesetColumns[this.tiles[tileX][tileY][0]] * 10;
   }

   /**
    * Frees the jungle, ice and volcano tilesets at both sizes, plus both portraits; the base
    * tileset (k = 1) is kept. Then it asks for garbage collection and pauses 500 ms.
    */
   public final void releaseImages() {
      for(int k = 0; k < 4; ++k) {
         if(k != 1) {
            this.images[22 + k] = null;
            this.images[16 + k] = null;
         }
      }

      this.images[20] = null;
      this.images[21] = null;
      System.gc();

      try {
         Thread.sleep(500L);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Reads the level, stops the current track, loads the level's tilesets and, in the campaign,
    * the portrait (20 up to level 5, 21 after it), then puts the cursor near the top-left. E.g. 15
    * columns give 330 px and a maximum scroll of 198.
    */
   public final void loadLevel(String path) {
      this.releaseImages();
      this.readLevel(path);

      try {
         if(this.musicPlayers[this.currentTrack] != null) {
            this.musicPlayers[this.currentTrack].stop();
            this.musicPlayers[this.currentTrack].deallocate();
         }

         this.loadImages(22 + this.theme, 1);
         this.loadImages(16 + this.theme, 1);
         int faceImage = 20;
         if(this.level > 5) {
            faceImage = 21;
         }

         if(!this.multiplayer) {
            this.loadImages(faceImage, 1);
         }
      } catch (Exception e) {
         ;
      }

      this.mapPixelWidth = this.mapCols * 22;
      this.mapPixelHeight = this.mapRows * 22;
      this.maxScrollX = this.mapPixelWidth - 132;
      this.maxScrollY = this.mapPixelHeight - 176;
      this.cursorMargin = 8;
      this.cursorMargin /= 2;
      this.cursorX = 66;
      this.cameraX = 66;
      this.cursorY = 66;
      this.cameraY = 66;
      this.setCursor(66, 22, 22);
   }

   /**
    * Draws one 22 px tile by clipping to it and offsetting the whole tileset image. For the
    * viewing army, reachable tiles get green edges, darker on theme 2.
    */
   public final void drawTile(Graphics graphics, int tileX, int tileY, int x, int y) {
      graphics.setClip(x, y, 22, 22);
      graphics.drawImage(this.images[this.tiles[tileX][tileY][0] + 22], x - this.tileSrcX(tileX, tileY), y - this.tileSrcY(tileX, tileY), 0);
      if(this.reachMark[tileX][tileY] > -1 && this.currentArmy == this.viewArmy) {
         graphics.setColor(65280);
         if(this.theme == 2) {
            graphics.setColor(34816);
         }

         // outline the edges of the reachable area
         if(this.reachMarkAt(tileX, tileY - 1) == -1) {
            graphics.drawLine(x, y, x + 22 - 1, y);
         }

         if(this.reachMarkAt(tileX - 1, tileY) == -1) {
            graphics.drawLine(x, y, x, y + 22 - 1);
         }

         if(this.reachMarkAt(tileX + 1, tileY) == -1) {
            graphics.drawLine(x + 22 - 1, y, x + 22 - 1, y + 22 - 1);
         }

         if(this.reachMarkAt(tileX, tileY + 1) == -1) {
            graphics.drawLine(x, y + 22 - 1, x + 22 - 1, y + 22 - 1);
         }
      }

   }

   /**
    * Draws a piece in screen coordinates. At status 60 only kind 6 is drawn, with a frame that
    * follows its timer. Otherwise the method draws the shadow, the selection ellipse, the body,
    * any shot effect, the marker for a piece with no points left and, for the selected piece, the
    * path preview.
    */
   public final void drawPiece(Graphics graphics, GamePiece piece) {
      ActionState army = this.armies[this.currentArmy];
      int screenX = piece.pixelX - this.scrollX;
      int screenY = piece.pixelY - this.scrollY;
      int type = piece.kind;
      int shadowOffset = -26;
      if(piece.status == 60) {
         graphics.setClip(0, 0, 132, 176);
         if(piece.kind == 6) {
            this.drawSprite(graphics, piece.pixelX - this.scrollX, piece.pixelY - this.scrollY, 1, 6 - piece.timer / 4 - 1);
         }

      } else {
         // Aircraft of the two armies float 7 px higher; neutral aircraft keep their place and get
         // a lower shadow.
         if(piece.moveGroup == 2) {
            if(piece.team != 2) {
               screenY -= 7;
            } else {
               shadowOffset = -33;
            }
         }

         if(piece.moveGroup != 0) {
            graphics.setClip(0, 0, 132, 176);
            this.drawSprite(graphics, screenX + 3, screenY + 44 + shadowOffset, 1, 34);
         }

         graphics.setClip(0, 0, 132, 176);
         GamePiece selected = null;
         if(army.selected >= 0) {
            selected = this.pieces[army.selected];
         }

         if(piece == selected) {
            // The ellipse is blue for an army with anchorY 1 and red otherwise.
            if(this.armies[selected.team].anchorY == 1) {
               graphics.setColor(255);
            } else {
               graphics.setColor(16711680);
            }

            graphics.drawArc(screenX + 1, screenY + 11 * piece.size / 2 + 6, 22 * piece.size - 2, 22 * piece.size / 2 + 5 * (piece.size - 1), 0, 360);
         }

         int clipHeight = 32;
         if(piece.moveGroup == 0) {
            int tileX = piece.pixelX / 22;
            int tileY = piece.pixelY / 22;
            int offsetX = Math.abs(piece.pixelX % 22 / 11);
            int offsetY = Math.abs(piece.pixelY % 22 / 11);
            int tile = Math.abs(this.tiles[tileX + offsetX][tileY + offsetY][1]);
            // infantry standing in water shows only the upper part
            if(this.tiles[tileX + offsetX][tileY + offsetY][0] == 0 && tile >= 0 && tile <= 6) {
               clipHeight = 23;
            }

            this.drawSpriteClipped(graphics, screenX, screenY, unitSpriteSets[type], piece.currentFrame(), clipHeight);
         }

         switch(type) {
         case 5:
         case 7:
            this.drawSprite(graphics, screenX, screenY, unitSpriteSets[type], piece.getBonus());
            break;
         default:
            break;
         }

         this.drawSprite(graphics, screenX, screenY, unitSpriteSets[type], piece.currentFrame());
         int status;
         // Shot effects: phase 0 is a line to the start point that fades as the timer runs down;
         // phases 1 and 2 are sprites at actX/actY, which are stored in quarter pixels; phase 3 is
         // seven random sparks around the start point.
         if((status = piece.status) == 10 || status == 200 || status == 140) {
            int shotX = piece.actX - this.scrollX;
            int shotY = piece.actY - this.scrollY;
            if(piece.animating) {
               graphics.setClip(0, 0, 132, 176);
               graphics.setColor(16776960);
               graphics.fillRect(shotX, shotY, 2, 2);
            }

            graphics.setClip(0, 0, 132, 176);
            switch(piece.phase) {
            case 0:
               graphics.setColor(255 - (10 - piece.timer) * 8, 255 - (10 - piece.timer) * 25, 255 - (10 - piece.timer) * 25);
               graphics.drawLine(shotX, shotY, piece.startX - this.scrollX, piece.startY - this.scrollY);
               break;
            case 1:
               if(piece.timer > 1) {
                  this.drawSprite(graphics, (piece.actX >> 2) - this.scrollX, (piece.actY >> 2) - this.scrollY, 1, 22 + piece.facing);
                  break;
               }

               this.drawSprite(graphics, (piece.actX >> 2) - this.scrollX - 11, (piece.actY >> 2) - this.scrollY - 11, 1, 7 + piece.subFrame);
               break;
            case 2:
               this.drawSprite(graphics, (piece.actX >> 2) - this.scrollX, (piece.actY >> 2) - this.scrollY, 1, 14 + piece.facing);
               break;
            case 3:
               for(int k = 6; k >= 0; --k) {
                  graphics.setColor(200 + randomBelow(50), 100 + randomBelow(150), 0);
                  graphics.fillRect(piece.startX - this.scrollX - 7 + randomBelow(14), piece.startY - this.scrollY - 7 + randomBelow(14), 1 + randomBelow(2), 1 + randomBelow(2));
               }
               break;
            default:
               break;
            }
         }

         graphics.setClip(0, 0, 132, 176);
         // Pieces with no move points left get frame 1 of the interface sheet.
         if(piece.morale == 0) {
            this.drawSprite(graphics, piece.pixelX - this.scrollX + 2, piece.pixelY - this.scrollY + 2, 1, 1);
         }

         if(piece == selected) {
            int offset = 11 + 11 * (piece.size - 1);
            // The path is drawn in multiplayer and for any army but 1 in the campaign. Row 0 shows
            // the points the move costs; e.g. 8 points with 3 left at the destination shows 5.
            if(this.cursorDir == 0 && (this.multiplayer || this.currentArmy != 1)) {
               for(int step = this.pathLength - 1; step >= 0; --step) {
                  if(step == 0) {
                     if(selected != null) {
                        this.font.drawNumber(graphics, selected.morale - this.reachCost[this.pathBuffer[step][0]][this.pathBuffer[step][1]], this.pathBuffer[step][0] * 22 - this.scrollX + offset, this.pathBuffer[step][1] * 22 - this.scrollY + offset - 4, 1);
                     }
                  } else {
                     this.drawSprite(graphics, this.pathBuffer[step][0] * 22 - this.scrollX + offset - 3, this.pathBuffer[step][1] * 22 - this.scrollY + offset - 3, 1, 0);
                  }
               }
            }
         }

      }
   }

   /**
    * True when any tile of the piece's size x size footprint lies in the window.
    */
   public final boolean isPieceVisible(GamePiece piece, int firstCol, int firstRow, int cols, int rows) {
      for(int dx = piece.size - 1; dx >= 0; --dx) {
         for(int dy = piece.size - 1; dy >= 0; --dy) {
            int tileX = piece.tileX + dx;
            int tileY = piece.tileY + dy;
            if(tileX >= firstCol && tileY >= firstRow && tileX < firstCol + cols && tileY < firstRow + rows) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Draws the map view: tiles, intact bridges, standing objects, ground pieces, the selected
    * piece, aircraft and status bars, then overlays for range, hint, cursor, blasts and the target
    * count. Eight columns and ten rows cover the 132x176 screen, including the partial tiles at
    * the edges, and fewer are drawn near the map edge.
    */
   public final void drawBattlefield(Graphics graphics) {
      int firstCol = this.scrollX / 22;
      int firstRow = this.scrollY / 22;
      int cols = 8;
      int rows = 10;
      int drawX = -this.scrollX % 22;
      int drawY = -this.scrollY % 22;
      if(firstCol + 8 >= this.mapCols) {
         cols = this.mapCols - firstCol;
      }

      if(firstRow + 10 >= this.mapRows) {
         rows = this.mapRows - firstRow;
      }

      ActionState army = this.armies[this.currentArmy];

      for(int col = firstCol; col < firstCol + cols; ++col) {
         for(int row = firstRow; row < firstRow + rows; ++row) {
            this.drawTile(graphics, col, row, drawX, drawY);
            drawY += 22;
         }

         drawY = -this.scrollY % 22;
         drawX += 22;
      }

      graphics.setColor(251, 255, 189);

      for(int bridge = 0; bridge < this.bridgeCount; ++bridge) {
         int startX = this.bridges[bridge][0];
         int endX = this.bridges[bridge][1];
         int bridgeY = this.bridges[bridge][2];
         // Bridges up to one tile outside the view are drawn too, since their lines can reach into
         // it.
         if(this.bridges[bridge][4] == 1 && (startX >= firstCol - 1 && startX < firstCol + cols + 1 || endX >= firstCol - 1 && endX < firstCol + cols + 1) && bridgeY >= firstRow - 1 && bridgeY < firstRow + rows + 1) {
            graphics.setClip(0, 0, 132, 176);
            int lineCount;
            if(this.bridges[bridge][5] == 1) {
               lineCount = 5;
            } else {
               lineCount = 4;
            }

            int left = this.tileToPixelX(startX) - this.scrollX;
            int right = this.tileToPixelX(endX) - this.scrollX;
            int top = this.tileToPixelY(bridgeY) - this.scrollY;

            for(int line = 0; line < lineCount; ++line) {
               graphics.drawLine(left + 6, top + bridgeLineOffsets[line], right + 15, top + bridgeLineOffsets[line]);
            }
         }
      }

      for(int obj = 0; obj < this.objectCount; ++obj) {
         int objX = this.objects[obj][1];
         int objY = this.objects[obj][2];
         if(this.objects[obj][0] < 11 && objX >= firstCol - 1 && objY >= firstRow - 1 && objX < firstCol + cols + 1 && objY < firstRow + rows + 1) {
            this.drawSprite(graphics, this.tileToPixelX(objX) - this.scrollX, this.tileToPixelY(objY) - this.scrollY, this.objects[obj][5], this.objects[obj][6]);
         }
      }

      // ground units first, then the selected one, then aircraft on top
      for(int k = this.pieceCount - 1; k >= 0; --k) {
         GamePiece piece;
         if((piece = this.pieces[k]).status != 70 && piece.moveGroup != 2 && k != army.selected && this.isPieceVisible(piece, firstCol, firstRow, cols, rows)) {
            this.drawPiece(graphics, piece);
         }
      }

      GamePiece active;
      // A selected piece at status 60 or 70 is not drawn.
      if(army.selected >= 0 && (active = this.pieces[army.selected]).status != 60 && active.status != 70) {
         this.drawPiece(graphics, active);
      }

      for(int k = this.pieceCount - 1; k >= 0; --k) {
         GamePiece piece;
         if((piece = this.pieces[k]).status != 70 && piece.moveGroup == 2 && k != army.selected && this.isPieceVisible(piece, firstCol, firstRow, cols, rows)) {
            this.drawPiece(graphics, piece);
         }
      }

      graphics.setClip(0, 0, 132, 176);

      for(int k = this.pieceCount - 1; k >= 0; --k) {
         GamePiece piece;
         // Bars sit 3 to 9 px above a piece, so pieces lying only in the top visible row get none.
         if((piece = this.pieces[k]).status != 60 && piece.status != 70 && this.isPieceVisible(piece, firstCol, firstRow + 1, cols, rows)) {
            this.drawPieceStatus(graphics, piece);
         }
      }

      int focusIndex;
      GamePiece focus;
      // While '#' is held, each enemy within a band gets a marker in that band's color, and the
      // focused piece gets three rings; the rings and markers of a 2x2 piece center on its middle.
      if((this.keyState & 0x80) != 0 && this.currentArmy == this.viewArmy && (focusIndex = this.getSelectedPieceIndex()) >= 0 && (focus = this.pieces[focusIndex]).status != 70) {
         ActionState enemy = this.armies[this.pieces[focusIndex].team].getOther();
         graphics.setColor(16711680);

         for(int unit = enemy.firstUnit; unit < enemy.firstUnit + enemy.unitCount; ++unit) {
            GamePiece other;
            if((other = this.pieces[unit]).status != 70) {
               for(int band = 0; band < 3; ++band) {
                  if(focus.distanceTo(other) < rangeRadiiSquared[band]) {
                     int markX = other.pixelX - this.scrollX;
                     int markY = other.pixelY - this.scrollY;
                     if(other.size > 1) {
                        markX += 11;
                        markY += 11;
                     }

                     this.drawTargetMarker(graphics, markX, markY, band);
                     break;
                  }
               }
            }
         }

         graphics.setClip(0, 0, 132, 176);
         int inset = -11;
         int centerX = focus.pixelX - this.scrollX + 11;
         int centerY = focus.pixelY - this.scrollY + 11;
         if(focus.size > 1) {
            inset += 11;
            centerX += 11;
            centerY += 11;
         }

         for(int band = 0; band < 3; ++band) {
            // For size 1 the inset of -11 gives each ring a radius of the band radius minus 11,
            // around the tile center.
            int diameter = rangeRadii[band] + rangeRadii[band] + inset + inset;
            graphics.setColor(rangeColors[band]);
            graphics.drawArc(centerX - rangeRadii[band] - inset, centerY - rangeRadii[band] - inset, diameter, diameter, 0, 360);
         }
      }

      if(this.showHint && this.hintX >= firstCol - 1 && this.hintY >= firstRow - 1 && this.hintX < firstCol + cols + 1 && this.hintY < firstRow + rows + 1 && this.pieceIndexAt(this.hintX, this.hintY) == -1) {
         graphics.setColor(0);
         int hintLeft = this.tileToPixelX(this.hintX) - this.scrollX;
         int hintTop = this.tileToPixelY(this.hintY) - this.scrollY;
         graphics.drawArc(hintLeft + this.hintPulse, hintTop + 4 + this.hintPulse, 22 - (this.hintPulse << 1), 14 - (this.hintPulse << 1), 0, 360);
         graphics.drawLine(hintLeft + 11, hintTop + 2 + this.hintPulse, hintLeft + 11, hintTop + 22 - 2 - this.hintPulse);
         graphics.drawLine(hintLeft + this.hintPulse - 2, hintTop + 11, hintLeft + 22 - this.hintPulse + 2, hintTop + 11);
         graphics.setColor(16711680);
         --hintLeft;
         --hintTop;
         graphics.drawArc(hintLeft + this.hintPulse, hintTop + 4 + this.hintPulse, 22 - (this.hintPulse << 1), 14 - (this.hintPulse << 1), 0, 360);
         graphics.drawLine(hintLeft + 11, hintTop + 2 + this.hintPulse, hintLeft + 11, hintTop + 22 - 2 - this.hintPulse);
         graphics.drawLine(hintLeft + this.hintPulse - 2, hintTop + 11, hintLeft + 22 - this.hintPulse + 2, hintTop + 11);
         // The pulse steps every 100 ms through 2, 3, 2, 1 and back.
         if(frameTime - this.lastPulseTime > 100L) {
            if(this.hintPulseDir == 1) {
               ++this.hintPulse;
               if(this.hintPulse == 4) {
                  this.hintPulse = 2;
                  this.hintPulseDir = -1;
               }
            } else {
               --this.hintPulse;
               if(this.hintPulse == 0) {
                  this.hintPulse = 2;
                  this.hintPulseDir = 1;
               }
            }

            this.lastPulseTime = frameTime;
         }
      }

      graphics.setColor(16777215);
      graphics.setClip(0, 0, 132, 176);
      int selectedUnit = this.armies[this.currentArmy].selected;
      graphics.setClip(0, 0, 132, 176);
      // A large selected piece gets a 44 px corner box at the camera position.
      if(this.cursorStyle != 0 && selectedUnit >= 0 && this.pieces[selectedUnit].size > 1) {
         this.drawCorners(graphics, this.cameraX - this.scrollX + 1, this.cameraY - this.scrollY + 1, 44, 44, 10, 0);
         this.drawCorners(graphics, this.cameraX - this.scrollX, this.cameraY - this.scrollY, 44, 44, 10, 16777215);
      }

      // On other armies' turns the cursor is hidden, except for the target marker.
      if(this.currentArmy == this.viewArmy || this.cursorStyle == 2) {
         int screenX = this.cursorX - this.scrollX;
         int screenY = this.cursorY - this.scrollY;
         switch(this.cursorStyle) {
         case 0:
            break;
         case 2:
            this.drawTargetMarker(graphics, screenX, screenY, this.cursorPulse);
            break;
         case 3: {
            this.spinFrame = (this.spinFrame + 1) % 12;
            // The rotation steps 15 degrees every two frames across four 35 degree arcs.
            int rotation = this.spinFrame / 2 * 15;
            graphics.setColor(0);

            for(int angle = 0; angle < 360; angle += 90) {
               graphics.drawArc(this.cursorX - this.scrollX + 1, this.cursorY - this.scrollY + 1, 22, 22, angle + rotation, 35);
            }

            graphics.setColor(16776960);

            for(int angle = 0; angle < 360; angle += 90) {
               graphics.drawArc(this.cursorX - this.scrollX, this.cursorY - this.scrollY, 22, 22, angle + rotation, 35);
            }
            break;
         }
         default:
            this.drawCorners(graphics, this.cursorX - this.scrollX - this.cursorBounce + 1, this.cursorY - this.scrollY - this.cursorBounce + 1, 22 + this.cursorBounce + this.cursorBounce, 22 + this.cursorBounce + this.cursorBounce, 5, 0);
            this.drawCorners(graphics, this.cursorX - this.scrollX - this.cursorBounce, this.cursorY - this.scrollY - this.cursorBounce, 22 + this.cursorBounce + this.cursorBounce, 22 + this.cursorBounce + this.cursorBounce, 5, 65280);
            break;
         }
      }

      for(int obj = 0; obj < this.objectCount; ++obj) {
         if(this.objects[obj][0] == 11 || this.objects[obj][0] == 12) {
            int objX = this.tileToPixelX(this.objects[obj][1]) - this.scrollX;
            int objY = this.tileToPixelY(this.objects[obj][2]) - this.scrollY;
            // Blasts show frames 2..5 as their countdown runs, and type 12 shows frames 7..10.
            int frame = 2 + this.objects[obj][6] / 1;
            if(this.objects[obj][0] == 12) {
               frame += 5;
            }

            this.drawSprite(graphics, objX, objY, this.objects[obj][5], frame);
         }
      }

      // The count of enemies in range is shown at the bottom right.
      if(this.state == 5 && this.targetPiece >= 0 && this.currentArmy == this.viewArmy) {
         graphics.setClip(0, 0, 132, 176);
         this.drawSprite(graphics, 94, 146, 0, 8);
         this.font.drawNumber(graphics, this.targetCount, 108 - this.font.numberWidth(this.targetCount) / 2, 154, 4);
      }

   }

   /**
    * Draws a frame cut off maxHeight px below the anchor; e.g. a frame 5 px down and 27 px high
    * with maxHeight 23 is cut to 18 px.
    */
   public final void drawSpriteClipped(Graphics graphics, int x, int y, int set, int frame, int maxHeight) {
      int left = x + this.spriteRects[set][frame][0];
      int top = y + this.spriteRects[set][frame][1];
      int height;
      if((height = this.spriteRects[set][frame][3]) + this.spriteRects[set][frame][1] > maxHeight) {
         height = maxHeight - this.spriteRects[set][frame][1];
      }

      graphics.setClip(left, top, this.spriteRects[set][frame][2], height);
      graphics.drawImage(this.images[spriteImageIndex[set]], left - this.spriteRects[set][frame][4], top - this.spriteRects[set][frame][5], 0);
   }

   public final void drawSprite(Graphics graphics, int x, int y, int set, int frame) {
      int left = x + this.spriteRects[set][frame][0];
      int top = y + this.spriteRects[set][frame][1];
      graphics.setClip(left, top, this.spriteRects[set][frame][2], this.spriteRects[set][frame][3]);
      graphics.drawImage(this.images[spriteImageIndex[set]], left - this.spriteRects[set][frame][4], top - this.spriteRects[set][frame][5], 0);
   }

   /**
    * Intersects with the current clip instead of replacing it, so minimap sprites stay inside the
    * frame.
    */
   public final void drawSpriteInClip(Graphics graphics, int x, int y, int set, int frame) {
      int left = x + this.spriteRects[set][frame][0];
      int top = y + this.spriteRects[set][frame][1];
      graphics.clipRect(left, top, this.spriteRects[set][frame][2], this.spriteRects[set][frame][3]);
      graphics.drawImage(this.images[spriteImageIndex[set]], left - this.spriteRects[set][frame][4], top - this.spriteRects[set][frame][5], 0);
   }

   /**
    * Draws the health bar and move-point pips above a piece and, at status 50, its floating
    * labels. E.g. a size 1 piece with 5 of 10 health gets 21*5/10 = 10 px of color.
    */
   public final void drawPieceStatus(Graphics graphics, GamePiece piece) {
      graphics.setColor(0);
      int screenX = piece.pixelX - this.scrollX;
      int screenY = piece.pixelY - this.scrollY;
      graphics.fillRect(screenX + 1, screenY - 3, 22 * piece.size, 3);
      switch(this.armies[piece.team].anchorY) {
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

      graphics.fillRect(screenX + 1, screenY - 3, (piece.size * 22 - 1) * piece.health / GamePiece.maxHealth[piece.kind], 3);
      graphics.setColor(16776960);

      // Pips sit 3 px apart, yellow for points left and black for spent ones.
      for(int pip = 0; pip < piece.getFullHealthMorale(); ++pip) {
         if(pip == piece.morale) {
            graphics.setColor(0);
         }

         graphics.fillRect(screenX + pip * 3, screenY - 9, 2, 4);
      }

      // Status 50 labels rise by actY. Flag 4 shows text 113, otherwise the number in target; flag
      // 1 picks style 1, and flag 2 adds text 112 below for a living piece.
      if(piece.status == 50) {
         int style = 0;
         int labelY = screenY - piece.actY;
         if((piece.labelFlags & 1) != 0) {
            style = 1;
         }

         if((piece.labelFlags & 4) != 0) {
            this.drawLabelBox(graphics, screenX - 2, labelY - 2, this.font.textWidth(113) + 4, this.font.tileHeight + 4, style);
            this.font.drawText(graphics, 113, screenX, labelY, 0);
            graphics.setClip(0, 0, 132, 176);
         } else {
            this.drawLabelBox(graphics, screenX - 2, labelY - 2, this.font.numberWidth(piece.target) + 4, this.font.tileHeight + 4, style);
            this.font.drawNumber(graphics, piece.target, screenX, labelY, 0);
            graphics.setClip(0, 0, 132, 176);
         }

         if((piece.labelFlags & 2) != 0 && piece.health > 0) {
            screenX += 8;
            int secondY = labelY + (this.font.tileHeight + 4);
            this.drawLabelBox(graphics, screenX - 2, secondY - 2, this.font.textWidth(113) + 4, this.font.tileHeight + 4, 2);
            this.font.drawText(graphics, 112, screenX, secondY, 0);
            graphics.setClip(0, 0, 132, 176);
         }
      }

   }

   /**
    * Target marker in the band's color: two circles and a cross that pulse with cursorBounce.
    */
   public final void drawTargetMarker(Graphics graphics, int x, int y, int band) {
      graphics.setColor(rangeColors[band]);
      graphics.setClip(0, 0, 132, 176);
      graphics.drawArc(x + this.cursorBounce + 6, y + this.cursorBounce + 6, 22 - this.cursorBounce - this.cursorBounce - 12, 22 - this.cursorBounce - this.cursorBounce - 12, 0, 360);
      graphics.drawArc(x - this.cursorBounce + 4, y - this.cursorBounce + 4, 22 + this.cursorBounce + this.cursorBounce - 8, 22 + this.cursorBounce + this.cursorBounce - 8, 0, 360);
      graphics.drawLine(x + this.cursorBounce, y + 11, x - this.cursorBounce + 22, y + 11);
      graphics.drawLine(x + 11, y + this.cursorBounce, x + 11, y + 22 - this.cursorBounce);
   }

   /**
    * Passes only the keys that changed since the last call to applyCursorKeys.
    */
   public final void updateCursorDir(short dir) {
      this.applyCursorKeys((short)(this.prevCursorDir ^ dir));
      this.prevCursorDir = dir;
   }

   /**
    * Moves the cursor 7 px per tick in the directions of cursorDir and scrolls with the margin.
    * After the keys are released, each axis stops once the cursor is less than 7 px past a tile
    * edge, snapping cursor and camera box to the nearest tile; once stopped, the tile info is
    * refreshed.
    */
   public final void moveCursor(int margin) {
      this.cursorBounce = (int)(frameTime / 150L % 3L);
      if((this.cursorDir & 0xf) != 0) {
         if((this.cursorDir & 1) != 0) {
            this.cursorX -= 7;
         } else if((this.cursorDir & 2) != 0) {
            this.cursorX += 7;
         }

         if((this.cursorDir & 4) != 0) {
            this.cursorY -= 7;
         } else if((this.cursorDir & 8) != 0) {
            this.cursorY += 7;
         }

         this.setCursor(this.cursorX, this.cursorY, margin);
         if(this.cursorDir != this.prevCursorDir) {
            // keys were released: stop once the cursor reaches a tile boundary
            if(this.cursorX % 22 < 7 && this.cursorDir != 0) {
               this.cursorDir &= ~1;
               this.cursorDir &= ~2;
               this.cursorX = this.tileToPixelX(this.roundPixelToTileX(this.cursorX));
               this.cameraX = this.tileToPixelX(this.roundPixelToTileX(this.cameraX));
            }

            if(this.cursorY % 22 < 7 && this.cursorDir != 0) {
               this.cursorDir &= ~4;
               this.cursorDir &= ~8;
               this.cursorY = this.tileToPixelY(this.roundPixelToTileY(this.cursorY));
               this.cameraY = this.tileToPixelY(this.roundPixelToTileY(this.cameraY));
            }
         }

         if(this.cursorDir == 0) {
            this.updateCursorInfo();
         }
      }

   }

   public static final int sign(int value) {
      if(value < 0) {
         return -1;
      } else if(value > 0) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Moves the cursor up to speed px per axis toward a tile, snapping once within speed, and
    * returns true on arrival. E.g. from x 0 to tile 1 at speed 7 it goes 7, 14 and then 22.
    */
   public final boolean moveCursorTowards(int tileX, int tileY, int speed) {
      int targetX = this.tileToPixelX(tileX);
      int targetY = this.tileToPixelY(tileY);
      int dirX = sign(targetX - this.cursorX);
      int dirY = sign(targetY - this.cursorY);
      int nextX = this.cursorX + speed * dirX;
      int nextY = this.cursorY + speed * dirY;
      if(Math.abs(targetX - nextX) < speed) {
         nextX = targetX;
      }

      if(Math.abs(targetY - nextY) < speed) {
         nextY = targetY;
      }

      this.setCursor(nextX, nextY, 22);
      if(targetX == nextX && targetY == nextY) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rounds the cursor to the nearest tile corner.
    */
   public final void snapCursor() {
      this.cursorX = this.tileToPixelX(this.roundPixelToTileX(this.cursorX));
      this.cursorY = this.tileToPixelY(this.roundPixelToTileY(this.cursorY));
   }

   public final void syncCamera() {
      this.cameraX = this.cursorX;
      this.cameraY = this.cursorY;
   }

   /**
    * Clamps the cursor to the map, drags the camera box so the cursor stays within 22 px of it,
    * and scrolls so the cursor keeps margin px from the screen edges. E.g. margin 22 allows the
    * cursor up to 88 px right of scrollX, so a cursor at 100 with scrollX 0 scrolls to 12.
    */
   public final void setCursor(int x, int y, int margin) {
      this.cursorX = x;
      this.cursorY = y;
      this.cursorX = this.clampCursorX(this.cursorX);
      this.cursorY = this.clampCursorY(this.cursorY);
      if(this.cursorX < this.cameraX) {
         this.cameraX = this.cursorX;
      }

      if(this.cursorX > this.cameraX + 22) {
         this.cameraX = this.cursorX - 22;
      }

      if(this.cursorY < this.cameraY) {
         this.cameraY = this.cursorY;
      }

      if(this.cursorY > this.cameraY + 22) {
         this.cameraY = this.cursorY - 22;
      }

      if(this.cursorX - this.scrollX < margin) {
         this.scrollX = this.cursorX - margin;
      }

      if(this.cursorX > this.scrollX + 132 - margin - 22) {
         this.scrollX = this.cursorX - (132 - margin - 22);
      }

      if(this.cursorY - this.scrollY < margin) {
         this.scrollY = this.cursorY - margin;
      }

      if(this.cursorY > this.scrollY + 176 - margin - 22) {
         this.scrollY = this.cursorY - (176 - margin - 22);
      }

      this.scrollX = this.alignX(this.scrollX);
      this.scrollY = this.alignY(this.scrollY);
   }

   /**
    * Adds newly changed direction bits; starting from rest resets the cursor style and snaps to a
    * tile. A change on one side of an axis drops the opposite bit, and when both sides change,
    * left beats right and up beats down.
    */
   private void applyCursorKeys(short changed) {
      short oldDir = this.cursorDir;
      this.cursorDir |= (short)(changed & 0xf);
      if(oldDir == 0 && oldDir != this.cursorDir) {
         this.cursorStyle = 1;
         this.snapCursor();
      }

      if((changed & 1) != 0) {
         this.cursorDir &= ~2;
      } else if((changed & 2) != 0) {
         this.cursorDir &= ~1;
      }

      if((changed & 4) != 0) {
         this.cursorDir &= ~8;
      } else {
         if((changed & 8) != 0) {
            this.cursorDir &= ~4;
         }

      }
   }

   public final int clampCursorX(int x) {
      if(x < 0) {
         return 0;
      } else if(x > this.mapPixelWidth - 22) {
         return this.mapPixelWidth - 22;
      } else {
         return x;
      }
   }

   public final int clampCursorY(int y) {
      if(y < 0) {
         return 0;
      } else if(y > this.mapPixelHeight - 22) {
         return this.mapPixelHeight - 22;
      } else {
         return y;
      }
   }

   /**
    * Clamps a scroll value to 0..maxScrollX and rounds odd values up, e.g. 13 to 14.
    */
   public final int alignX(int x) {
      if(x < 0) {
         return 0;
      } else if(x > this.maxScrollX) {
         return this.maxScrollX;
      } else {
         return x + x % 2;
      }
   }

   public final int alignY(int y) {
      if(y < 0) {
         return 0;
      } else if(y > this.maxScrollY) {
         return this.maxScrollY;
      } else {
         return y + y % 2;
      }
   }

   public final int tileToPixelX(int tileX) {
      return tileX * 22;
   }

   public final int tileToPixelY(int tileY) {
      return tileY * 22;
   }

   /**
    * Nearest tile as (x + 11) / 22; e.g. 32 gives 1 and 33 gives 2.
    */
   public final int roundPixelToTileX(int x) {
      return (x + 11) / 22;
   }

   public final int roundPixelToTileY(int y) {
      return (y + 11) / 22;
   }

   /**
    * Tile containing the pixel, rounding down.
    */
   public final int pixelToTileX(int x) {
      return x / 22;
   }

   public final int pixelToTileY(int y) {
      return y / 22;
   }

   public final boolean isInMap(int tileX, int tileY) {
      if(tileX >= 0 && tileX < this.mapCols && tileY >= 0 && tileY < this.mapRows) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Terrain of a tile for a moving piece. With checkBlock, another piece (other than a
    * non-neutral aircraft) or a standing object makes it 0; without it, aircraft of the two armies
    * block only other such aircraft. Intact bridges give 13, and everything else comes from the
    * tile itself.
    */
   public final byte terrainAt(GamePiece piece, int tileX, int tileY, boolean checkBlock) {
      if(this.isInMap(tileX, tileY)) {
         GamePiece other = this.pieceAt(tileX, tileY);
         if(checkBlock) {
            if(other != null && (other.getMoveGroup() != 2 || other.team == 2)) {
               return 0;
            }

            if(!this.isObjectGone(this.findObjectAt(tileX, tileY))) {
               return 0;
            }
         } else if(other != null && other != piece && other.getMoveGroup() == 2 && other.team != 2 && piece.moveGroup == 2) {
            return 0;
         }

         for(int bridge = this.bridgeCount - 1; bridge >= 0; --bridge) {
            if(this.bridges[bridge][4] == 1 && tileY == this.bridges[bridge][2] && tileX >= this.bridges[bridge][0] && tileX <= this.bridges[bridge][1]) {
               return 13;
            }
         }
      }

      return this.baseTerrainAt(tileX, tileY);
   }

   public final byte terrainAt(GamePiece piece, int tileX, int tileY) {
      return this.terrainAt(piece, tileX, tileY, true);
   }

   /**
    * Terrain from the tile's tileset rules; 0 off the map or when no rule matches.
    */
   public final byte baseTerrainAt(int tileX, int tileY) {
      if(!this.isInMap(tileX, tileY)) {
         return 0;
      } else {
         byte tileset = this.tiles[tileX][tileY][0];
         byte tile = this.tiles[tileX][tileY][1];
         int length = terrainRules[tileset].length;

         for(int rule = 0; rule < length; ++rule) {
            if(tile >= terrainRules[tileset][rule][0] && tile < terrainRules[tileset][rule][1]) {
               return terrainRules[tileset][rule][2];
            }
         }

         return 0;
      }
   }

   /**
    * Terrains 0 and 4 block, and all others can be entered.
    */
   public final boolean isPassable(GamePiece piece, int tileX, int tileY) {
      switch(this.terrainAt(piece, tileX, tileY)) {
      case 0:
      case 4:
         return false;
      default:
         return true;
      }
   }

   /**
    * Newest piece not at status 70 whose footprint covers the tile, or -1.
    */
   public final int pieceIndexAt(int tileX, int tileY) {
      for(int index = this.pieceCount - 1; index >= 0; --index) {
         if(this.pieces[index].status != 70 && this.pieces[index].occupies(tileX, tileY)) {
            return index;
         }
      }

      return -1;
   }

   public final GamePiece pieceAt(int tileX, int tileY) {
      int index;
      if((index = this.pieceIndexAt(tileX, tileY)) >= 0) {
         return this.pieces[index];
      } else {
         return null;
      }
   }

   /**
    * Clears both reach grids to -1 and frees every open-list node, so floodReach starts afresh.
    */
   public final void resetReach() {
      this.reachDirty = true;

      for(int col = this.mapCols - 1; col >= 0; --col) {
         for(int row = this.mapRows - 1; row >= 0; --row) {
            this.reachCost[col][row] = -1;
            this.reachMark[col][row] = -1;
         }
      }

      for(int k = this.openList.size() - 1; k >= 0; --k) {
         ((int[])this.openList.elementAt(k))[2] = 1;
      }

   }

   public final byte reachCostAt(int tileX, int tileY) {
      if(this.isInMap(tileX, tileY)) {
         return this.reachCost[tileX][tileY];
      } else {
         return -1;
      }
   }

   public final byte reachMarkAt(int tileX, int tileY) {
      if(this.isInMap(tileX, tileY)) {
         return this.reachMark[tileX][tileY];
      } else {
         return -1;
      }
   }

   /**
    * Reads a level resource into the shared state. Layout: columns, rows, a byte whose top two
    * bits are the theme, and the first color; one packed byte per tile, row by row; seven counts;
    * player pieces of 6 bytes, opponent pieces of 6 bytes plus a behavior and 0 to 4 more, neutral
    * pieces of 7 bytes, objects and bridges of 5, presets of 2, goal counts with each goal's
    * length, bytes and arguments, then 4-byte script steps. Turn and stage restart at 1, and read
    * errors are ignored.
    */
   public final void readLevel(String path) {
      try {
         this.aiArmy.resetState();
         InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(resourceAsStream);
         this.mapCols = stream.readByte();
         this.mapRows = stream.readByte();
         this.theme = (stream.readByte() & 0xff) >> 6;
         byte firstColor = stream.readByte();

         for(int row = 0; row < this.mapRows; ++row) {
            for(int col = 0; col < this.mapCols; ++col) {
               int packed = stream.readByte() & 0xff;
               // E.g. byte 76 is tileset 1, tile 12.
               this.tiles[col][row][0] = (byte)(packed >> 6);
               this.tiles[col][row][1] = (byte)(packed & 0x3f);
               this.reachCost[col][row] = -1;
               this.reachMark[col][row] = -1;
            }
         }

         this.pieceCount = stream.readByte();
         byte playerUnits = stream.readByte();
         byte enemyUnits = stream.readByte();
         byte neutralUnits = stream.readByte();
         this.objectCount = stream.readByte();
         this.bridgeCount = stream.readByte();
         this.presetPieceCount = stream.readByte();
         // Pieces are laid out player first, then opponent, then neutral; the opponent's color is
         // the other of 0 and 1.
         this.armies[0].setup(0, playerUnits, (byte)0, firstColor);
         if(this.multiplayer) {
            this.humanOpponent.setup(playerUnits, enemyUnits, (byte)1, (byte)((firstColor + 1) % 2));
            this.armies[1] = this.humanOpponent;
         } else {
            this.aiArmy.setup(playerUnits, enemyUnits, (byte)1, (byte)((firstColor + 1) % 2));
            this.armies[1] = this.aiArmy;
         }

         this.armies[2].setup(playerUnits + enemyUnits, neutralUnits, (byte)2, (byte)2);

         int index;
         for(index = 0; index < playerUnits; ++index) {
            byte id = stream.readByte();
            byte tileX = stream.readByte();
            byte tileY = stream.readByte();
            byte type = stream.readByte();
            byte tag = stream.readByte();
            byte health = stream.readByte();
            this.pieces[index].init(tileX, tileY, id, type, (byte)0, tag);
            if(health > 0) {
               this.pieces[index].health = health;
               this.pieces[index].morale = this.pieces[index].getMaxMorale();
            }
         }

         AiController ai = null;
         if(!this.multiplayer) {
            ai = (AiController)this.armies[1];
         }

         for(; index < playerUnits + enemyUnits; ++index) {
            byte id = stream.readByte();
            byte tileX = stream.readByte();
            byte tileY = stream.readByte();
            byte type = stream.readByte();
            byte tag = stream.readByte();
            byte health = stream.readByte();
            this.pieces[index].init(tileX, tileY, id, type, (byte)1, tag);
            if(health > 0) {
               this.pieces[index].health = health;
               this.pieces[index].morale = this.pieces[index].getMaxMorale();
            }

            int slot = index - this.armies[1].firstUnit;
            if(!this.multiplayer) {
               ai.unitsByIndex[slot] = this.pieces[index];
            }

            byte behavior = stream.readByte();
            if(!this.multiplayer) {
               ai.unitState[slot] = behavior;
            }

            // Behaviors 3 and 4 read a waypoint; 5 reads two more bytes and a waypoint; 6 reads a
            // piece to follow, one more byte and a waypoint.
            switch(behavior) {
            case 3:
            case 4: {
               byte waypointX = stream.readByte();
               byte waypointY = stream.readByte();
               ai.targetPos[slot][0] = waypointX;
               ai.targetPos[slot][1] = waypointY;
               break;
            }
            case 5: {
               byte guardTarget = stream.readByte();
               byte triggerRange = stream.readByte();
               ai.waitCount[slot] = guardTarget;
               ai.nextState[slot] = triggerRange;
               byte waypointX = stream.readByte();
               byte waypointY = stream.readByte();
               ai.targetPos[slot][0] = waypointX;
               ai.targetPos[slot][1] = waypointY;
               break;
            }
            case 6: {
               byte followTarget = stream.readByte();
               ai.targetId[slot] = followTarget;
               byte triggerRange = stream.readByte();
               ai.nextState[slot] = triggerRange;
               byte waypointX = stream.readByte();
               byte waypointY = stream.readByte();
               ai.targetPos[slot][0] = waypointX;
               ai.targetPos[slot][1] = waypointY;
               break;
            }
            default:
               break;
            }
         }

         this.combatPieceCount = index;
         // No target index is kept from the last level; it may lie past this level's combat pieces.
         this.targetPiece = -1;

         for(; index < this.pieceCount; ++index) {
            byte id = stream.readByte();
            byte tileX = stream.readByte();
            byte tileY = stream.readByte();
            byte type = stream.readByte();
            byte tag = stream.readByte();
            byte health = stream.readByte();
            this.pieces[index].init(tileX, tileY, id, type, (byte)2, tag);
            if(health > 0) {
               this.pieces[index].health = health;
               this.pieces[index].morale = this.pieces[index].getMaxMorale();
            }

            // The last neutral byte sets hasActed when it is 1.
            this.pieces[index].hasActed = stream.readByte() == 1;
         }

         for(int obj = 0; obj < this.objectCount; ++obj) {
            for(int k = 0; k <= 4; ++k) {
               this.objects[obj][k] = stream.readByte();
            }

            // Only the first five columns come from the file; setObjectType fills in the rest.
            this.setObjectType(obj, this.objects[obj][0]);
         }

         for(int bridge = 0; bridge < this.bridgeCount; ++bridge) {
            this.bridges[bridge][0] = stream.readByte();
            this.bridges[bridge][1] = stream.readByte();
            this.bridges[bridge][2] = stream.readByte();
            this.bridges[bridge][3] = stream.readByte();
            this.bridges[bridge][5] = stream.readByte();
            // Every bridge starts intact.
            this.bridges[bridge][4] = 1;
         }

         for(int k = 0; k < this.presetPieceCount; ++k) {
            this.presetPieces[k][0] = stream.readByte();
            this.presetPieces[k][1] = stream.readByte();
            this.pieces[this.findPieceIndexById(this.presetPieces[k][0])].setState(70);
         }

         this.winGoalCount = stream.readByte();
         this.loseGoalCount = stream.readByte();
         this.goalCount = (byte)(this.winGoalCount + this.loseGoalCount);

         for(int goal = 0; goal < this.goalCount; ++goal) {
            byte length = stream.readByte();

            for(int k = 0; k < length; ++k) {
               this.goals[goal][k] = stream.readByte();
            }

            // Goal rows shorter than 8 bytes are padded with zeros.
            for(int k = length; k < 8; ++k) {
               this.goals[goal][k] = 0;
            }

            byte argCount = this.goals[goal][3];

            for(int k = 0; k < argCount; ++k) {
               this.goalArgs[goal][k] = stream.readByte();
            }
         }

         this.turn = 1;
         this.stageNumber = 1;
         this.stageStartTurn = this.turn;
         this.updateHint();
         this.scriptCount = stream.readByte();
         boolean hasOutro = false;
         if(this.scriptCount > 0) {
            for(int step = 0; step < this.scriptCount; ++step) {
               this.scriptSteps[step][0] = stream.readByte();
               this.scriptSteps[step][1] = stream.readByte();
               this.scriptSteps[step][2] = stream.readByte();
               this.scriptSteps[step][3] = stream.readByte();
               if(this.scriptSteps[step][0] == 5) {
                  hasOutro = true;
               }
            }
         }

         if(!hasOutro) {
            // Without an outro step, one is added whose offset plus the level base gives text 142;
            // e.g. with level 1's base of 143 it stores -1.
            ++this.scriptCount;
            this.scriptSteps[this.scriptCount - 1][0] = 5;
            this.scriptSteps[this.scriptCount - 1][1] = 0;
            this.scriptSteps[this.scriptCount - 1][2] = this.scriptSteps[0][2];
            this.scriptSteps[this.scriptCount - 1][3] = 142 - scriptTextBase[this.level - 1];
         }

         // Two closing steps follow, for results 3 and 4 (texts 140 and 141), with parameter -1,
         // which any stage matches; both borrow the first step's presentation.
         this.scriptCount += 2;
         this.scriptSteps[this.scriptCount - 2][0] = 3;
         this.scriptSteps[this.scriptCount - 2][1] = -1;
         this.scriptSteps[this.scriptCount - 2][2] = this.scriptSteps[0][2];
         this.scriptSteps[this.scriptCount - 2][3] = 140;
         this.scriptSteps[this.scriptCount - 1][0] = 4;
         this.scriptSteps[this.scriptCount - 1][1] = -1;
         this.scriptSteps[this.scriptCount - 1][2] = this.scriptSteps[0][2];
         this.scriptSteps[this.scriptCount - 1][3] = 141;
         this.scriptIndex = -1;
         this.savedScriptIndex = -1;
         resourceAsStream.close();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Index of the piece whose slot equals id, newest first, or -1.
    */
   public final int findPieceIndexById(int id) {
      for(int index = this.pieceCount - 1; index >= 0; --index) {
         if(this.pieces[index].slot == id) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Piece whose mark equals uid, or null; pieces at status 70 are included.
    */
   public final GamePiece findPieceByUid(int uid) {
      for(int index = this.pieceCount - 1; index >= 0; --index) {
         if(this.pieces[index].mark == uid) {
            return this.pieces[index];
         }
      }

      return null;
   }

   /**
    * Fills pathBuffer from the destination back toward the piece by always stepping to the
    * neighbour with more points left. Nothing is built unless a flood has run and the tile is
    * reachable.
    */
   public final void buildPathTo(int tileX, int tileY) {
      this.pathLength = -1;
      if(!this.reachDirty && this.reachCost[tileX][tileY] != -1) {
         ++this.pathLength;
         this.pathBuffer[this.pathLength][0] = tileX;
         this.pathBuffer[this.pathLength][1] = tileY;
         this.pathBuffer[this.pathLength][2] = this.reachCost[tileX][tileY];
         this.extendPath(this.pathBuffer[this.pathLength]);
      }

   }

   /**
    * Only the even rows of DIRECTION_OFFSETS are tried, and on a tie the higher row wins because
    * it is checked first. The walk ends at the start tile, which holds the most points; e.g.
    * points 2, 4 and 6 give rows 0, 1 and 2.
    */
   public final void extendPath(int[] node) {
      byte best = -1;
      int bestDir = 0;
      byte here = this.reachCost[node[0]][node[1]];

      // follow the neighbour with the most remaining points back towards the unit
      for(int dir = GamePiece.DIRECTION_OFFSETS.length - 2; dir >= 0; dir -= 2) {
         int nextX = node[0] + GamePiece.DIRECTION_OFFSETS[dir][0];
         int nextY = node[1] + GamePiece.DIRECTION_OFFSETS[dir][1];
         if(this.isInMap(nextX, nextY) && this.reachCost[nextX][nextY] > best && this.reachCost[nextX][nextY] > here) {
            best = this.reachCost[nextX][nextY];
            bestDir = dir;
         }
      }

      if(best != -1) {
         ++this.pathLength;
         this.pathBuffer[this.pathLength][0] = node[0] + GamePiece.DIRECTION_OFFSETS[bestDir][0];
         this.pathBuffer[this.pathLength][1] = node[1] + GamePiece.DIRECTION_OFFSETS[bestDir][1];
         this.pathBuffer[this.pathLength][2] = best;
         this.extendPath(this.pathBuffer[this.pathLength]);
      }

   }

   public final void floodReachFor(int index) {
      this.floodReach(this.pieces[index]);
   }

   /**
    * Flood fill of move points from the piece's tile. The start gets its morale, and each
    * neighbour gets the current value minus stepCost when that is at least 0 and better than
    * before; sweeps repeat until nothing changes. Values from an earlier flood remain unless
    * resetReach ran first. E.g. 6 points over terrain costing 2 reach 4, 2 and 0.
    */
   public final void floodReach(GamePiece piece) {
      int startX = piece.tileX;
      int startY = piece.tileY;

      for(int k = this.openList.size() - 1; k >= 0; --k) {
         ((int[])this.openList.elementAt(k))[2] = 1;
      }

      int[] start;
      (start = obtainNode(this.openList, 3))[0] = startX;
      start[1] = startY;
      this.reachDirty = false;
      this.reachCost[startX][startY] = (byte)piece.morale;

      // Every tile of a large piece's footprint is marked, both at the start and at each tile
      // reached.
      for(int dx = piece.size - 1; dx >= 0; --dx) {
         for(int dy = piece.size - 1; dy >= 0; --dy) {
            this.reachMark[startX + dx][startY + dy] = (byte)piece.morale;
         }
      }

      int changed;
      do {
         changed = 0;

         for(int n = this.openList.size() - 1; n >= 0; --n) {
            int[] current;
            if((current = (int[])this.openList.elementAt(n))[2] != 1) {
               boolean expanded = false;

               for(int dir = GamePiece.DIRECTION_OFFSETS.length - 2; dir >= 0; dir -= 2) {
                  int nextX = current[0] + GamePiece.DIRECTION_OFFSETS[dir][0];
                  int nextY = current[1] + GamePiece.DIRECTION_OFFSETS[dir][1];
                  if(this.isInMap(nextX, nextY)) {
                     int remaining = this.reachCost[current[0]][current[1]] - this.stepCost(piece, nextX, nextY);
                     if((this.reachCost[nextX][nextY] == -1 || this.reachCost[nextX][nextY] < remaining) && remaining >= 0) {
                        ++changed;
                        expanded = true;
                        this.reachCost[nextX][nextY] = (byte)remaining;

                        for(int dx = piece.size - 1; dx >= 0; --dx) {
                           for(int dy = piece.size - 1; dy >= 0; --dy) {
                              this.reachMark[nextX + dx][nextY + dy] = (byte)piece.morale;
                           }
                        }

                        int[] next;
                        (next = obtainNode(this.openList, 3))[0] = nextX;
                        next[1] = nextY;
                     }
                  }
               }

               // A node that improved no neighbour is finished and can be reused.
               if(!expanded) {
                  current[2] = 1;
               }
            }
         }
      } while(changed != 0);

   }

   /**
    * Returns an active node {x, y, 0}, reusing a finished one when possible so that repeated
    * floods do not grow the Vector.
    */
   public static final int[] obtainNode(Vector vector, int size) {
      int[] node = null;

      // reuse a finished node before allocating a new one
      for(int k = vector.size() - 1; k >= 0; --k) {
         int[] candidate;
         if((candidate = (int[])vector.elementAt(k))[2] == 1) {
            node = candidate;
            break;
         }
      }

      if(node == null) {
         node = new int[size];
         vector.addElement(node);
      }

      node[2] = 0;
      return node;
   }

   /**
    * Cost to enter a tile. Non-neutral aircraft ignore blocking pieces and objects. Large pieces
    * pay the worst of their 2x2 tiles, and tiles they already occupy are checked without blocking
    * so they do not block themselves.
    */
   public final int moveCost(GamePiece piece, int tileX, int tileY, boolean checkBlock) {
      boolean block = checkBlock;
      if(piece.moveGroup == 2 && piece.team != 2) {
         block = false;
      }

      if(piece.size < 2) {
         return this.terrainCost(this.terrainAt(piece, tileX, tileY, block));
      } else {
         int worst = -1;

         for(int dx = 1; dx >= 0; --dx) {
            for(int dy = 1; dy >= 0; --dy) {
               int cost;
               if(piece.occupies(tileX + dx, tileY + dy)) {
                  cost = this.terrainCost(this.terrainAt(piece, tileX + dx, tileY + dy, false));
               } else {
                  cost = this.terrainCost(this.terrainAt(piece, tileX + dx, tileY + dy, block));
               }

               if(cost > worst) {
                  worst = cost;
               }
            }
         }

         return worst;
      }
   }

   /**
    * Terrain outside 0..13 costs 10.
    */
   public final int terrainCost(int terrain) {
      int cost = 10;
      if(terrain >= 0 && terrain <= 13) {
         cost = terrainCosts[terrain];
      }

      return cost;
   }

   public final int stepCost(GamePiece piece, int tileX, int tileY) {
      return this.adjustCost(piece, this.moveCost(piece, tileX, tileY, true), tileX, tileY);
   }

   /**
    * Subtracts the piece's mobility with a floor of 1, or 2 for aircraft; e.g. cost 4 with
    * mobility 2 gives 2, and cost 2 with mobility 3 gives 1, or 2 for an aircraft.
    */
   public final int adjustCost(GamePiece piece, int cost, int tileX, int tileY) {
      int adjusted;
      if((adjusted = cost - piece.mobility) < 1) {
         adjusted = 1;
      }

      if(piece.moveGroup == 2 && adjusted < 2) {
         adjusted = 2;
      }

      return adjusted;
   }

   /**
    * Looks ahead from scriptIndex for the next step of the type and moves scriptIndex there on
    * success. Type 2 fails while tips are off. Type 3 skips steps whose parameter is set and
    * different, so steps with -1 match any stage. Types 1 and 2 accept only the first step of
    * their type and fail if its parameter differs; other types take the first one found.
    */
   private boolean selectScriptStep(int type, int param) {
      if(type == 2 && !this.tipsOn) {
         return false;
      } else {
         int index;
         for(index = this.scriptIndex + 1; this.scriptSteps[index][0] != type && index < this.scriptCount; ++index) {
         }

         while(type == 3 && index < this.scriptCount && this.scriptSteps[index][1] >= 0 && param != this.scriptSteps[index][1]) {
            ++index;
         }

         if(index == this.scriptCount) {
            return false;
         } else if(type != 1 && type != 2 || param == this.scriptSteps[index][1]) {
            this.scriptIndex = index;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Starts the step at scriptIndex. Presentation 3 resets the blast timers and hides the
    * softkeys, 4 aims the camera at the piece with id [3], and the others lay out text. Types 3
    * and 4 play track 2 and use texts 140 and 141; the rest use [3] plus the level base, e.g. 4 on
    * level 2 gives 169.
    */
   private void startScriptStep() {
      int type = this.scriptSteps[this.scriptIndex][0];
      if(this.scriptSteps[this.scriptIndex][2] == 3) {
         this.scriptTimer = 0L;
         this.flashCount = 0;
         this.rightCommand = 42;
         this.leftCommand = 42;
      } else if(this.scriptSteps[this.scriptIndex][2] == 4) {
         this.cameraMoving = true;
         this.scriptTarget = this.pieces[this.findPieceIndexById(this.scriptSteps[this.scriptIndex][3])];
         this.cursorStyle = 0;
         this.rightCommand = 42;
         this.leftCommand = 42;
      } else {
         int textId;
         if(type == 3) {
            this.playMusic(2);
            textId = 140;
         } else if(type == 4) {
            this.playMusic(2);
            textId = 141;
         } else {
            textId = this.scriptSteps[this.scriptIndex][3] + scriptTextBase[this.level - 1];
         }

         this.font.layout(textId, 118, 90);
         this.font.setScroll(0);
         this.rightCommand = 46;
         this.leftCommand = 45;
      }
   }

   /**
    * Runs or draws the step at scriptIndex each frame. The blast sequence centers on the hint,
    * adds a blast and kills two pieces every 600 ms for 10 ticks, then waits until tick 17 (about
    * 10 s) to show the outro or complete the level. The camera sequence moves 7 px per tick to its
    * piece, destroys it, and after 4 s shows the stage's result step or ends in state 39. Other
    * steps draw the text panel with portrait 20 or 21.
    */
   private void drawScriptStep(Graphics graphics) {
      if(this.scriptSteps[this.scriptIndex][2] == 3) {
         this.setCursor(this.tileToPixelX(this.hintX), this.tileToPixelY(this.hintY), 66);
         if(frameTime - this.scriptTimer > 600L) {
            ++this.flashCount;
            this.scriptTimer = frameTime;
            if(this.flashCount > 10) {
               if(this.flashCount > 16) {
                  this.playMusic(2);
                  if(this.selectScriptStep(5, 0)) {
                     this.startScriptStep();
                     return;
                  }

                  this.completeLevel();
               }

               return;
            }

            this.spawnBlast();
            this.killAnyPiece();
            this.killAnyPiece();
         }

      } else if(this.scriptSteps[this.scriptIndex][2] == 4) {
         if(this.cameraMoving) {
            if(this.moveCursorTowards(this.scriptTarget.tileX, this.scriptTarget.tileY, 7)) {
               this.scriptTarget.health = 0;
               this.scriptTarget.startWait(100, 0);
               this.cameraMoving = false;
               this.scriptTimer = frameTime;
               return;
            }
         } else if(!this.cameraMoving && frameTime - this.scriptTimer > 4000L) {
            if(this.selectScriptStep(3, this.stageNumber)) {
               this.startScriptStep();
               return;
            }

            this.gameOver = true;
            this.setState(39);
         }

      } else {
         this.drawTextPanel(graphics, -5, 36, 4);
         graphics.setClip(0, 0, 132, 176);
         if(this.scriptSteps[this.scriptIndex][2] == 0) {
            graphics.drawImage(this.images[20], 122, 46, Graphics.BOTTOM | Graphics.RIGHT);
         } else {
            if(this.scriptSteps[this.scriptIndex][2] == 1) {
               graphics.drawImage(this.images[21], 122, 46, Graphics.BOTTOM | Graphics.RIGHT);
            }

         }
      }
   }

   /**
    * Returns to the saved position after a replayed intro.
    */
   private void restoreScriptIndex() {
      if(this.savedScriptIndex >= 0) {
         this.scriptIndex = this.savedScriptIndex;
         this.savedScriptIndex = -1;
      }

   }

   /**
    * Moves scriptIndex to the last page of the current message, so the next search starts after
    * it; while replaying it goes back to the saved position instead. E.g. type 1 steps with
    * parameter 2 at indexes 4, 5 and 6 leave it at 6.
    */
   private void advanceScript() {
      int type = this.scriptSteps[this.scriptIndex][0];
      int param = this.scriptSteps[this.scriptIndex][1];
      if(this.savedScriptIndex >= 0) {
         this.scriptIndex = this.savedScriptIndex;
         this.savedScriptIndex = -1;
      } else {
         ++this.scriptIndex;

         // skip the remaining pages of the same message
         while(type == this.scriptSteps[this.scriptIndex][0] && param == this.scriptSteps[this.scriptIndex][1] && this.scriptSteps[this.scriptIndex][2] != 3) {
            ++this.scriptIndex;
         }

         --this.scriptIndex;
      }
   }

   private void showTurnBanner() {
      this.cursorStyle = 1;
      this.setState(52);
   }

   /**
    * Shows the current stage's intro again, searching from the start of the script and remembering
    * where the script was.
    */
   public final void replayStageIntro() {
      this.savedScriptIndex = this.scriptIndex;
      this.scriptIndex = -1;
      // A type 1 search stops at the next type 1 step, so earlier stages' intros are stepped over.
      while(!this.selectScriptStep(1, this.stageNumber)) {
         ++this.scriptIndex;
      }

      this.startScriptStep();
   }

   /**
    * Shows the outro in state 40 if there is one, otherwise starts the next level with progress
    * saved.
    */
   public final void completeLevel() {
      if(this.selectScriptStep(5, 0)) {
         this.startScriptStep();
         this.showHint = false;
         this.setState(40);
      } else {
         this.saveOnNextLevel = true;
         this.nextLevel();
      }
   }

   /**
    * Picks a random tile in a 6x7 window at the view's top-left and scans forward row by row,
    * wrapping round. The first standing object or live piece found on the two tiles below the spot
    * is destroyed, and then no blast is added; otherwise the blast goes at the first spot where
    * neither tile below is terrain 4.
    */
   public final void spawnBlast() {
      int left = this.scrollX / 22;
      int top = this.scrollY / 22;
      int cols = 6;
      int rows = 7;
      if(left + 6 >= this.mapCols) {
         cols = this.mapCols - left;
      }

      if(top + 7 >= this.mapRows) {
         rows = this.mapRows - top;
      }

      int blastX = left + randomBelow(cols);
      int blastY = top + randomBelow(rows);
      int bottom = top + rows;

      for(int row = top; row < bottom; ++row) {
         int right = left + cols;

         for(int col = left; col < right; ++col) {
            if(this.triggerObjectAt(blastX, blastY + 1) || this.triggerObjectAt(blastX + 1, blastY + 1)) {
               return;
            }

            if(this.killPieceAt(blastX, blastY + 1) || this.killPieceAt(blastX + 1, blastY + 1)) {
               return;
            }

            if(this.baseTerrainAt(blastX, blastY + 1) != 4 && this.baseTerrainAt(blastX + 1, blastY + 1) != 4) {
               break;
            }

            ++blastX;
            if(blastX >= right) {
               blastX = left;
               ++blastY;
               if(blastY >= bottom) {
                  blastY = top;
               }
            }
         }
      }

      this.addObject(blastX, blastY, true);
   }

   /**
    * Destroys a standing object on the tile and reports whether it did.
    */
   public final boolean triggerObjectAt(int tileX, int tileY) {
      int index;
      if((index = this.findObjectAt(tileX, tileY)) >= 0 && !this.isObjectGone(index)) {
         this.destroyObject(index);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets a live piece's health to 0 and starts its destruction; returns false when there is no
    * live piece on the tile.
    */
   public final boolean killPieceAt(int tileX, int tileY) {
      int index;
      if((index = this.pieceIndexAt(tileX, tileY)) >= 0 && this.pieces[index].health > 0) {
         this.pieces[index].health = 0;
         this.pieces[index].beginDestruction();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Destroys the first piece with health left, so player pieces go first.
    */
   public final void killAnyPiece() {
      for(int index = 0; index < this.pieceCount; ++index) {
         if(this.pieces[index].health > 0) {
            this.pieces[index].health = 0;
            this.pieces[index].beginDestruction();
            return;
         }
      }

   }

   /**
    * Clears the screen, draws the minimap frame and leaves the clip on its inner area.
    */
   public final void drawMapFrame(Graphics graphics, int top, int height) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);
      this.drawFrame(graphics, 0, top, 132, height + 16 + 1, false);
      graphics.setClip(0, top, 132, 176);
      graphics.drawRect(8, 7 + top, 115, height + 1);
      graphics.setClip(9, 8 + top, 114, height);
   }

   /**
    * Builds a frame from corner images, edge images repeated every 64 px and, when filled, a
    * background image repeated every 32 px, each clipped to its part.
    */
   private void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean filled) {
      graphics.setClip(0, 0, 132, 176);
      graphics.drawImage(this.images[10], x, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.images[9], x, y + height, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawImage(this.images[13], x + width, y, Graphics.TOP | Graphics.RIGHT);
      graphics.drawImage(this.images[12], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
      graphics.setClip(x + 13, y, width - 26, 8);
      int topEnd = width - 13;

      for(int offset = 13; offset < topEnd; offset += 64) {
         graphics.drawImage(this.images[14], x + offset, y, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(x + 13, y + height - 10, width - 26, 10);
      int bottomEnd = width - 13;

      for(int offset = 13; offset < bottomEnd; offset += 64) {
         graphics.drawImage(this.images[3], x + offset, y + height, Graphics.BOTTOM | Graphics.LEFT);
      }

      graphics.setClip(x, y + 8, 13, height - 18);
      int leftEnd = height - 10;

      for(int offset = 8; offset < leftEnd; offset += 64) {
         graphics.drawImage(this.images[8], x, y + offset, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(x + width - 13, y + 8, 13, height - 18);
      int rightEnd = height - 10;

      for(int offset = 8; offset < rightEnd; offset += 64) {
         graphics.drawImage(this.images[11], x + width, y + offset, Graphics.TOP | Graphics.RIGHT);
      }

      if(filled) {
         graphics.setClip(x + 13, y + 8, width - 26, height - 18);
         int fillRight = x + width - 13;

         for(int fillX = x + 13; fillX < fillRight; fillX += 32) {
            int fillBottom = y + height - 10;

            for(int fillY = y + 8; fillY < fillBottom; fillY += 32) {
               graphics.drawImage(this.images[4], fillX, fillY, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }

   /**
    * A frame sized to the laid-out text plus 24 x 40 px, showing the current page; arrows show
    * when the text can scroll up or down.
    */
   public final void drawTextPanel(Graphics graphics, int x, int y, int align) {
      int width = this.font.maxWidth + 24;
      int height = this.font.maxHeight + 40;
      this.drawFrame(graphics, x, y, width, height, true);
      if(align == 1) {
         this.font.drawPage(graphics, x + width / 2, y + 20, 1);
      } else {
         this.font.drawPage(graphics, x + 12, y + 20, 4);
      }

      graphics.setClip(0, 0, 132, 176);
      if(this.font.scrollOffset > 0) {
         this.drawSprite(graphics, x + width - 20, y + 10, 0, 1);
      }

      if(this.font.scrollOffset < this.font.maxScroll) {
         this.drawSprite(graphics, x + width - 20, y + height - 21, 0, 4);
      }

   }

   /**
    * One line of text in a frame centered on the point.
    */
   public final void drawCenteredText(Graphics graphics, int textId, int centerX, int centerY) {
      int width = this.font.textWidth(textId);
      int height = this.font.tileHeight;
      this.drawFrame(graphics, centerX - width / 2 - 12, centerY - height / 2 - 12, width + 24, height + 24, true);
      this.font.drawText(graphics, textId, centerX - width / 2, centerY - height / 2, 4);
   }

   /**
    * The laid-out lines in a frame centered on the point.
    */
   public final void drawDialog(Graphics graphics, int centerX, int centerY) {
      int width = this.font.maxWidth;
      int textHeight = this.font.getTotalHeight();
      this.drawFrame(graphics, centerX - width / 2 - 10, centerY - textHeight / 2 - 12, width + 20, textHeight + 24, true);
      this.font.drawLines(graphics, centerX, centerY - textHeight / 2, 0, this.font.lineCount, 1);
   }

   /**
    * Refreshes what the cursor tile offers: the hovered piece, the action code and cursor style,
    * and the softkeys. In army phase 30 the cursor just hides. The right key ends the turn (50) or
    * moves to the next unit (43); on the AI's campaign turn it shows confirm (45) until confirmed.
    * Otherwise the enemies in range are counted, and the attack command (44) is offered outside
    * phases 20 and 40.
    */
   public final void updateCursorInfo() {
      if(this.armies[this.currentArmy].state == 30) {
         this.cursorStyle = 0;
      } else {
         int tileX = this.pixelToTileX(this.cursorX);
         int tileY = this.pixelToTileY(this.cursorY);
         int selected = this.armies[this.currentArmy].selected;
         this.hoveredPiece = -1;
         this.hoveredPiece = this.pieceIndexAt(tileX, tileY);
         this.cursorAction = this.armies[this.currentArmy].resolveAction(tileX, tileY);
         switch(this.cursorAction) {
         case 2:
            this.cursorStyle = 3;
            break;
         case 4:
         case 6:
            this.cursorStyle = 2;
            break;
         default:
            this.cursorStyle = 1;
            break;
         }

         this.rightCommand = 50;
         int next;
         if((next = this.armies[this.currentArmy].nextUnit(selected)) >= 0 && next != selected && this.armies[this.currentArmy].state == 20) {
            if(selected >= 0 && this.pieces[selected].morale == this.pieces[selected].getMaxMorale()) {
               this.rightCommand = 43;
            }

            if(selected < 0) {
               this.rightCommand = 43;
            }
         }

         if(!this.multiplayer && this.currentArmy == 1) {
            if(this.armies[this.currentArmy].confirmed) {
               this.rightCommand = 42;
            } else {
               this.rightCommand = 45;
            }

            this.leftCommand = 42;
         } else {
            this.targetPiece = this.findAttackTarget(this.targetPiece);
            this.targetCount = 0;
            int candidate = this.targetPiece;
            if(this.targetPiece >= 0) {
               // Walks findAttackTarget round the ring until it comes back to the first target,
               // counting each one.
               do {
                  ++this.targetCount;
                  candidate = this.findAttackTarget(candidate - 1);
               } while(this.targetPiece != candidate);

               if(this.armies[this.currentArmy].state != 20 && this.armies[this.currentArmy].state != 40) {
                  this.rightCommand = 44;
               }
            }

         }
      }
   }

   /**
    * Circular search down from start over player and opponent pieces, wrapping from below 0 to the
    * last one. Returns the first enemy of the selected piece that is not at status 70 and is in
    * range, or -1 after checking each once. E.g. with 8 such pieces, a start of -1 begins at 7.
    */
   public final int findAttackTarget(int start) {
      int selected;
      if((selected = this.armies[this.currentArmy].selected) < 0) {
         return -1;
      } else {
         int checked = 0;

         do {
            if(start < 0) {
               start = this.combatPieceCount - 1;
            }

            if(this.pieces[selected].team != this.pieces[start].team && this.pieces[start].status != 70 && this.pieces[selected].isInRange(this.pieces[start])) {
               return start;
            }

            --start;
            ++checked;
         } while(checked < this.combatPieceCount);

         return -1;
      }
   }

   /**
    * Draws one 10 px minimap tile inside the minimap window.
    */
   public final void drawMiniTile(Graphics graphics, int tileX, int tileY, int offsetX, int offsetY) {
      graphics.setClip(9, 8, 114, 149);
      graphics.clipRect(tileX * 10 + offsetX, tileY * 10 + offsetY, 10, 10);
      graphics.drawImage(this.images[this.tiles[tileX][tileY][0] + 16], tileX * 10 - this.miniTileSrcX(tileX, tileY) + offsetX, tileY * 10 - this.miniTileSrcY(tileX, tileY) + offsetY, 0);
   }

   /**
    * Draws the minimap at scale px per tile. Without blinkOnly it redraws the frame and the tiles
    * (at most 13 x 16 from the first visible tile), then piece dots in army colors, objects with a
    * minimap frame, and the blinking hint. With blinkOnly only the selected piece and the blinking
    * parts are redrawn over the last frame.
    */
   public final void drawMap(Graphics graphics, int scale, int offsetX, int offsetY, boolean blinkOnly) {
      if(!blinkOnly) {
         int top = offsetY - 8;
         int height = this.mapRows * 10;
         int firstCol = -(offsetX - 9) / 10;
         int firstRow = -top / 10;
         if(height > 149) {
            height = 149;
            top = 0;
         }

         graphics.setColor(1052688);
         graphics.fillRect(0, 0, 132, 176);
         this.drawMapFrame(graphics, top, height);
         if(firstCol < 0) {
            firstCol = 0;
         }

         if(firstRow < 0) {
            firstRow = 0;
         }

         for(int col = firstCol; col < firstCol + 13 && col < this.mapCols; ++col) {
            for(int row = firstRow; row < firstRow + 16 && row < this.mapRows; ++row) {
               this.drawMiniTile(graphics, col, row, offsetX, offsetY);
            }
         }
      }

      graphics.setClip(9, 8, 114, 149);

      for(int armyIndex = 0; armyIndex < 3; ++armyIndex) {
         int first;
         int end = (first = this.armies[armyIndex].firstUnit) + this.armies[armyIndex].unitCount;
         if(this.armies[armyIndex].anchorY == 0) {
            graphics.setColor(16711680);
         } else if(this.armies[armyIndex].anchorY == 1) {
            graphics.setColor(255);
         } else {
            graphics.setColor(12303291);
         }

         for(int unit = first; unit < end; ++unit) {
            GamePiece piece;
            if((piece = this.pieces[unit]).status != 70) {
               int dotX = offsetX + scale * piece.tileX;
               int dotY = offsetY + scale * piece.tileY;
               int shrink = 0;
               // The selected unit's dot shrinks and shifts with cursorBounce; in blinkOnly mode
               // its tiles are redrawn under it first.
               if(this.currentArmy == armyIndex && this.armies[armyIndex].selected == unit) {
                  if(blinkOnly) {
                     for(int dx = 0; dx < piece.size; ++dx) {
                        for(int dy = 0; dy < piece.size; ++dy) {
                           this.drawMiniTile(graphics, piece.tileX + dx, piece.tileY + dy, offsetX, offsetY);
                        }
                     }

                     graphics.setClip(9, 8, 114, 149);
                  }

                  dotX += this.cursorBounce;
                  dotY += this.cursorBounce;
                  shrink = -(this.cursorBounce + this.cursorBounce);
               } else if(blinkOnly) {
                  continue;
               }

               graphics.fillArc(dotX, dotY, scale * this.pieces[unit].size - 1 + shrink, scale * this.pieces[unit].size - 1 + shrink, 0, 360);
            }
         }
      }

      graphics.setColor(1496854);

      for(int obj = 0; obj < this.objectCount; ++obj) {
         if(!this.isObjectGone(obj) && this.objects[obj][7] >= 0) {
            // Objects with flag [4] set blink every 500 ms, with the tile drawn over them.
            if(this.objects[obj][4] == 1 && frameTime / 500L % 2L == 0L) {
               this.drawMiniTile(graphics, this.objects[obj][1], this.objects[obj][2], offsetX, offsetY);
            } else if(this.objects[obj][4] != 0 || !blinkOnly) {
               graphics.setClip(9, 8, 114, 149);
               this.drawSpriteInClip(graphics, offsetX + scale * this.objects[obj][1], offsetY + scale * this.objects[obj][2], 1, this.objects[obj][7]);
            }
         }
      }

      graphics.setColor(11146892);
      if(this.showHint) {
         if(frameTime / 500L % 2L == 1L) {
            graphics.setClip(9, 8, 114, 149);
            this.drawSpriteInClip(graphics, offsetX + scale * this.hintX, offsetY + scale * this.hintY, 1, 35);
         } else {
            this.drawMiniTile(graphics, this.hintX, this.hintY, offsetX, offsetY);
         }
      }

      graphics.setClip(9, 8, 114, 149);
   }

   /**
    * Centers the minimap when it fits; otherwise moves it in step with the view. E.g. 22 columns
    * give a range of -106 and a maximum scroll of 352, so scrollX 176 puts the map at -53.
    */
   public final void centerView() {
      if(this.mapRangeX > 0) {
         this.mapOffsetX = 114 - 10 * this.mapCols >> 1;
      } else {
         this.mapOffsetX = this.scrollX * this.mapRangeX / this.maxScrollX;
      }

      if(this.mapRangeY > 0) {
         this.mapOffsetY = 149 - 10 * this.mapRows >> 1;
      } else {
         this.mapOffsetY = this.scrollY * this.mapRangeY / this.maxScrollY;
      }
   }

   /**
    * Saves the level in progress to the named store as one record: ten ints of turn, script,
    * stage, army, campaign and cursor data, each bridge's intact flag, the objects at 9 ints each,
    * then each piece and army. bridgeCount and the map come from the level file instead, so
    * loadGame expects the same level already read.
    */
   public final void saveGame(String name) {
      try {
         RecordStore store;
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false);

         while(enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }

         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(this.turn);
         out.writeInt(this.scriptIndex);
         out.writeInt(this.stageNumber);
         out.writeInt(this.stageStartTurn);
         out.writeInt(this.currentArmy);
         out.writeInt(this.viewArmy);
         out.writeInt(this.selectedCampaign);
         out.writeInt(this.pieceCount);
         out.writeInt(this.cursorX);
         out.writeInt(this.cursorY);

         for(int bridge = 0; bridge < this.bridgeCount; ++bridge) {
            out.writeInt(this.bridges[bridge][4]);
         }

         out.writeInt(this.objectCount);

         for(int obj = 0; obj < this.objectCount; ++obj) {
            for(int k = 0; k < 9; ++k) {
               out.writeInt(this.objects[obj][k]);
            }
         }

         for(int index = 0; index < this.pieceCount; ++index) {
            this.pieces[index].save(out);
         }

         for(int armyIndex = 0; armyIndex < 3; ++armyIndex) {
            this.armies[armyIndex].writeState(out);
         }

         store.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the record that saveGame wrote, in the same order, over a freshly read level, then
    * rebuilds the reach field for the selected piece and the hint.
    */
   public final void loadGame(String name) {
      try {
         RecordStore store;
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore(name, true)).enumerateRecords(null, null, false);
         ByteArrayInputStream bytes = new ByteArrayInputStream(enumeration.nextRecord());
         DataInputStream in = new DataInputStream(bytes);
         this.turn = in.readInt();
         this.scriptIndex = in.readInt();
         this.stageNumber = in.readInt();
         this.stageStartTurn = in.readInt();
         this.currentArmy = in.readInt();
         this.viewArmy = in.readInt();
         this.selectedCampaign = in.readInt();
         this.pieceCount = in.readInt();
         this.cursorX = in.readInt();
         this.cursorY = in.readInt();
         // The camera box starts at the cursor before setCursor scrolls to it.
         this.syncCamera();
         this.setCursor(this.cursorX, this.cursorY, 22);

         for(int bridge = 0; bridge < this.bridgeCount; ++bridge) {
            this.bridges[bridge][4] = in.readInt();
         }

         this.objectCount = in.readInt();

         for(int obj = 0; obj < this.objectCount; ++obj) {
            for(int k = 0; k < 9; ++k) {
               this.objects[obj][k] = in.readInt();
            }
         }

         for(int index = 0; index < this.pieceCount; ++index) {
            this.pieces[index].load(in);
         }

         for(int armyIndex = 0; armyIndex < 3; ++armyIndex) {
            this.armies[armyIndex].readState(in);
         }

         store.closeRecordStore();
         this.resetReach();
         if(this.armies[this.currentArmy].selected >= 0) {
            this.floodReachFor(this.armies[this.currentArmy].selected);
         }

         this.updateHint();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Draws the right softkey icon from the interface frames; 42 draws nothing, and unknown ids
    * show frame 0.
    */
   public final void drawRightCommand(Graphics graphics, int command) {
      graphics.setClip(0, 0, 132, 176);
      switch(command) {
      case 42:
         return;
      case 43:
      case 46:
         this.drawSprite(graphics, 116, 160, 0, 5);
         return;
      case 44:
         this.drawSprite(graphics, 116, 160, 0, 6);
         return;
      case 45:
      case 49:
         this.drawSprite(graphics, 116, 160, 0, 0);
         return;
      case 48:
         this.drawSprite(graphics, 116, 160, 0, 3);
         return;
      case 52:
         this.drawSprite(graphics, 116, 160, 0, 7);
         return;
      default:
         this.drawSprite(graphics, 116, 160, 0, 0);
      }
   }

   public final void drawLeftCommand(Graphics graphics, int command) {
      graphics.setClip(0, 0, 132, 176);
      switch(command) {
      case 42:
         return;
      case 45:
      case 52:
         this.drawSprite(graphics, 0, 160, 0, 0);
         return;
      case 46:
         this.drawSprite(graphics, 0, 160, 0, 5);
         return;
      case 47:
         this.drawSprite(graphics, 0, 160, 0, 2);
         return;
      case 48:
         this.drawSprite(graphics, 0, 160, 0, 3);
         return;
      default:
         this.drawSprite(graphics, 0, 160, 0, 0);
      }
   }

   /**
    * After the end screen: the next briefing while below level 10, otherwise the main menu.
    */
   public final void retryOrNext() {
      if(this.level < 10) {
         this.gameOver = false;
         this.font.setScroll(0);
         this.setState(33);
      } else {
         this.setState(1);
      }
   }

   /**
    * Moves to the next level and remembers it as lastLevel up to 10. After level 5 (level 6) and
    * after level 10 the end screen of state 44 comes first; otherwise the briefing follows.
    */
   public final void nextLevel() {
      ++this.level;
      ++this.screenIndex;
      if(this.level <= 10) {
         this.lastLevel = this.level;
         this.saveOptions();
      }

      if(this.level <= 10 && this.level != 6) {
         this.font.setScroll(0);
         this.setState(33);
      } else {
         this.gameOver = true;
         this.setState(44);
      }
   }

   /**
    * Creates a player for a resource, prefetched and set to play once; returns null if creation
    * fails.
    */
   public final Player createPlayer(String path, String contentType) {
      Player player = null;

      try {
         InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
         (player = Manager.createPlayer(resourceAsStream, contentType)).realize();
         player.prefetch();
         player.setLoopCount(1);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return player;
   }

   /**
    * Switches to the track when music is on: stops and releases the current player, replaces the
    * target's player with a new one and starts it. Track 3 also vibrates for 500 ms when vibration
    * is on, even with music off. Only the first call in a tick acts.
    */
   public final void playMusic(int track) {
      if(this.musicOn && !this.musicPlaying) {
         try {
            this.musicPlayers[this.currentTrack].stop();
         } catch (Exception e) {
            ;
         }

         try {
            if(this.musicPlayers[this.currentTrack] != null) {
               this.musicPlayers[this.currentTrack].deallocate();
               this.musicPlayers[this.currentTrack].close();
               this.musicPlayers[this.currentTrack] = null;
            }

            if(this.musicPlayers[track] != null) {
               this.musicPlayers[track].close();
            }

            this.musicPlayers[track] = this.createPlayer("/" + track + ".mid", "audio/midi");
         } catch (Exception e) {
            ;
         }

         this.currentTrack = track;

         try {
            this.musicPlayers[this.currentTrack].start();
         } catch (Exception e) {
            ;
         }
      }

      if(this.vibrationOn && track == 3 && !this.musicPlaying) {
         try {
            Display.getDisplay(GameMIDlet.instance).vibrate(500);
         } catch (Exception e) {
            ;
         }
      }

      this.musicPlaying = true;
   }

   public final void stopMusic(int track) {
      try {
         this.musicPlayers[track].stop();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Saves the current game to the store for its mode, records the level in the options and writes
    * them.
    */
   public final void saveProgress() {
      if(this.multiplayer) {
         this.savedMultiLevel = this.multiLevel;
         this.saveGame("MultiPlLevel");
      } else {
         this.savedCompanyLevel = this.level;
         this.saveGame("CompanyLevel");
      }

      this.saveOptions();
   }

   /**
    * Runs one startup step and returns the next. Step 0 loads images from index 1 to 15 while the
    * tick time lasts; 1 reads the options, the font and the version; 2 and 3 build the menus; 4
    * creates one music player per tick for tracks 0..9, then reads the sprite rectangles and shows
    * the logo for 2 s.
    */
   public final int runLoadStep(int step) {
      switch(step) {
      case 0:
         while(frameTime < this.nextFrameTime) {
            if(this.loadedCount >= 16) {
               step = 1;
               this.progressCount += 400;
               break;
            }

            try {
               this.loadImages(this.loadedCount, 1);
            } catch (Exception e) {
               ;
            }

            frameTime = System.currentTimeMillis();
         }
         break;
      case 1:
         this.loadOptions();
         this.gameOver = true;

         try {
            Image image = Image.createImage("/font_image.png");
            this.font = new TileTextRenderer("/text.res", image, 30);
            this.font.loadTiles(0, this.font.entryCount);
            // E.g. version "1.2.3" gives digits 1, 2 and 3 written at cells 0, 2 and 4 past the
            // end of text 124, with cells 5 to 7 set to -1. A part with two digits takes two
            // cells, and a missing third part counts as 0.
            String version = GameMIDlet.getInstance().getAppProperty("MIDlet-Version");
            String[] parts = new String[3];
            int firstDot = version.indexOf(".");
            parts[0] = version.substring(0, firstDot);
            int secondDot;
            if((secondDot = version.indexOf(".", firstDot + 1)) > 0) {
               parts[1] = version.substring(version.indexOf(".") + 1, secondDot);
               parts[2] = version.substring(secondDot + 1, version.length());
            } else {
               parts[1] = version.substring(version.indexOf(".") + 1, version.length());
               parts[2] = "0";
            }

            // append the version digits to the end of text 124
            int textEnd = 0;
            int written = 0;

            while(this.font.tileRows[124][textEnd] != 0) {
               ++textEnd;
            }

            for(int part = 0; part < 3; ++part) {
               if(parts[part].length() > 1) {
                  this.font.tileRows[124][textEnd + written] = (byte)Integer.parseInt(parts[part].substring(0, 1));
                  this.font.tileRows[124][textEnd + written + 1] = (byte)Integer.parseInt(parts[part].substring(1, 2));
                  written += 2;
               } else {
                  this.font.tileRows[124][textEnd + written] = (byte)Integer.parseInt(parts[part]);
                  ++written;
               }

               ++written;
            }

            for(int k = written - 1; k < 8; ++k) {
               this.font.tileRows[124][textEnd + k] = -1;
            }
         } catch (Exception e) {
            ;
         }

         step = 2;
         this.progressCount += 400;
         break;
      case 2:
         // Main menu of 8 items from id 19, starting on 20, with 19 and 22 hidden until a game or
         // a save exists.
         this.mainMenu = new CircularSelector(8, 19);
         this.mainMenu.setHidden(19, true);
         this.mainMenu.setHidden(22, true);
         this.mainMenu.setCursor(20);
         this.mainMenu.windowSize = 5;
         this.layoutMenu(this.mainMenu, 97);
         step = 3;
         this.progressCount += 400;
         break;
      case 3:
         this.modeMenu = new CircularSelector(4, 27);
         this.levelNumberMenu = new CircularSelector(4, 56);
         this.layoutMenu(this.levelNumberMenu, 97);
         this.optionsMenu = new CircularSelector(7, 35);
         // Of each option pair, only the item for the current setting shows.
         this.optionsMenu.setHidden(37, !this.vibrationOn);
         this.optionsMenu.setHidden(38, this.vibrationOn);
         this.optionsMenu.setHidden(35, !this.musicOn);
         this.optionsMenu.setHidden(36, this.musicOn);
         this.optionsMenu.setHidden(39, !this.tipsOn);
         this.optionsMenu.setHidden(40, this.tipsOn);
         this.layoutMenu(this.optionsMenu, 97);
         this.optionsMenu.cursor = this.optionsMenu.size - 1;
         this.levelMenu = new CircularSelector(4, 31);
         this.layoutMenu(this.levelMenu, 97);
         this.inGameMenu = new CircularSelector(10, 9);
         this.inGameMenu.windowSize = 8;
         this.layoutMenu(this.inGameMenu, 0);
         this.unitMenu = new CircularSelector(6, 0);
         step = 4;
         this.progressCount += 400;
         break;
      case 4:
         // One music player per tick until 10 exist.
         if(this.currentTrack < 10) {
            this.musicPlayers[this.currentTrack] = this.createPlayer("/" + this.currentTrack + ".mid", "audio/midi");
            ++this.currentTrack;
            this.progressCount += 400;
            break;
         }

         for(int k = 0; k < spriteFiles.length; ++k) {
            this.spriteRects[k] = this.loadSpriteRects(spriteFiles[k]);
         }

         this.currentTrack = 0;
         this.setState(3);
         this.deadline = System.currentTimeMillis() + 2000L;
         break;
      default:
         break;
      }

      return step;
   }

   /**
    * Briefing frame with the level's title (223 + level - 1, or 56 + map in multiplayer), the
    * scrollable page and the scroll arrows.
    */
   private void drawBriefing(Graphics graphics, int x, int y, int width, int height) {
      this.drawFrame(graphics, x, y, width, height, true);
      graphics.setColor(16777215);
      if(!this.multiplayer) {
         this.font.drawText(graphics, 223 + this.level - 1, 66, y + this.font.tileHeight, 1);
      } else {
         this.font.drawText(graphics, 56 + this.multiLevel, 66, y + this.font.tileHeight, 1);
      }

      this.font.drawPage(graphics, x + 13, y + 20 + this.font.tileHeight, 4);
      graphics.setClip(0, 0, 132, 176);
      graphics.drawLine(20, y + this.font.tileHeight + this.font.tileHeight + 1, 112, y + this.font.tileHeight + this.font.tileHeight + 1);
      if(this.font.scrollOffset > 0) {
         this.drawSprite(graphics, x + width - 20, y + 10, 0, 1);
      }

      if(this.font.scrollOffset < this.font.maxScroll) {
         this.drawSprite(graphics, x + width - 20, height - 21, 0, 4);
      }

   }

   /**
    * Reads a sheet's frame rectangles: a count, then six shorts per frame. Returns null when
    * reading fails before the count is read.
    */
   public final short[][] loadSpriteRects(String path) {
      short[][] rects = null;
      InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(resourceAsStream);

      try {
         short count;
         rects = new short[count = stream.readShort()][6];

         for(int frame = 0; frame < count; ++frame) {
            for(int k = 0; k < 6; ++k) {
               rects[frame][k] = stream.readShort();
            }
         }

         resourceAsStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return rects;
   }

   /**
    * A value from 1 to 6.
    */
   public static final int rollDie() {
      return randomBelow(6) + 1;
   }

   /**
    * Index of the first band that the squared distance falls inside, or 3 when it is beyond all of
    * them; e.g. 30000 is past 7744 and 23716 but below 48400, so band 2.
    */
   public static final int rangeBand(int distanceSquared) {
      int band;
      for(band = 0; band < 3 && distanceSquared >= rangeRadiiSquared[band]; ++band) {
      }

      return band;
   }

   /**
    * Returns the low byte of a counter starting above 5000; e.g. 5001 gives -119.
    */
   public final byte nextUid() {
      ++this.uidCounter;
      return (byte)this.uidCounter;
   }

   /**
    * Scrolls the laid-out text 2 steps while down or up is held, at most every 150 ms; down wins.
    */
   public final void handleRepeatKeys(int keys) {
      if(frameTime >= this.nextRepeatTime) {
         if((keys & 8) != 0) {
            this.font.scrollDown(2);
            this.redrawNeeded = true;
            this.nextRepeatTime = frameTime + 150L;
         } else {
            if((keys & 4) != 0) {
               this.font.scrollUp(2);
               this.redrawNeeded = true;
               this.nextRepeatTime = frameTime + 150L;
            }

         }
      }
   }

   /**
    * Resumes a save: the pending flag makes leaving state 4 load it after the briefing, and the
    * campaign falls back to level 1 when no level was saved.
    */
   public final void startLevelFromMenu() {
      this.companyLevelPending = true;
      if(this.multiplayer) {
         this.multiLevel = this.savedMultiLevel;
         this.screenIndex = 127 + this.multiLevel;
      } else {
         if(this.savedCompanyLevel < 0) {
            this.level = 1;
         } else {
            this.level = this.savedCompanyLevel;
         }

         this.screenIndex = 130 + this.level - 1;
      }

      this.font.setScroll(0);
      this.setState(33);
   }

   /**
    * After the banner on turn 1: the multiplayer notice, or the stage-1 intro or turn-1 tip in
    * state 29, or play. Later turns go through beginTurn.
    */
   public final void advanceIntro() {
      if(this.turn == 1) {
         if(this.multiplayer) {
            this.setState(35);
         } else if(!this.selectScriptStep(1, 1) && !this.selectScriptStep(2, 1)) {
            this.setState(5);
         } else {
            this.startScriptStep();
            this.setState(29);
         }
      } else {
         this.beginTurn();
      }
   }

   /**
    * Starts a turn on screen: a new stage's intro first, else the tip for this turn when the army
    * with anchorX 0 plays, else play. Multiplayer shows state 35 first.
    */
   public final void beginTurn() {
      if(!this.multiplayer) {
         if(this.stageAdvanced) {
            this.stageAdvanced = false;
            this.setState(29);
         } else if(this.armies[this.currentArmy].anchorX == 0 && this.selectScriptStep(2, this.turn)) {
            this.startScriptStep();
            this.setState(29);
         } else {
            this.setState(5);
         }
      } else {
         this.setState(35);
      }
   }

   /**
    * A filled box in the style's fill color with its border color.
    */
   public final void drawLabelBox(Graphics graphics, int x, int y, int width, int height, int style) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(dialogColors[style][0]);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(dialogColors[style][1]);
      graphics.drawRect(x, y, width, height);
   }

   /**
    * The piece under the cursor; when there is none, the viewing army's selection, or -1.
    */
   public final int getSelectedPieceIndex() {
      int index;
      if((index = this.hoveredPiece) < 0 && this.armies[this.viewArmy].selected >= 0) {
         index = this.armies[this.viewArmy].selected;
      }

      return index;
   }

   public final void drawBackground(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);
      graphics.drawImage(this.images[2], 2, 6, 0);
   }

   /**
    * Counts blasts up each tick; after 4 counts, type 11 becomes 9 and type 12 becomes 10, both of
    * which count as gone.
    */
   public final void ageObjects() {
      for(int obj = 0; obj < this.objectCount; ++obj) {
         if(this.objects[obj][0] == 11) {
            ++this.objects[obj][6];
            if(this.objects[obj][6] >= 4) {
               this.setObjectType(obj, 9);
            }
         } else if(this.objects[obj][0] == 12) {
            ++this.objects[obj][6];
            if(this.objects[obj][6] >= 4) {
               this.setObjectType(obj, 10);
            }
         }
      }

   }

   /**
    * Draws only the four corners of a rectangle, each length px along both edges.
    */
   public final void drawCorners(Graphics graphics, int x, int y, int width, int height, int length, int color) {
      graphics.setColor(color);
      graphics.drawLine(x, y, x + length, y);
      graphics.drawLine(x + width, y, x + width - length, y);
      graphics.drawLine(x, y + height, x + length, y + height);
      graphics.drawLine(x + width, y + height, x + width - length, y + height);
      graphics.drawLine(x, y, x, y + length);
      graphics.drawLine(x + width, y, x + width, y + length);
      graphics.drawLine(x, y + height, x, y + height - length);
      graphics.drawLine(x + width, y + height, x + width, y + height - length);
   }
}
