/*
 * Consumer that passes its fixed width and height to each SurfaceSizeListener it receives; any
 * other argument type throws ClassCastException.
 */
package unnamed;

import java.util.function.Consumer;

public final class SurfaceSizeAction implements Consumer {
    public final int width;
    public final int height;

    public SurfaceSizeAction(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final void accept(Object obj) {
        ((SurfaceSizeListener) obj).onSurfaceSizeChanged(width, height);
    }
}
