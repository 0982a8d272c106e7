package unnamed;

import android.graphics.Rect;

import java.util.List;

/**
 * Caches the rect arrays from TileRects for each power-of-two size, in slots chosen by
 * TileLevels.levelOf.
 */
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

    /**
     * Runs from the constructor, so an override executes before the subclass's own fields are
     * initialised.
     */
    public void loadRects(TileRects tileRects) {
        // i runs over the powers of two from 1 to 512
        for (int i = 1; i <= 512; i <<= 1) {
            List interiorplit = tileRects.source.getPrimaryRects(i);
            int level = TileLevels.levelOf(i);
            Rect[] rectArr = (Rect[]) interiorplit.toArray(new Rect[interiorplit.size()]);
            this.primaryRects[level] = rectArr;
            // Size 8 gets no secondary rects, so its secondaryRects slot stays null.
            if (i != 8) {
                List<Rect> secondary = tileRects.source.getSecondaryRects(i);
                Rect[] rectArr2 = (Rect[]) secondary.toArray(new Rect[secondary.size()]);
                this.secondaryRects[level] = rectArr2;
            }
        }
    }
}
