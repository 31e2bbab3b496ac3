import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu items no other test walks (resume, map, objectives, unit info,
 * surrender); then the menu selector (CircularSelector) and the bitmap text (TileTextRenderer).
 */
public class MenuAndTextRulesTest extends GameHarness {

    private static void openMenu() {
        press(LEFT_SOFT);
        waitState(22, 1000);
    }

    @Test
    public void inGameMenuResumesShowsMapObjectivesUnitCardAndSurrenders() {
        startLevel(1);
        GameCanvas g = game();
        openMenu();
        List<Integer> items = new ArrayList<>(asList(9, 10, 11, 12, 13, 14, 15, 16, 17, 18));
        if (g.savedCompanyLevel < 0) {
            items.remove((Integer) 15);               // load only with a save
        }
        assertEquals(items, shown());
        assertEquals(9, item());
        choose(9);                                    // resume
        waitState(5, 1000);

        openMenu();
        choose(11);                                   // map
        waitState(28, 1000);
        press(FIRE);
        waitState(5, 1000);

        Object at = SaveLoadTest.field(g, "scriptIndex");
        openMenu();
        choose(12);                                   // objectives: the stage intro again
        waitState(29, 1000);
        int[] step = g.scriptSteps[(Integer) SaveLoadTest.field(g, "scriptIndex")];
        assertEquals(1, step[0]);
        assertEquals(SaveLoadTest.field(g, "stageNumber"), step[1]);
        press(FIRE);
        waitState(5, 1000);
        assertEquals("the script goes on where it was", at, SaveLoadTest.field(g, "scriptIndex"));

        openMenu();
        choose(13);                                   // unit info: the unit card
        waitState(34, 1000);
        press(LEFT_SOFT);
        waitState(5, 1000);

        openMenu();
        choose(17);                                   // surrender, then "no"
        waitState(42, 1000);
        press(RIGHT_SOFT);
        waitState(5, 1000);
        mark();
        openMenu();
        choose(17);                                   // surrender, "yes": stage lost, game over
        waitState(42, 1000);
        press(LEFT_SOFT);
        waitState(41, 1000);
        press(FIRE);
        waitState(39, 1000);
        assertSeen("22>42", "42>41", "41>39");
        assertTrue(g.gameOver);
        press(RIGHT_SOFT);
        waitState(1, 1000);
    }

    @Test
    public void objectivesInTheSecondStageReplayThatStagesIntro() {
        startLevel(3);                                // two stages, each with its intro
        GameCanvas g = game();
        seed(3);
        quiet(() -> {
            ActionState enemy = g.armies[1];          // stage 1 won: every enemy unit out
            for (int i = enemy.firstUnit; i < enemy.firstUnit + enemy.unitCount; i++) {
                g.pieces[i].setState(70);
            }
        });
        openMenu();
        choose(10);                                   // end turn: stage 2 opens with its intro
        waitState(29, 2000);
        assertEquals(2, SaveLoadTest.field(g, "stageNumber"));
        Object intro = SaveLoadTest.field(g, "scriptIndex");
        waitUntil(() -> {                             // through the texts and the computer's move
            if (g.state == 29 || g.state == 52) {
                press(FIRE);
            }
            return g.state == 5 && g.currentArmy == 0 && g.cursorDir == 0
                    && (g.armies[0].state == 10 || g.armies[0].state == 20);
        }, 20000, "own turn not reached");

        openMenu();
        choose(12);
        waitState(29, 1000);
        assertEquals(intro, SaveLoadTest.field(g, "scriptIndex"));
        press(FIRE);
        waitState(5, 1000);
    }

    /** The items drawMenuBox shows: from topIndex, the first windowSize not hidden. */
    private static List<Integer> window(CircularSelector m) {
        List<Integer> shown = new ArrayList<>();
        for (int i = m.topIndex; i < m.size && shown.size() < m.windowSize; i++) {
            if (!m.hidden[i]) {
                shown.add(m.baseIndex + i);
            }
        }
        return shown;
    }

    @Test(timeout = 5000)
    public void selectorSkipsHiddenItemsWrapsAndScrollsItsWindow() {
        CircularSelector m = new CircularSelector(8, 19); // the main menu: 19..26, five rows
        m.windowSize = 5;
        m.setHidden(21, true);
        m.setHidden(22, true);
        m.resetCursor();
        assertEquals(19, m.baseIndex + m.cursor);
        int[] down = {20, 23, 24, 25, 26, 19};
        String[] downWindows = {"[19, 20, 23, 24, 25]", "[19, 20, 23, 24, 25]", "[19, 20, 23, 24, 25]",
            "[20, 23, 24, 25, 26]", "[20, 23, 24, 25, 26]", "[19, 20, 23, 24, 25]"};
        for (int i = 0; i < down.length; i++) {
            m.moveCursor(false);
            assertEquals(down[i], m.baseIndex + m.cursor);
            assertEquals("cursor on " + down[i], downWindows[i], window(m).toString());
        }
        m.moveCursor(true);                           // up wraps to the last item
        assertEquals(26, m.baseIndex + m.cursor);
        assertEquals("[20, 23, 24, 25, 26]", window(m).toString());
        for (int item : new int[] {25, 24, 23}) {
            m.moveCursor(true);
            assertEquals(item, m.baseIndex + m.cursor);
            assertEquals("[20, 23, 24, 25, 26]", window(m).toString());
        }
        m.moveCursor(true);                           // the item above the cursor comes into view
        assertEquals(20, m.baseIndex + m.cursor);
        assertEquals("[19, 20, 23, 24, 25]", window(m).toString());

        CircularSelector s = new CircularSelector(6, 0); // a hidden first item, three rows
        s.windowSize = 3;
        s.setHidden(0, true);
        s.setHidden(3, true);
        s.resetCursor();
        assertEquals(1, s.cursor);
        assertEquals("[1, 2, 4]", window(s).toString());
        s.moveCursor(false);
        s.moveCursor(false);                          // on 4: 5 must show below it
        assertEquals(4, s.cursor);
        assertEquals("[2, 4, 5]", window(s).toString());
        s.moveCursor(false);
        s.moveCursor(false);                          // past 5 back to 1
        assertEquals(1, s.cursor);
        assertEquals("[1, 2, 4]", window(s).toString());

        for (int i = 0; i < 6; i++) {
            s.setHidden(i, true);
        }
        s.resetCursor();                              // nothing to show: no endless search
        s.moveCursor(false);
        assertEquals(0, s.cursor);
    }

