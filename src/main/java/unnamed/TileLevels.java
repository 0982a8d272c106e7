/*
 * levelOf is the floor of log2: 512 has 22 leading zeros, giving 31 - 22 = 9; 600 also gives 9,
 * and 0 gives -1.
 */
package unnamed;

/**
 * The cache slot of a power-of-two tile size: 1 is level 0, 2 is 1, and so on to 512 at 9.
 */
public final class TileLevels {
    private TileLevels() {
    }

    public static int levelOf(int size) {
        return 31 - Integer.numberOfLeadingZeros(size);
    }
}
