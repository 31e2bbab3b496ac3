/**
 * Tracks a cursor over a fixed list of size entries, any of which can be hidden, for a scrolling
 * menu. Indices given to setHidden and setCursor are shifted by baseIndex; inside, entries run
 * from 0 to size - 1. moveCursor wraps and skips hidden entries. When windowSize is below size it
 * moves topIndex so a window of windowSize visible entries keeps the cursor in view, with one
 * visible entry of margin on each side where possible.
 */
public final class CircularSelector
{

    public int size;

    public int cursor;
    public int topIndex;

    public int windowSize;
    public int baseIndex;
    /**
     * Count of visible entries, changed by one on each setHidden call, so it matches the flags
     * only while every call actually flips a flag.
     */
    public int freeCount;

    public boolean hidden[];

    public int width;
    public int height;

    public CircularSelector(int size, int baseIndex)
    {
        this.size = size;
        this.baseIndex = baseIndex;
        this.cursor = 0;
        this.topIndex = 0;
        this.windowSize = this.size;
        this.freeCount = this.size;
        this.hidden = new boolean[this.size];

        for (int i = 0; i < this.size; i++) {
            this.hidden[i] = false;
        }
    }

    public final void setHidden(int index, boolean hidden)
    {
        this.hidden[index - this.baseIndex] = hidden;
        if (hidden) {
            this.freeCount--;
            return;
        }
        this.freeCount++;
    }

    public final void setCursor(int n)
    {
        this.cursor = n - this.baseIndex;
    }

    /**
     * Number of visible entries at indices 0 to n - 1; n must not exceed size.
     */
    public final int countFreeBefore(int n)
    {
        int count = 0;
        int index = 0;
        while (index != n) {
            if (!this.hidden[index++]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Index just after the n-th visible entry, 0 for n 0. Example: hidden false, true, false with
     * n 2 returns 3.
     */
    public final int freeSlotAt(int n)
    {
        int count = 0;
        int index = 0;
        while (count != n) {
            if (!this.hidden[index++]) {
                count++;
            }
        }
        return index;
    }

    public final int countFree(int first, int last)
    {
        int count = 0;
        for (int i = first; i < last + 1; i++) {
            if (!this.hidden[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of hidden entries.
     */
    public final int countTaken()
    {
        return this.size - this.countFree(0, this.size - 1);
    }

    public final void resetCursor()
    {
        this.topIndex = 0;
        // The scan for the first visible entry runs only when one exists, so it stays inside the
        // array.
        if (this.countTaken() != this.size) {
            while (this.hidden[this.topIndex]) {
                this.topIndex++;
            }
        }
        this.cursor = this.topIndex;
    }

    public final void moveCursor(boolean backward)
    {
        // With every entry hidden the stepping loop would never end, so the cursor stays put.
        if (this.countTaken() == this.size) {
            return;
        }
        int step = 1;

        if (backward) {
            step = -1;
        }
        do {
            if ((this.cursor += step) >= this.size) {
                this.cursor = 0;
            }
            if (this.cursor < 0) {
                this.cursor = this.size - 1;
            }
        } while (this.hidden[this.cursor]);

        if (this.windowSize == this.size) {
            return;
        }

        int cursorRank = countFreeBefore(this.cursor);
        int topRank = countFreeBefore(this.topIndex);
        // Ranks count visible entries only. The top is pulled up to keep one entry above the
        // cursor, or pushed down to keep one below, clamped to the last full window. Example:
        // windowSize 4, cursorRank 5, top 0 gives top 3; with 6 visible entries the clamp makes it
        // 2.
        if (cursorRank - 1 < topRank) {
            if (cursorRank != 0) {
                topRank = cursorRank - 1;
            } else {
                topRank = 0;
            }
        }
        if (topRank + this.windowSize < cursorRank + 2) {
            topRank = cursorRank - this.windowSize + 2;
            int totalFree = countFree(0, this.size - 1);

            if (topRank + this.windowSize > totalFree) {
                topRank = totalFree - this.windowSize;
            }
        }
        this.topIndex = freeSlotAt(topRank);
    }

}
