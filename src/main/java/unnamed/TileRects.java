/*
 * Exposes one Source whose two methods build a new ArrayList of new Rects on every call, sized to
 * the given tile, so the lists are not shared between calls.
 */
package unnamed;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The source of the tile rects RectTable caches: for a square tile of a size, the primary rect is
 * the whole tile and the secondary rects are its four quadrants.
 */
public final class TileRects {

    public interface Source {
        List<Rect> getPrimaryRects(int size);

        List<Rect> getSecondaryRects(int size);
    }

    public final Source source = new Source() {
        @Override
        public List<Rect> getPrimaryRects(int size) {
            List<Rect> rects = new ArrayList<>();
            rects.add(new Rect(0, 0, size, size));
            return rects;
        }

        @Override
        public List<Rect> getSecondaryRects(int size) {
            List<Rect> rects = new ArrayList<>();
            // Integer halving: size 5 gives half 2, so the right and bottom quadrants are 3 wide
            // and the four together still cover 0..5 exactly.
            int half = size / 2;
            // Sizes 0 and 1 halve to 0, which gives an empty list rather than quadrants of zero
            // area.
            if (half > 0) {
                rects.add(new Rect(0, 0, half, half));
                rects.add(new Rect(half, 0, size, half));
                rects.add(new Rect(0, half, half, size));
                rects.add(new Rect(half, half, size, size));
            }
            return rects;
        }
    };
}
