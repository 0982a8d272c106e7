/*
 * Writes the cutout mode into the given attributes object in place; the field exists only from API
 * 28, so callers must run at that level or above.
 */
package unnamed;

import android.view.WindowManager;

/**
 * Window attribute helpers from API 28.
 */
public final class LayoutUtil {
    private LayoutUtil() {
    }

    /** Lets the window lay out into the short-edge display cutouts. */
    public static void applyCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
