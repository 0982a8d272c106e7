/*
 * A single-method callback that receives the new width and height, so a lambda can implement it.
 */
package unnamed;

/**
 * Told when a surface takes a new size.
 */
public interface SurfaceSizeListener {
    void onSurfaceSizeChanged(int width, int height);
}