    // ---- TileTextRenderer: glyph i is drawn as letter 'a' + i; ' ' is -1, '|' is -2.

    private static final int W = 6, H = 8;            // the 180x8 font sheet: 30 cells of 6x8

    private static int colour(int glyph) {
        return 0x200000 + glyph * 0x080000 + 0x40;
    }

    /** A renderer over /text.res with a sheet whose cell i is one solid colour; entry 0 is text. */
    private static TileTextRenderer font(String text) throws Exception {
        Image sheet = Image.createImage(30 * W, H);
        Graphics g = sheet.getGraphics();
        for (int i = 0; i < 30; i++) {
            g.setColor(colour(i));
            g.fillRect(i * W, 0, W, H);
        }
        TileTextRenderer font = new TileTextRenderer("/text.res", sheet, 30);
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = text.charAt(i);
            bytes[i] = (byte) (c == ' ' ? -1 : c == '|' ? -2 : c - 'a');
        }
        font.tileRows[0] = bytes;
        java.lang.reflect.Field entries = TileTextRenderer.class.getDeclaredField("entries");
        entries.setAccessible(true);
        ((short[][]) entries.get(font))[0][1] = (short) bytes.length;
        return font;
    }

    /** Draws on a blank 132x48 screen and reads it back, one text row per 8 px, '.' for blank. */
    private static List<String> drawn(java.util.function.Consumer<Graphics> draw) {
        Image screen = Image.createImage(132, 6 * H);
        Graphics g = screen.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 132, 6 * H);
        draw.accept(g);
        int[] rgb = new int[132 * 6 * H];
        screen.getRGB(rgb, 0, 132, 0, 0, 132, 6 * H);
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < 6; row++) {
            StringBuilder line = new StringBuilder();
            for (int x = 0; x < 132; x += W) {
                int c = rgb[(row * H + 4) * 132 + x + 3] & 0xFFFFFF;
                line.append(c == 0xFFFFFF ? '.' : (char) ('a' + (c - 0x200040) / 0x080000));
            }
            rows.add(line.toString().replaceAll("\\.+$", ""));
        }
        rows.removeIf(String::isEmpty);
        return rows;
    }

    @Test
    public void textWrapsAtWordBreaksKeepsLineBreaksAndScrolls() throws Exception {
        start();
        TileTextRenderer font = font("ab cde fg|h");
        font.layout(0, 40, 16);                       // 6 cells a line, two lines a page
        assertEquals(3, font.lineCount);
        assertEquals(asList("ab.cde", "fg"), drawn(g -> font.drawPage(g, 0, 0, 4)));
        // centred, each line by its own width: the space at the wrap is not part of the line
        assertEquals(asList("........ab.cde", "..........fg"), drawn(g -> font.drawPage(g, 66, 0, 1)));
        font.setScroll(1);
        assertEquals(asList("fg", "h"), drawn(g -> font.drawPage(g, 0, 0, 4)));
        font.scrollDown(5);                           // clamped at maxScroll
        assertEquals(font.maxScroll, font.scrollOffset);
        assertEquals(asList("h"), drawn(g -> font.drawPage(g, 0, 0, 4)));
        font.scrollUp(9);
        assertEquals(0, font.scrollOffset);

        TileTextRenderer edge = font("abcdef gh ijklmnopq");
        edge.layout(0, 36, 48);                       // a word filling the line, one too long for it
        assertEquals(asList("abcdef", "gh", "ijklmn", "opq"), drawn(g -> edge.drawPage(g, 0, 0, 4)));
        assertEquals(0, edge.maxScroll);
    }

    @Test
    public void singleLineTextBreaksOnMarkersAndAligns() throws Exception {
        start();
        TileTextRenderer font = font("ab cde");
        assertEquals(6 * W, font.textWidth(0));
        assertEquals(asList("ab.cde"), drawn(g -> font.drawText(g, 0, 0, 0, 4)));
        assertEquals(asList("........ab.cde"), drawn(g -> font.drawText(g, 0, 66, 0, 1)));
        assertEquals(asList(".....ab.cde"), drawn(g -> font.drawText(g, 0, 66, 0, 8)));
        TileTextRenderer lines = font("ab c|de");
        assertEquals(asList("...ab.c", "...de"), drawn(g -> lines.drawText(g, 0, 18, 0, 4)));
    }
}
