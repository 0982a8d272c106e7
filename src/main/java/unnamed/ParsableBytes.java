/*
 * Reads big-endian unsigned values from a fixed byte array, and every read advances one shared
 * position. Wider reads are built from narrower ones: readUnsignedLong uses readUnsignedInt, which
 * uses readInt, then readUnsignedShort, then readUnsignedByte. The limit feeds only bytesLeft, so
 * callers check bytesLeft before reading; a read past the array end throws
 * ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.nio.ByteOrder;

/**
 * A byte array read big-endian from a position up to a limit.
 */
public final class ParsableBytes {
    public final byte[] data;

    private int position;

    private int limit;

    public ParsableBytes(int size) {
        this.data = new byte[size];
        this.limit = size;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int readUnsignedByte() {
        // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives 255.
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        // Java evaluates the left operand first, so the first byte becomes the high one: bytes
        // 0x12 0x34 give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public int readInt() {
        return (readUnsignedShort() << 16) | readUnsignedShort();
    }

    public long readUnsignedInt() {
        // readInt is negative whenever the top bit is set; masking into a long keeps 0x80000000 as
        // 2147483648.
        return readInt() & 0xFFFFFFFFL;
    }

    /** A 64-bit size; a value past Long.MAX_VALUE is refused. */
    public long readUnsignedLong() {
        long value = (readUnsignedInt() << 32) | readUnsignedInt();
        // Each half is already non-negative as a long, so only the shifted high half can set the
        // sign bit.
        if (value < 0) {
            throw new IllegalStateException("Top bit not zero: " + value);
        }
        return value;
    }

    /** The two bytes at position + offset as a char, without moving the position. */
    public char peekChar(int offset, ByteOrder order) {
        int first = data[position + offset] & 0xFF;
        int second = data[position + offset + 1] & 0xFF;
        // With bytes 0x12 0x34 at the offset, big-endian gives 0x1234 and any other order gives
        // 0x3412.
        return (char) (order == ByteOrder.BIG_ENDIAN ? (first << 8) | second : (second << 8) | first);
    }
}
