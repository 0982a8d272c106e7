/*
 * Static helpers: a version-guarded window call, a HEIF sniffer that peeks at the first box of an
 * ExtractorInputStream, and a FLAC frame header validator over ParsableBytes. The sniffer only
 * peeks, so the input's read position never moves. The validator reads the header fields in the
 * order FLAC lays them out, compares each with StreamInfo, and checks the header's CRC-8 before
 * storing the frame's first sample number.
 */
package unnamed;

import android.os.Build;
import android.view.Window;

/**
 * Window and media helpers: decor fitting, HEIF file-type sniffing and FLAC frame header checks.
 */
public final class MediaUtil {
    private static final int FTYP = 0x66747970;

    /** HEIF brands: mif1, msf1, heic, heix, heim, heis, hevc, hevx, hevm, hevs. */
    private static final int[] HEIF_BRANDS = {0x6D696631, 0x6D736631, 0x68656963, 0x68656978, 0x6865696D,
            0x68656973, 0x68657663, 0x68657678, 0x6865766D, 0x68657673};

    /** Sample rates of the FLAC header codes 1 to 11. */
    private static final int[] SAMPLE_RATES = {88200, 176400, 192000, 8000, 16000, 22050, 24000, 32000, 44100,
            48000, 96000};

    /** Bits per sample of the FLAC header codes 1 to 7; 0 is reserved. */
    private static final int[] SAMPLE_SIZES = {8, 12, 0, 16, 20, 24, 32};

