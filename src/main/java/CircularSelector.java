/**
 * Tracks which of size slots are taken, with a cursor that skips taken slots and a scrolling
 * window of windowSize free slots starting at topIndex. Public indices are offset by baseIndex.
 */
public final class CircularSelector
{

    public int size;

    public int cursor;
    public int topIndex;

    public int windowSize;
    public int baseIndex;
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

    /**
     * Each call changes freeCount, so setting an already taken slot twice makes the count drift.
     */
    public final void setHidden(int n, boolean b)
    {
        this.hidden[n - this.baseIndex] = b;
        if (b) {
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
     * n is an array index, not offset by baseIndex.
     */
    public final int countFreeBefore(int n)
    {
        int n2 = 0;
        int requiredState = 0;
        while (requiredState != n) {
            if (!this.hidden[requiredState++]) {
                n2++;
            }
        }
        return n2;
    }

    /**
     * Returns one past the n-th free slot, so n = 0 gives 0; it loops past the array end if fewer
     * than n slots are free.
     */
    public final int freeSlotAt(int n)
    {
        int n2 = 0;
        int requiredState = 0;
        while (n2 != n) {
            if (!this.hidden[requiredState++]) {
                n2++;
            }
        }
        return requiredState;
    }

    public final int countFree(int n, int n2)
    {
        int n3 = 0;
        for (int i = n; i < n2 + 1; i++) {
            if (!this.hidden[i]) {
                n3++;
            }
        }
        return n3;
    }

    public final int countTaken()
    {
        return this.size - this.countFree(0, this.size - 1);
    }

    /**
     * When every slot is taken, topIndex and cursor stay at 0.
     */
    public final void resetCursor()
    {
        this.topIndex = 0;
        if (this.countTaken() != this.size) {
            while (this.hidden[this.topIndex]) {
                this.topIndex++;
            }
        }
        this.cursor = this.topIndex;
    }

    /**
     * true moves backward and false forward, wrapping at both ends. It returns early if no slot is
     * free, since the loop would never end.
     */
    public final void moveCursor(boolean delta)
    {
        if (this.countTaken() == this.size) {
            return;
        }
        int cursor = 1;

        if (delta) {
            cursor = -1;
        }
        do {
            if ((this.cursor += cursor) >= this.size) {
                this.cursor = 0;
            }
            if (this.cursor < 0) {
                this.cursor = this.size - 1;
            }
        } while (this.hidden[this.cursor]);

        if (this.windowSize == this.size) {
            return;
        }

        cursor = countFreeBefore(this.cursor);
        int n2 = countFreeBefore(this.topIndex);
        // Scrolls up so the free slot before the cursor stays in view.
        if (cursor - 1 < n2) {
            if (cursor != 0) {
                n2 = cursor - 1;
            } else {
                n2 = 0;
            }
        }
        // Scrolls down so one free slot after the cursor stays visible, but never past the last
        // full window.
        if (n2 + this.windowSize < cursor + 2) {
            n2 = cursor - this.windowSize + 2;
            int n3 = countFree(0, this.size - 1);

            if (n2 + this.windowSize > n3) {
                n2 = n3 - this.windowSize;
            }
        }
        this.topIndex = freeSlotAt(n2);
    }

}
