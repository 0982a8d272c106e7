/*
 * Sets the fourth pre-EQ band's cutoff to 6000 Hz and fetches the fifth band, index 4, which is
 * the last of the EQ_BANDS bands.
 */
package unnamed

import android.media.audiofx.DynamicsProcessing

/** Platform calls from API 28 for the pre-EQ's upper bands. */
object EqBandApi {
    fun tuneFourthEqBand(band: DynamicsProcessing.EqBand) { band.cutoffFrequency = 6000f }

    fun fifthEqBand(eq: DynamicsProcessing.Eq): DynamicsProcessing.EqBand = eq.getBand(4)
}
