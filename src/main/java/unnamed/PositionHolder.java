/*
 * A mutable long wrapper that lets a method hand back a second result by writing position.
 */
package unnamed;

/**
 * Carries a position (or a sample number) back from a call.
 */
public final class PositionHolder {
    public long position;

    public PositionHolder(long position) {
        this.position = position;
    }
}
