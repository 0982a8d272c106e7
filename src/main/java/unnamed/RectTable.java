/*
 * Abstract holder of two Rect-array tables, filled during construction from a TileRects source for
 * each power of two from 1 to 512, at the slot TileLevels gives for it.
 */
package unnamed;

import android.graphics.Rect;

import java.util.List;

public abstract class RectTable {

    public final Rect[][] primaryRects = new Rect[10][];

    public final Rect[][] secondaryRects = new Rect[10][];

    public abstract TileRects getTileRects();

    public RectTable(TileRects tileRects) {
        loadRects(tileRects);
    }

    public RectTable() {
        this(new TileRects());
    }

    public final void reset() {
        // intentionally empty
    }

    public void loadRects(TileRects tileRects) {
        // i runs over the powers of two from 1 to 512
        for (int i = 1; i <= 512; i <<= 1) {
            List<Rect> primary = tileRects.source.getPrimaryRects(i);
            int level = TileLevels.levelOf(i);
            this.primaryRects[level] = primary.toArray(new Rect[primary.size()]);
            // Key 8 loads no secondary list, so its secondary slot stays null.
            if (i != 8) {
                List<Rect> secondary = tileRects.source.getSecondaryRects(i);
                this.secondaryRects[level] = secondary.toArray(new Rect[secondary.size()]);
            }
        }
    }
}
