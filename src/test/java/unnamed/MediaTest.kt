/*
 * Builds ISO base media boxes and FLAC frame headers in memory and feeds them to HeifExtractor,
 * MarkerSeekExtractor and MediaUtil.checkFrameHeader. RecordingOutput keeps the tracks,
 * end-of-tracks calls and seek map an extractor reports, and extract drives one HeifExtractor
 * through sniff, init and read until read returns -1. The frame helper writes a five-byte header,
 * its CRC-8 and a body, so each rule test can break one field and expect the header to be
 * rejected.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HeifExtractor (L1) and MarkerSeekExtractor with its FLAC frame header check (L2). */
@RunWith(RobolectricTestRunner::class)
class MediaTest {

    class RecordingOutput : ExtractorOutput {
        val tracks = ArrayList<OutputTrack>()
        var ended = 0
        var seekMap: SeekMap? = null
        override fun track(id: Int, type: Int) = OutputTrack(id, type).also { tracks.add(it) }
        override fun endTracks() { ended++ }
        override fun seekMap(seekMap: SeekMap) { this.seekMap = seekMap }
    }

    /**
     * A 4-byte big-endian size that includes the header, then the 4-letter type and the body; with
     * largeSize the size field is 1 and a 64-bit size follows, so an 8-byte body makes a 16-byte
     * box or a 24-byte large one.
     */
    private fun box(type: String, body: ByteArray, largeSize: Boolean = false): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            if (largeSize) { writeInt(1); writeBytes(type); writeLong(16L + body.size) } else { writeInt(8 + body.size); writeBytes(type) }
            write(body)
        }
        return out.toByteArray()
    }

    /**
     * ftyp body: major brand, 4-byte minor version, one compatible brand; heic with mif1 is the
     * photo, isom with mp42 the embedded MP4 that sniff must refuse.
     */
    private val heifFtyp = box("ftyp", "heic".toByteArray() + ByteArray(4) + "mif1".toByteArray())
    private val mp4 = box("ftyp", "isom".toByteArray() + ByteArray(4) + "mp42".toByteArray()) + box("moov", ByteArray(8)) + box("mdat", ByteArray(4))

    private fun extract(file: ByteArray): Pair<HeifExtractor, RecordingOutput> {
        val input = ExtractorInputStream(file)
        val extractor = HeifExtractor()
        assertTrue(extractor.sniff(input))
        val output = RecordingOutput()
        extractor.init(output)
        var steps = 0
        // The cap of 100 steps stops a read loop that never reaches -1.
        while (extractor.read(input, PositionHolder(0)) != -1) assertTrue(++steps < 100)
        return extractor to output
    }

    @Test
    fun heifMotionPhotoGivesTheImageTrackThenTheEmbeddedVideo() {
        val photo = heifFtyp + box("meta", ByteArray(20))
        val (extractor, output) = extract(photo + box("mpvd", mp4))
        val image = output.tracks[0]
        assertEquals(1024 to 4, image.id to image.type)
        assertEquals("image/heic", image.format.mimeType)
        val metadata = image.format.metadata.items.single() as PhotoMetadata
        // ftyp is 20 bytes and meta 28, so photo.size is 48 and the video starts at 56, after the
        // 8-byte mpvd header.
        assertEquals(listOf(0L, photo.size.toLong(), photo.size + 8L, mp4.size.toLong()),
            listOf(metadata.photoStart, metadata.photoSize, metadata.videoStart, metadata.videoSize))
        assertEquals("video/mp4", output.tracks[1].format.mimeType)
        // Time 0 seeks to the start of the embedded video.
        assertEquals(photo.size + 8L, output.seekMap!!.getPosition(0))
        assertEquals(listOf("ftyp", "moov", "mdat"), extractor.innerExtractor.boxTypes.map { String(java.nio.ByteBuffer.allocate(4).putInt(it).array()) })
    }

    @Test
    fun heifRulesForMissingVideoLargeBoxesAndOtherFiles() {
        val (_, plain) = extract(heifFtyp + box("meta", ByteArray(4)))
        // Without mpvd there are no tracks, endTracks runs once and the seek map is not seekable.
        assertEquals(0 to 1, plain.tracks.size to plain.ended)
        assertFalse(plain.seekMap!!.isSeekable)
        val photo = heifFtyp + box("free", ByteArray(8), largeSize = true)
        val (_, large) = extract(photo + box("mpvd", mp4, largeSize = true))
        val metadata = large.tracks[0].format.metadata.items.single() as PhotoMetadata
        // photo.size is 20 + 24 = 44, and the large mpvd header is 16 bytes, so the video starts
        // at 60.
        assertEquals(listOf(photo.size.toLong(), photo.size + 16L, mp4.size.toLong()), listOf(metadata.photoSize, metadata.videoStart, metadata.videoSize))
        val (_, notMp4) = extract(heifFtyp + box("mpvd", box("abcd", ByteArray(8))))
        // An mpvd whose content is not MP4 yields only the image track.
        assertEquals(1 to 1, notMp4.tracks.size to notMp4.ended)
        assertFalse(HeifExtractor().sniff(ExtractorInputStream(mp4)))
    }

    /**
     * Matches the frames below: 4096-sample blocks, 44100 Hz, 2 channels, 16 bits; the rule tests
     * change the rate or block size to get a mismatch.
     */
    private val info = StreamInfo(4096, 4096, 18, 30, 44100, 2, 16, 4096L * 4)

    /** A fixed-block-size frame: 4096 samples (code 12), 44.1 kHz (9), stereo, 16 bits. */
    private fun frame(number: Int, channelsAndSize: Int = 0x18, crcDelta: Int = 0): ByteArray {
        // FF F8 is the fixed-blocking sync; C9 holds block size code 12 and rate code 9; 0x18 is
        // stereo with sample size code 4 (16 bits); the number fits one coded byte below 128. Each
        // frame is 20 bytes.
        val header = byteArrayOf(0xFF.toByte(), 0xF8.toByte(), 0xC9.toByte(), channelsAndSize.toByte(), number.toByte())
        return header + byteArrayOf((crc8(header) + crcDelta).toByte()) + ByteArray(14) { 0x11 }
    }

    /**
     * CRC-8 with polynomial 0x07, initial value 0, most significant bit first, as FLAC frame
     * headers use.
     */
    private fun crc8(bytes: ByteArray): Int {
        var crc = 0
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 7) and 0xFF else (crc shl 1) and 0xFF }
        }
        return crc
    }

    private fun seek(stream: ByteArray, target: Long, from: Int = 0): SeekResult {
        val input = ExtractorInputStream(stream)
        input.skipFully(from)
        return MarkerSeekExtractor(info, 0xFFF8).getSeekPoint(input, target)
    }

    @Test
    fun flacSeekPointsAreFoundByFrameHeaders() {
        val lead = ByteArray(10) { 0x22 }
        val stream = lead + frame(0) + frame(1) + frame(2) + frame(3)
        // Sample 3000 lies in frame 0 (samples 0 to 4095), which starts after the 10-byte lead, so
        // type 0 comes back at 10.
        val inside = seek(stream, 3000)
        assertEquals(listOf(0L, 10L), listOf(inside.type.toLong(), inside.position))
        val after = seek(stream, 9000)
        // 9000 lies beyond the next frame's first sample, so -2 points on to frame 1: sample 4096
        // at byte 30.
        assertEquals(listOf(-2L, 4096L, 30L), listOf(after.type.toLong(), after.timestamp, after.position))
        val before = seek(stream, 100, from = 20)
        // From byte 20, inside frame 0, the first header found is frame 1 at 30, past sample 100,
        // so -1 returns with sample 4096 and the start position 20.
        assertEquals(listOf(-1L, 4096L, 20L), listOf(before.type.toLong(), before.timestamp, before.position))
    }

    @Test
    fun flacFrameHeaderRules() {
        fun check(bytes: ByteArray, streamInfo: StreamInfo = info): Long? {
            val data = ParsableBytes(17)
            bytes.copyInto(data.data, 0, 0, minOf(17, bytes.size))
            val holder = PositionHolder(-1)
            // On success the holder gets the frame's first sample.
            return if (MediaUtil.checkFrameHeader(data, streamInfo, 0xFFF8, holder)) holder.position else null
        }
        // With fixed blocking frame 3 starts at sample 3 × 4096 = 12288.
        assertEquals(3 * 4096L, check(frame(3)))
        assertNull(check(frame(3, crcDelta = 1)))
        // 0x08 is mono, 0x19 sets the reserved bit and 0x1C is 24-bit, each at odds with the
        // stream; 0xA0 below is mid/side stereo with the size taken from the stream, so it passes.
        assertNull(check(frame(3, channelsAndSize = 0x08)))
        assertNull(check(frame(3, channelsAndSize = 0x19)))
        assertNull(check(frame(3, channelsAndSize = 0x1C)))
        assertNull(check(frame(3), StreamInfo(4096, 4096, 18, 30, 48000, 2, 16, 0)))
        assertNull(check(frame(3), StreamInfo(1024, 1024, 18, 30, 44100, 2, 16, 0)))
        assertEquals(3 * 4096L, check(frame(3, channelsAndSize = 0xA0)))
        // a variable-block-size stream codes the first sample; 200 takes two bytes
        val variable = byteArrayOf(0xFF.toByte(), 0xF9.toByte(), 0xC9.toByte(), 0x18, 0xC3.toByte(), 0x88.toByte())
        val data = ParsableBytes(17)
        (variable + crc8(variable).toByte()).copyInto(data.data)
        val holder = PositionHolder(-1)
        assertTrue(MediaUtil.checkFrameHeader(data, info, 0xFFF9, holder))
        assertEquals(200L, holder.position)
    }
}
