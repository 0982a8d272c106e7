/*
 * Checks RateEstimator's smoothing, RectTable's power-of-two tile rects, TextStyle.inherit and
 * SurfaceSizeAction.accept one at a time, building each object alone and asserting worked values,
 * so a changed formula or table shows up as a number mismatch.
 */
package unnamed

import android.graphics.Rect
import android.text.Layout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RateEstimator (L3), RectTable (L4), TextStyle.inherit (L5) and SurfaceSizeAction (L6). */
@RunWith(RobolectricTestRunner::class)
class PiecesTest {

    @Test
    fun rateEstimatorSmoothsTheClampedRate() {
        val estimator = RateEstimator()
        estimator.configure(4f)
        // configure(4f) starts the rate at 1 / 4.
        assertEquals(0.25, estimator.rate, 1e-9)
        estimator.update(0, 0)
        // No time has passed, so the rate stays.
        assertEquals(0.25, estimator.rate, 1e-6)
        estimator.update(1000, 100)
        // 100 over 1000 is 0.1, blended 0.2 new to 0.8 old: 0.22.
        assertEquals(0.1 * 0.2 + 0.25 * 0.8, estimator.rate, 1e-6)
        estimator.update(2000, 1100)
        // 1000 over the 1000 since the last update is 1.0, clamped to 0.25 before blending: 0.05 +
        // 0.176 = 0.226.
        assertEquals(0.25 * 0.2 + 0.22 * 0.8, estimator.rate, 1e-6)
        assertThrows(IllegalArgumentException::class.java) { estimator.update(3000, -9223372036854775807L) }
        assertThrows(IllegalArgumentException::class.java) { estimator.configure(0f) }
    }

    @Test
    fun rectTableCachesEachPowerOfTwoSize() {
        val table = object : RectTable() {
            override fun getTileRects() = TileRects()
        }
        // Arrays are indexed by log2 of the size: level 9 has one 512 × 512 primary rect and its
        // fourth secondary rect is the bottom-right quarter.
        assertEquals(listOf(Rect(0, 0, 512, 512)), table.primaryRects[9].toList())
        assertEquals(Rect(256, 256, 512, 512), table.secondaryRects[9][3])
        assertEquals(0, table.secondaryRects[0].size)
        // Level 0 has an empty array, level 3 none at all.
        assertNull(table.secondaryRects[3])
        assertEquals(listOf(0, 1, 9), listOf(TileLevels.levelOf(1), TileLevels.levelOf(2), TileLevels.levelOf(512)))
    }

    @Test
    fun textStyleInheritsOnlyUnsetAttributes() {
        val parent = TextStyle().apply {
            fontColor = 1; hasFontColor = true; fontFamily = "serif"; fontWeight = 1; fontSizeUnit = 2; fontSize = 12f
            textAlignment = Layout.Alignment.ALIGN_CENTER; verticalAlignment = 1; rubyText = RubyInfo("ruby", 1); language = "en"
        }
        val child = TextStyle().apply { fontFamily = "mono"; fontSizeUnit = 1; fontSize = 3f; italicFlag = 0 }
        child.inherit(parent)
        // The child keeps its own family, italic, size unit and size; colour, weight, alignments,
        // ruby and language come from the parent, and underline stays unset at -1.
        assertEquals(listOf<Any?>(1, true, "mono", 1, 0, 1, 3f, Layout.Alignment.ALIGN_CENTER, 1, "ruby", "en", -1),
            listOf(child.fontColor, child.hasFontColor, child.fontFamily, child.fontWeight, child.italicFlag, child.fontSizeUnit,
                child.fontSize, child.textAlignment, child.verticalAlignment, child.rubyText.text, child.language, child.underlineFlag))
        // A null parent changes nothing.
        child.inherit(null)
        assertEquals("mono", child.fontFamily)
    }

    @Test
    fun surfaceSizeActionHandsItsSizeToTheListener() {
        var size = 0 to 0
        SurfaceSizeAction(640, 360).accept(SurfaceSizeListener { width, height -> size = width to height })
        assertEquals(640 to 360, size)
        // accept takes any object and casts it, so a non-listener throws ClassCastException.
        assertThrows(ClassCastException::class.java) { SurfaceSizeAction(1, 1).accept("not a listener") }
    }
}