    private MediaUtil() {
    }

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        // Below API 30 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
        }
    }

    /**
     * True when the input starts with an ISO-BMFF 'ftyp' box whose major or a compatible brand is
     * a HEIF brand. Reads only by peeking; resetPeek puts the peek position back afterwards.
     */
    public static boolean sniffFileType(ExtractorInputStream input, boolean resetPeek) {
        try {
            ParsableBytes header = new ParsableBytes(8);
            // The smallest accepted box is 16 bytes: size, type, major brand and minor version.
            if (input.getLength() - input.getPeekPosition() < 16) {
                return false;
            }
            input.peekFully(header.data, 0, 8);
            // The size is unsigned 32-bit and the next word is the box type. The box must be 16 to
            // 4096 bytes, a multiple of 4 so the body splits into whole words, and fully present
            // in the input.
            long size = header.readUnsignedInt();
            if (header.readInt() != FTYP || size < 16 || size > 4096 || size % 4 != 0
                    || input.getLength() - input.getPeekPosition() < size - 8) {
                return false;
            }
            // A box size of 24 leaves a 16-byte body of four words: major brand at index 0, minor
            // version at 1, compatible brands at 2 and 3.
            ParsableBytes body = new ParsableBytes((int) size - 8);
            input.peekFully(body.data, 0, body.data.length);
            for (int i = 0; i < body.data.length / 4; i++) {
                int brand = body.readInt();
                // the second word is the minor version, not a brand
                if (i != 1 && isHeifBrand(brand)) {
                    return true;
                }
            }
            return false;
        } finally {
            // Without resetPeek, the peek position stays after what was peeked: 8 bytes past its
            // start after a rejected box header, or past the whole box otherwise.
            if (resetPeek) {
                input.resetPeekPosition();
            }
        }
    }

    private static boolean isHeifBrand(int brand) {
        for (int heifBrand : HEIF_BRANDS) {
            if (brand == heifBrand) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the FLAC frame header at the data's position against the stream info: the sync
     * marker, reserved bits, block size, sample rate, channels, sample size, the coded frame or
     * sample number and the CRC-8. On success the frame's first sample number is left in
     * positionHolder.
     */
    public static boolean checkFrameHeader(ParsableBytes data, StreamInfo streamInfo, int frameStartMarker,
                                           PositionHolder positionHolder) {
        // start marks where the CRC begins. On a false return, the data's position is left
        // wherever checking stopped.
        int start = data.getPosition();
        if (data.bytesLeft() < 4) {
            return false;
        }
        // The marker must equal the expected one and be 0xFFF8 or 0xFFF9; its low bit flags a
        // variable block size.
        int marker = data.readUnsignedShort();
        if (marker != frameStartMarker || (marker & 0xFFFE) != 0xFFF8) {
            return false;
        }
        boolean variableBlockSize = (marker & 1) == 1;
        int sizeAndRate = data.readUnsignedByte();
        // A byte of 0xC9 gives block size code 12 and sample rate code 9.
        int blockSizeCode = sizeAndRate >> 4;
        int sampleRateCode = sizeAndRate & 0xF;
        int channelsAndSampleSize = data.readUnsignedByte();
        int channelCode = channelsAndSampleSize >> 4;
        int sampleSizeCode = (channelsAndSampleSize >> 1) & 0x7;
        // The low bit of the second byte is reserved and must be 0; block size code 0 and sample
        // rate code 15 are reserved too.
        if ((channelsAndSampleSize & 1) != 0 || blockSizeCode == 0 || sampleRateCode == 15) {
            return false;
        }
        // 0 to 7 are 1 to 8 independent channels, 8 to 10 are stereo with side coding
        int channels = channelCode <= 7 ? channelCode + 1 : channelCode <= 10 ? 2 : -1;
        if (channels != streamInfo.channels) {
            return false;
        }
        // Code 0 defers to the stream info and is not checked. Code 3 maps to 0, which fails
        // unless bitsPerSample is 0.
        if (sampleSizeCode != 0 && SAMPLE_SIZES[sampleSizeCode - 1] != streamInfo.bitsPerSample) {
            return false;
        }
        // The frame or sample number comes before the optional block size and sample rate bytes,
        // in the header's field order.
        long number = readCodedNumber(data);
        if (number < 0) {
            return false;
        }
        int blockSize;
        // Code 1 is 192. Codes 2 to 5 give 576, 1152, 2304 and 4608. Codes 6 and 7 read 8 or 16
        // bits holding the size minus 1. Codes 8 to 15 give 256 up to 32768.
        if (blockSizeCode == 1) {
            blockSize = 192;
        } else if (blockSizeCode <= 5) {
            blockSize = 576 << (blockSizeCode - 2);
        } else if (blockSizeCode == 6 || blockSizeCode == 7) {
            int bytes = blockSizeCode == 6 ? 1 : 2;
            if (data.bytesLeft() < bytes) {
                return false;
            }
            blockSize = (bytes == 1 ? data.readUnsignedByte() : data.readUnsignedShort()) + 1;
        } else {
            blockSize = 256 << (blockSizeCode - 8);
        }
        if (blockSize > streamInfo.maxBlockSize) {
            return false;
        }
        // Code 0 defers to the stream's rate and is not checked.
        if (sampleRateCode >= 1 && sampleRateCode <= 11 && SAMPLE_RATES[sampleRateCode - 1] != streamInfo.sampleRate) {
            return false;
        }
        if (sampleRateCode >= 12) {
            int bytes = sampleRateCode == 12 ? 1 : 2;
            if (data.bytesLeft() < bytes) {
                return false;
            }
            int value = bytes == 1 ? data.readUnsignedByte() : data.readUnsignedShort();
            // Code 12 reads kHz, 13 reads Hz and 14 reads tens of Hz: code 14 with 4410 gives
            // 44100.
            int sampleRate = sampleRateCode == 12 ? value * 1000 : sampleRateCode == 13 ? value : value * 10;
            if (sampleRate != streamInfo.sampleRate) {
                return false;
            }
        }
        // The CRC byte must still be present after all the variable-length fields.
        if (data.bytesLeft() < 1) {
            return false;
        }
        int crc = 0;
        // The CRC covers every header byte from the marker up to, but not including, the CRC byte.
        for (int i = start; i < data.getPosition(); i++) {
            crc = crc8(crc, data.data[i]);
        }
        if (crc != data.readUnsignedByte()) {
            return false;
        }
        // a fixed-size stream numbers its frames, a variable-size one its samples
        positionHolder.position = variableBlockSize ? number : number * streamInfo.maxBlockSize;
        return true;
    }

    /** The UTF-8-like coded number of a FLAC frame header (up to 36 bits), or -1 when malformed. */
    private static long readCodedNumber(ParsableBytes data) {
        if (data.bytesLeft() < 1) {
            return -1;
        }
        int first = data.readUnsignedByte();
        int extraBytes;
        long value;
        // A lead byte below 0x80 is the whole number. Longer lead bytes keep their low bits and
        // take that many continuation bytes, each of the form 10xxxxxx and adding 6 bits.
        if ((first & 0x80) == 0) {
            return first;
        } else if ((first & 0xE0) == 0xC0) {
            extraBytes = 1;
            value = first & 0x1F;
        } else if ((first & 0xF0) == 0xE0) {
            extraBytes = 2;
            value = first & 0x0F;
        } else if ((first & 0xF8) == 0xF0) {
            extraBytes = 3;
            value = first & 0x07;
        } else if ((first & 0xFC) == 0xF8) {
            extraBytes = 4;
            value = first & 0x03;
        } else if ((first & 0xFE) == 0xFC) {
            extraBytes = 5;
            value = first & 0x01;
        } else if (first == 0xFE) {
            extraBytes = 6;
            value = 0;
        } else {
            return -1;
        }
        // A truncated number returns -1 rather than throwing.
        if (data.bytesLeft() < extraBytes) {
            return -1;
        }
        for (int i = 0; i < extraBytes; i++) {
            int next = data.readUnsignedByte();
            if ((next & 0xC0) != 0x80) {
                return -1;
            }
            // The bytes 0xC2 0x81 give lead bits 2, then (2 << 6) | 1 = 129.
            value = (value << 6) | (next & 0x3F);
        }
        return value;
    }

    /** CRC-8 with polynomial x^8 + x^2 + x + 1, as FLAC frame headers use. */
    private static int crc8(int crc, byte value) {
        // Works bitwise, most significant bit first. crc8(0, 0x01) shifts the 1 up to 0x80 over
        // seven rounds, then the eighth shift XORs in 0x07, giving 7.
        crc ^= value & 0xFF;
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        return crc;
    }
}
