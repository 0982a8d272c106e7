/*
 * Sets fixed values on the effect built by DynamicsProcessingApi: the fifth pre-EQ band's cutoff,
 * the timing and levels of the single compressor band, and switching the effect off.
 */
package unnamed

import android.media.audiofx.DynamicsProcessing

/** Platform calls from API 28 for the last EQ band, the compressor band and switching off. */
object DynamicsBandApi {
    /**
     * 16000 Hz is the upper edge of the last pre-EQ band, which starts at the fourth band's 6000
     * Hz.
     */
    fun tuneFifthEqBand(band: DynamicsProcessing.EqBand) { band.cutoffFrequency = 16000f }

    fun firstMbcBand(mbc: DynamicsProcessing.Mbc): DynamicsProcessing.MbcBand = mbc.getBand(0)

    /** One band covers the whole audible range. */
    fun tuneMbcCutoff(band: DynamicsProcessing.MbcBand) { band.cutoffFrequency = 20000f }
    /**
     * Attack and release times are in milliseconds.
     */
    fun tuneMbcAttack(band: DynamicsProcessing.MbcBand) { band.attackTime = 10f }
    fun tuneMbcRelease(band: DynamicsProcessing.MbcBand) { band.releaseTime = 150f }
    fun tuneMbcRatio(band: DynamicsProcessing.MbcBand) { band.ratio = 2.5f }
    /**
     * The threshold is in dB; above it the 2.5 ratio applies, so an input 10 dB over the threshold
     * comes out 4 dB over.
     */
    fun tuneMbcThreshold(band: DynamicsProcessing.MbcBand) { band.threshold = -18f }

    fun disableProcessing(dp: DynamicsProcessing) { dp.enabled = false }
}
