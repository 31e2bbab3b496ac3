/*
 * Draws text and numbers from a tile sheet image where each tile is a glyph cell. The resource at
 * resourcePath begins with the tile total and entry count, then an offset and length per entry;
 * loadTiles reads entry bytes on demand, each byte a tile index, -1 a space and -2 a line break.
 * drawText draws an entry unwrapped, while layout word-wraps one entry into a box that drawPage,
 * drawLines and the scroll methods show part of. drawNumber instead uses tiles 0 to 10 of the
 * first row as digits and minus sign.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileTextRenderer
{

    private String resourcePath;
    private Image tileImage;

    public int entryCount;
    /**
     * Loaded bytes per entry, null until loadTiles reads them; drawing a null entry draws nothing.
     */
    public byte tileRows[][];
    /**
     * Per entry, the byte offset from the start of the resource and the length in tiles.
     */
    private short entries[][];

    private int tilesPerRow;
    private int totalTiles;
    public int tileWidth;
    public int tileHeight;
    /**
     * Extra pixels between tiles; every width here is count * (tileWidth + gapX) - gapX, so no gap
     * trails the last tile.
     */
    public int gapX = 0;
    private int gapY = 0;


    /**
     * Entry laid out by layout and drawn by drawLines.
     */
    private int currentIndex;

    public int maxWidth;
    public int maxHeight;

    public int lineCount;
    /**
     * Largest scrollOffset; 0 when the whole text fits.
     */
    public int maxScroll;
    public int scrollOffset = 0;


    private int visibleLines;
    /**
     * Per wrapped line, its start position in the entry and the number of tiles to draw.
     */
    private short lineRanges[][];


    public TileTextRenderer(String path, Image image, int tilesPerRow)
    throws Exception
    {
        this.resourcePath = path;
        this.tileImage = image;
        this.tilesPerRow = tilesPerRow;

        this.tileWidth = this.tileImage.getWidth() / this.tilesPerRow;

        InputStream is = getClass().getResourceAsStream(this.resourcePath);
        DataInputStream dis = new DataInputStream(is);
        this.totalTiles = dis.readShort();
        this.entryCount = dis.readShort();

        this.tileRows = new byte[this.entryCount][];
        this.entries = new short[this.entryCount][2];

        for (int i = 0; i < this.entryCount; i++) {
            this.entries[i][0] = dis.readShort();
            this.entries[i][1] = dis.readShort();
            this.tileRows[i] = null;
        }

        // The row count rounds totalTiles / tilesPerRow up. Example: 50 tiles at 16 per row need 4
        // rows, so tileHeight is the image height over 4.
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
     * Reopens the resource and skips to the first entry's offset; the following entries are read
     * straight on, so the count entries must lie back to back in the file.
     */
    public final void loadTiles(int tileRow, int count)
    throws Exception
    {
        InputStream is = this.getClass().getResourceAsStream(this.resourcePath);
        DataInputStream dis = new DataInputStream(is);


        is.skip(this.entries[tileRow][0]);


        int n = tileRow + count;
        for (int i = tileRow; i < n; i++) {
            this.tileRows[i] = new byte[this.entries[i][1]];

            int length = this.entries[i][1];
            for (int j = 0; j < length; j++) {
                this.tileRows[i][j] = dis.readByte();
            }
        }

        is.close();
    }

    /**
     * Draws one loaded entry without wrapping: -1 advances one cell, -2 returns to x on the next
     * row. align 1 centers on x and 8 right-aligns, both by the entry's full length including
     * breaks.
     */
    public final void drawText(Graphics g, int tileRow, int x, int y, int align)
    {
        if (this.tileRows[tileRow] == null) {
            return;
        }

        int drawX = x;
        int drawY = y;
        byte b[] = this.tileRows[tileRow];

        if (align == 1) {
            drawX = x - (this.entries[tileRow][1] * (this.tileWidth + gapX)
                      - this.gapX) / 2;
        } else if (align == 8) {
            drawX = x - (this.entries[tileRow][1] * (this.tileWidth + gapX)
                      - this.gapX);
        }

        short n = this.entries[tileRow][1];
        for (int i = 0; i < n; i++) {
            byte tile;

            if ((tile = b[i]) == -1) {
                drawX += this.tileWidth + this.gapX;
            } else if (tile == -2) {
                drawX = x;
                drawY += this.tileHeight + this.gapY;
            } else {

                // The clip exposes one cell and the sheet is shifted so the wanted tile lands in
                // it; masking with 0xFF keeps indices above 127 positive. Example: tilesPerRow 16,
                // tile 35 is column 3, row 2, so the sheet is drawn 3 tile widths left and 2 tile
                // heights up.
                g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileImage, drawX - (tile & 0xFF) % this.tilesPerRow
                            * this.tileWidth, drawY
                            - (tile & 0xFF) / this.tilesPerRow
                            * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                drawX += this.tileWidth + this.gapX;
            }
        }
    }


    /**
     * Word-wraps entry tileRow into lines no wider than width and counts how many fit in height.
     * Line starts and lengths are gathered in two StringBuffers used as char arrays, then copied
     * into lineRanges. A word is a run of tiles up to a space or break, or a single space.
     */
    public final void layout(int tileRow, int width, int height)
    {

        this.currentIndex = tileRow;
        this.maxHeight = height;
        this.maxWidth = width;

        byte b[] = this.tileRows[this.currentIndex];


        int i = 0;
        int x = 0;
        short n = this.entries[this.currentIndex][1];
        boolean lineEmpty = true;

        int wordEnd = 0;
        int wordLength = 0;
        int lineStart = 0;


        StringBuffer lineLengths = new StringBuffer(10);
        StringBuffer lineStarts = new StringBuffer(10);
        this.lineCount = 1;
        lineLengths.append('\0');
        lineStarts.append('\0');

        while (i < n) {
            // A break closes the current line at its position and starts the next one after it.
            if (b[i] == -2) {
                lineLengths.setCharAt(lineLengths.length() - 1,
                                       (char)(i - lineStart));

                lineStart = ++i;
                this.lineCount++;

                x = 0;
                lineEmpty = true;

                lineLengths.append('\0');
                lineStarts.append((char)lineStart);
                continue;
            }

            wordEnd = i;

            if (b[wordEnd] == -1) {
                wordEnd++;
            } else {
                while (wordEnd < n) {
                    byte tile;
                    if ((tile = b[wordEnd]) == -2 || tile == -1) {
                        break;
                    }
                    wordEnd++;
                }
            }

            wordLength = wordEnd - i;

            if (x + wordLength * (this.tileWidth + gapX) - this.gapX
                    <= this.maxWidth) {
                i += wordLength;
                lineEmpty = false;
                x += wordLength * (this.tileWidth + gapX);
                continue;
            }

            // A word wider than an empty line is split after as many tiles as fit. Example: width
            // 50, tileWidth 8, gapX 2 takes (50 + 2) / 10 = 5 tiles, 48 pixels.
            if (lineEmpty) {
                i += (this.maxWidth - x + this.gapX)
                     / (this.tileWidth + this.gapX);

                this.lineCount++;

                x = 0;
                lineEmpty = true;

                lineLengths.setCharAt(lineLengths.length() - 1,
                                       (char)(i - lineStart));
                lineLengths.append('\0');
                lineStarts.append((char)i);
                lineStart = i;
            } else {

                // Otherwise the line ends before the word; a space at i is skipped, and the length
                // drops the tile before i, the space that ended the previous word or the one just
                // skipped.
                if (b[i] == -1 || b[i] == -2) {
                    i++;
                }
                this.lineCount++;

                x = 0;
                lineEmpty = true;

                lineLengths.setCharAt(lineLengths.length() - 1,
                                       (char)(i - lineStart - 1));
                lineLengths.append('\0');
                lineStarts.append((char)i);
                lineStart = i;
            }
        }

        lineLengths.setCharAt(lineLengths.length() - 1, (char)(i - lineStart));
        this.lineRanges = null;
        this.lineRanges = new short[lineLengths.length()][2];

        int length = lineLengths.length();
        for (int line = 0; line < length; line++) {
            this.lineRanges[line][0] = (short)lineStarts.charAt(line);
            this.lineRanges[line][1] = (short)lineLengths.charAt(line);
        }

        // The first line takes tileHeight and each further one gapY + tileHeight; at least one
        // line always counts as visible.
        this.visibleLines = 1;
        int usedHeight = this.tileHeight;
        for (int line = 1; line < this.lineCount; line++) {
            if ((usedHeight += this.gapY + this.tileHeight) > this.maxHeight) {
                break;
            }
            this.visibleLines++;
        }

            if (this.lineCount<=this.visibleLines) {
                this.maxScroll = 0;
                return;
            }
            // Example: 10 lines with 4 visible give maxScroll 7.
            this.maxScroll = this.lineCount - this.visibleLines + 1;
    }

    /**
     * Pixel width of an entry on one line, counting every tile including breaks.
     */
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
     * Draws up to visibleLines lines from scrollOffset; near the end fewer remain.
     */
    public final void drawPage(Graphics g, int x, int y, int align)
    {
        int lineCount;
        if ((lineCount = this.lineCount - this.scrollOffset) > this.visibleLines) {
            lineCount = this.visibleLines;
        }
        this.drawLines(g, x, y, this.scrollOffset, lineCount, align);
    }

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

    /**
     * Clamps n to the range 0 to maxScroll.
     */
    public final void setScroll(int n)
    {
        this.scrollOffset = n;
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        } else if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }


    /**
     * align 4 left-aligns each line at x, 1 centers it and any other value right-aligns it. Each
     * line draws only its own tiles, so the space or break that ended it is left out.
     */
    public final void drawLines(Graphics g, int x, int y, int lineStart, int lineCount, int align)
    {
        if (this.tileRows[this.currentIndex] == null) {
            return;
        }


        int drawY = y;
        byte b[] = this.tileRows[this.currentIndex];

        int lineEnd = lineStart + lineCount;
        for (int i = lineStart; i < lineEnd; i++) {
            int drawX;
            if (align == 4) {
                drawX = x;
            } else if (align == 1) {
                drawX = x - (this.lineRanges[i][1] * (this.tileWidth + gapX)
                          - this.gapX) / 2;
            } else {
                drawX = x - (this.lineRanges[i][1] * (this.tileWidth + gapX)
                          - this.gapX);
            }

            int start;
            int end = (start = this.lineRanges[i][0])
                     + this.lineRanges[i][1];

            for (int j = start; j < end; j++) {
                g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                g.drawImage(this.tileImage, drawX - (b[j] & 0xFF) % this.tilesPerRow
                            * this.tileWidth, drawY
                            - (b[j] & 0xFF) / this.tilesPerRow * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                drawX += this.tileWidth + this.gapX;
            }
            drawY += this.tileHeight + this.gapY;
        }
    }

    /**
     * Draws n in decimal from the first tile row: digit d is tile d and the minus sign tile 10.
     * align 8 right-aligns and 1 centers on x, by the same width numberWidth returns.
     */
    public final void drawNumber(Graphics g, int n, int x, int y, int align)
    {
        String symbols = new StringBuffer().append("").append(n).toString();

        if (align == 8)
            x -= symbols.length() * (this.tileWidth + this.gapX)
                 - this.gapX;
        else if (align == 1)
            x -= (symbols.length() * (this.tileWidth + this.gapX)
                  - this.gapX) / 2;

        int i = 0;
        int length = symbols.length();

        if (symbols.charAt(0) == '-') {

            i++;

            g.setClip(x, y, this.tileWidth, this.tileHeight);
            g.drawImage(this.tileImage, x - 10 * this.tileWidth, y,
                        Graphics.TOP | Graphics.LEFT);

            x += this.tileWidth + this.gapX;
        }

        for (int j = i; j < length; j++) {

            g.setClip(x, y, this.tileWidth, this.tileHeight);
            // Subtracting 48, the code of '0', turns a digit character into 0 to 9.
            g.drawImage(this.tileImage,
                        x - (symbols.charAt(j) - 48) * this.tileWidth, y,
                        Graphics.TOP | Graphics.LEFT);

            x += this.tileWidth + this.gapX;
        }
    }

    /**
     * Counts digits by dividing, plus one for the sign. Example: -305 has 4 symbols, so the width
     * is 4 * (tileWidth + gapX) - gapX.
     */
    public final int numberWidth(int n)
    {
        int value = n;
        int digits = 1;


        if (value < 0) {
            digits++;
            value = -value;
        }
        while (value >= 10) {
            value /= 10;
            digits++;
        }
        return digits * (this.tileWidth + this.gapX) - this.gapX;
    }

}
