import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileTextRenderer
{

    private String resourcePath;
    private Image tileImage;

    public int entryCount;
    public byte tileRows[][];
    private short entries[][];

    private int tilesPerRow;
    private int totalTiles;
    public int tileWidth;
    public int tileHeight;
    public int gapX = 0;
    private int gapY = 0;


    private int currentIndex;

    public int maxWidth;
    public int maxHeight;

    public int lineCount;
    public int maxScroll;
    public int scrollOffset = 0;


    private int visibleLines;
    private short lineRanges[][];


    public TileTextRenderer(String path, Image image, int tilesPerRow)
    throws Exception
    {
        this.resourcePath = path;
        this.tileImage = image;
        this.tilesPerRow = tilesPerRow;

        // Every tile in a row shares one width, so the image width must divide evenly by
        // tilesPerRow.
        this.tileWidth = this.tileImage.getWidth() / this.tilesPerRow;

        InputStream is = getClass().getResourceAsStream(this.resourcePath);
        DataInputStream dis = new DataInputStream(is);
        // The resource starts with two shorts, the tile count and the entry count, then one
        // offset/length pair of shorts per entry.
        this.totalTiles = dis.readShort();
        this.entryCount = dis.readShort();

        this.tileRows = new byte[this.entryCount][];
        this.entries = new short[this.entryCount][2];
        int x = 0;
        int y = 0;

        for (int i = 0; i < this.entryCount; i++) {
            this.entries[i][0] = dis.readShort();
            this.entries[i][1] = dis.readShort();
            this.tileRows[i] = null;
        }

        // A partly filled last row still takes a full row of height: 10 tiles at 4 per row gives 3
        // rows.
        if (this.totalTiles % this.tilesPerRow == 0) {
            this.tileHeight =
                this.tileImage.getHeight()
                / (this.totalTiles / this.tilesPerRow);
        } else {
            this.tileHeight =
                this.tileImage.getHeight()
                / (this.totalTiles / this.tilesPerRow + 1);
        }

        is.close();
    }

    /**
     * Entry data is read lazily; rows stay null until loaded and null rows draw nothing.
     */
    public final void loadTiles(int tileRow, int count)
    throws Exception
    {
        InputStream is = this.getClass().getResourceAsStream(this.resourcePath);
        DataInputStream dis = new DataInputStream(is);


        // The offset counts from the start of the stream, header included. Entries from tileRow to
        // tileRow+count-1 are assumed to lie one after another.
        is.skip(this.entries[tileRow][0]);


        int n = tileRow + count;
        for (int i = tileRow; i < n; i++) {
            this.tileRows[i] = new byte[this.entries[i][1]];

            int n2 = this.entries[i][1];
            for (int j = 0; j < n2; j++) {
                this.tileRows[i][j] = dis.readByte();
            }
        }

        is.close();
    }

    /**
     * Align 1 centres on x and align 8 right-aligns to x; any other value draws from x to the
     * right.
     */
    public final void drawText(Graphics g, int tileRow, int x, int y, int align)
    {
        if (this.tileRows[tileRow] == null) {
            return;
        }

        int x2 = x;
        int y2 = y;
        byte b[] = this.tileRows[tileRow];

        if (align == 1) {
            // Width is n tiles plus n-1 gaps: 5 tiles of 8 px with gap 1 give 5*9-1 = 44 px.
            x2 = x - (this.entries[tileRow][1] * (this.tileWidth + gapX)
                      - this.gapX) / 2;
        } else if (align == 8) {
            x2 = x - (this.entries[tileRow][1] * (this.tileWidth + gapX)
                      - this.gapX);
        }

        short n = this.entries[tileRow][1];
        for (int i = 0; i < n; i++) {
            byte b2;

            // Byte -1 leaves a blank tile-wide space and -2 starts a new row at the original x.
            // Other bytes are tile indices read unsigned.
            if ((b2 = b[i]) == -1) {
                // newCol
                x2 += this.tileWidth + this.gapX;
            } else if (b2 == -2) {
                // newRow
                x2 = x;
                y2 += this.tileHeight + this.gapY;
            } else {

                // The clip shows just one cell, so the sheet is drawn shifted until the wanted
                // tile lands under it.
                g.setClip(x2, y2, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileImage, x2 - (b2 & 0xFF) % this.tilesPerRow
                            * this.tileWidth, y2
                            - (b2 & 0xFF) / this.tilesPerRow
                            * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                x2 += this.tileWidth + this.gapX;
            }
        }
    }


    /**
     * Wraps one entry into lines no wider than width, cutting at -1 or -2 markers and splitting
     * overlong words. It fills lineRanges with a start and length per line, and sets visibleLines
     * and maxScroll for height.
     */
    public final void layout(int tileRow, int width, int height)
    {

        this.currentIndex = tileRow;
        this.maxHeight = height;
        this.maxWidth = width;

        byte b[] = this.tileRows[this.currentIndex];


        int i = 0;
        int x = 0;
        int x2 = 0;
        short n = this.entries[this.currentIndex][1];
        // True while the current line is still empty; a word that does not fit on an empty line is
        // split instead of moved.
        boolean b3 = true;

        int x3 = 0;
        int x4 = 0;
        int x5 = 0;


        // These buffers hold per-line lengths and start indices as chars, so an index must fit in
        // 16 bits.
        StringBuffer currentIndex = new StringBuffer(10);
        StringBuffer maxHeight = new StringBuffer(10);
        this.lineCount = 1;
        currentIndex.append('\0');
        maxHeight.append('\0');

        while (i < n) {
            // newLine
            if (b[i] == -2) {
                currentIndex.setCharAt(currentIndex.length() - 1,
                                       (char)(i - x5));

                x5 = ++i;
                this.lineCount++;

                x = 0;
                b3 = true;

                currentIndex.append('\0');
                maxHeight.append((char)x5);
                continue;
            }

            // A word runs to the next -1 or -2 marker; a lone -1 is a one-tile word.
            x3 = i;

            if (b[x3] == -1) {
                // newCol
                x3++;
            } else {
                while (x3 < n) {
                    byte b2;
                    if ((b2 = b[x3]) == -2 || b2 == -1) {
                        break;
                    }
                    x3++;
                }
            }

            x4 = x3 - i;

            if (x + x4 * (this.tileWidth + gapX) - this.gapX
                    <= this.maxWidth) {
                i += x4;
                b3 = false;
                x += x4 * (this.tileWidth + gapX);
                continue;
            }

            if (b3) {
                // As many tiles as fit are kept: with width 40, x 0, tile 8 and gap 1, (40+1)/9 =
                // 4 tiles.
                i += (this.maxWidth - x + this.gapX)
                     / (this.tileWidth + this.gapX);

                this.lineCount++;

                x = 0;
                b3 = true;

                currentIndex.setCharAt(currentIndex.length() - 1,
                                       (char)(i - x5));
                currentIndex.append('\0');
                maxHeight.append((char)i);
                x5 = i;
            } else {

                // A space or break at the wrap point is dropped, not drawn at the start of the
                // next line.
                if (b[i] == -1 || b[i] == -2) {
                    i++;
                }
                this.lineCount++;

                x = 0;
                b3 = true;

                currentIndex.setCharAt(currentIndex.length() - 1,
                                       (char)(i - x5 - 1));
                currentIndex.append('\0');
                maxHeight.append((char)i);
                x5 = i;
            }
        }

        currentIndex.setCharAt(currentIndex.length() - 1, (char)(i - x5));
        this.lineRanges = null;
        this.lineRanges = new short[currentIndex.length()][2];

        int length = currentIndex.length();
        for (int i2 = 0; i2 < length; i2++) {
            this.lineRanges[i2][0] = (short)maxHeight.charAt(i2);
            this.lineRanges[i2][1] = (short)currentIndex.charAt(i2);
        }

        this.visibleLines = 1;
        int x6 = this.tileHeight;
        // The first line always counts as visible, even if taller than maxHeight.
        for (int i3 = 1; i3 < this.lineCount; i3++) {
            if ((x6 += this.gapY + this.tileHeight) > this.maxHeight) {
                break;
            }
            this.visibleLines++;
        }

            if (this.lineCount<=this.visibleLines) {
                this.maxScroll = 0;
                return;
            }
            // Scrolling can go one line past the point where the last line reaches the bottom.
            this.maxScroll = this.lineCount - this.visibleLines + 1;
    }

    public final int textWidth(int tileRow)
    {
        return this.entries[tileRow][1]
               * (this.tileWidth + this.gapX) - this.gapX;
    }

    public final int getTotalHeight()
    {
        return this.lineCount * (this.tileHeight + this.gapY) - this.gapY;
    }

    /**
     * Draws up to visibleLines lines starting at scrollOffset; layout must have run first.
     */
    public final void drawPage(Graphics g, int x, int y, int align)
    {
        int lineCount;
        if ((lineCount = this.lineCount - this.scrollOffset) > this.visibleLines) {
            lineCount = this.visibleLines;
        }
        this.drawLines(g, x, y, this.scrollOffset, lineCount, align);
    }

    /**
     * Increases the offset; it clamps only at maxScroll, so a negative n is not bounded at zero.
     */
    public final void scrollDown(int n)
    {
        this.scrollOffset += n;
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
    }

    public final void scrollUp(int n)
    {
        this.scrollOffset -= n;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    public final void setScroll(int n)
    {
        this.scrollOffset = n;
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        } else if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }


    public final void drawLines(Graphics g, int x, int y, int lineStart, int lineCount, int align)
    {
        // lineRanges come from the last layout call, so layout must run again after currentIndex's
        // tiles change.
        if (this.tileRows[this.currentIndex] == null) {
            return;
        }


        int n = y;
        byte b[] = this.tileRows[this.currentIndex];

        int n2 = lineStart + lineCount;
        for (int i = lineStart; i < n2; i++) {
            int n3;
            // Align 4 draws from x, align 1 centres, and any other value right-aligns.
            if (align == 4) {
                n3 = x;
            } else if (align == 1) {
                n3 = x - (this.lineRanges[i][1] * (this.tileWidth + gapX)
                          - this.gapX) / 2;
            } else {
                n3 = x - (this.lineRanges[i][1] * (this.tileWidth + gapX)
                          - this.gapX);
            }

            int n4;
            int n5 = (n4 = this.lineRanges[i][0])
                     + this.lineRanges[i][1];

            for (int j = n4; j < n5; j++) {
                g.setClip(n3, n, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileImage, n3 - (b[j] & 0xFF) % this.tilesPerRow
                            * this.tileWidth, n
                            - (b[j] & 0xFF) / this.tilesPerRow * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                n3 += this.tileWidth + this.gapX;
            }
            n += this.tileHeight + this.gapY;
        }
    }

    /**
     * Digit tiles sit at indices 0-9 and the minus sign at index 10, all in the sheet's first row.
     */
    public final void drawNumber(Graphics g, int n, int x, int y, int align)
    {
        // The minus sign counts toward the alignment width because it takes one tile.
        String symbols = new StringBuffer().append("").append(n).toString();

        if (align == 8)
            x -= symbols.length() * (this.tileWidth + this.gapX)
                 - this.gapX;
        else if (align == 1)
            x -= (symbols.length() * (this.tileWidth + this.gapX)
                  - this.gapX) / 2;

        int i = 0;
        int x2 = symbols.length();

        if (symbols.charAt(0) == '-') {

            i++;

            g.setClip(x, y, this.tileWidth, this.tileHeight);
            g.drawImage(this.tileImage, x - 10 * this.tileWidth, y,
                        Graphics.TOP | Graphics.LEFT);

            x += this.tileWidth + this.gapX;
        }

        for (int j = i; j < x2; j++) {

            g.setClip(x, y, this.tileWidth, this.tileHeight);
            g.drawImage(this.tileImage,
                        x - (symbols.charAt(j) - 48) * this.tileWidth, y,
                        Graphics.TOP | Graphics.LEFT);

            x += this.tileWidth + this.gapX;
        }
    }

    /**
     * Counts digits, plus one for a sign: -123 gives 4 tiles, 4*(w+gap)-gap.
     */
    public final int numberWidth(int n)
    {
        int n2 = n;
        int n3 = 1;


        if (n2 < 0) {
            n3++;
            n2 = -n2;
        }
        while (n2 >= 10) {
            n2 /= 10;
            n3++;
        }
        return n3 * (this.tileWidth + this.gapX) - this.gapX;
    }

}
