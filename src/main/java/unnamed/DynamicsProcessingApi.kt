/*
 * Builds the parts of one stereo DynamicsProcessing effect: a config builder with a five-band
 * pre-EQ, a one-band compressor and a limiter; the Eq, Mbc and Limiter stage objects; and settings
 * for the first three EQ bands and part of the compressor band. Bands are fetched by index and
 * changed in place. The effect is created either for a given audio session or for session 0, and
 * enableProcessing switches it on. The upper EQ bands and the rest of the compressor settings are
 * set in EqBandApi and DynamicsBandApi.
 */
package unnamed

import android.media.audiofx.DynamicsProcessing

/**
 * Platform calls from API 28 that build the audio FX chain: a stereo config with a 5-band pre-EQ,
 * one compressor (MBC) band and a limiter.
 */
object DynamicsProcessingApi {
    const val CHANNELS = 2
    const val EQ_BANDS = 5
    const val MBC_BANDS = 1

    /**
     * The first argument is the effect priority, 0 here as in newProcessing.
     */
    fun newProcessingForSession(sessionId: Int, cfg: DynamicsProcessing.Config) = DynamicsProcessing(0, sessionId, cfg)

    /** Session 0 is the output mix. */
    fun newProcessing(cfg: DynamicsProcessing.Config) = DynamicsProcessing(0, 0, cfg)

    /**
     * The arguments in order are: variant, channel count, pre-EQ in use with EQ_BANDS bands, MBC
     * in use with MBC_BANDS bands, post-EQ off with 0 bands, and limiter in use.
     */
    fun newConfigBuilder() = DynamicsProcessing.Config.Builder(
        DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, CHANNELS,
        true, EQ_BANDS, true, MBC_BANDS, false, 0, true
    )

    /**
     * The stage is always marked in use, which fixes its band count; enabled only decides whether
     * it processes. newMbc follows the same pattern.
     */
    fun newEq(enabled: Boolean) = DynamicsProcessing.Eq(true, enabled, EQ_BANDS)

    fun firstEqBand(eq: DynamicsProcessing.Eq): DynamicsProcessing.EqBand = eq.getBand(0)
    fun secondEqBand(eq: DynamicsProcessing.Eq): DynamicsProcessing.EqBand = eq.getBand(1)
    fun thirdEqBand(eq: DynamicsProcessing.Eq): DynamicsProcessing.EqBand = eq.getBand(2)
    fun fourthEqBand(eq: DynamicsProcessing.Eq): DynamicsProcessing.EqBand = eq.getBand(3)

    /**
     * Each EqBand cutoff is the band's upper edge in Hz. With 150, 500, 2000, 6000 and 16000, the
     * five bands span up to 150 Hz, 150–500, 500–2000, 2000–6000 and 6000–16000 Hz.
     */
    fun tuneFirstEqBand(band: DynamicsProcessing.EqBand) { band.cutoffFrequency = 150f }
    fun tuneSecondEqBand(band: DynamicsProcessing.EqBand) { band.cutoffFrequency = 500f }
    fun tuneThirdEqBand(band: DynamicsProcessing.EqBand) { band.cutoffFrequency = 2000f }

    fun newMbc(enabled: Boolean) = DynamicsProcessing.Mbc(true, enabled, MBC_BANDS)

    /**
     * Knee width, noise gate threshold and both gains are in dB; an expander ratio of 1 means no
     * downward expansion below the threshold.
     */
    fun tuneMbcKneeWidth(band: DynamicsProcessing.MbcBand) { band.kneeWidth = 6f }
    fun tuneMbcNoiseGate(band: DynamicsProcessing.MbcBand) { band.noiseGateThreshold = -90f }
    fun tuneMbcExpander(band: DynamicsProcessing.MbcBand) { band.expanderRatio = 1f }
    fun tuneMbcPreGain(band: DynamicsProcessing.MbcBand) { band.preGain = 0f }
    fun tuneMbcPostGain(band: DynamicsProcessing.MbcBand) { band.postGain = 1.5f }

    /** In use and enabled: link group 0, attack 1 ms, release 60 ms, ratio 10, threshold -2 dB. */
    fun newLimiter() = DynamicsProcessing.Limiter(true, true, 0, 1f, 60f, 10f, -2f, 0f)

    fun enableProcessing(dp: DynamicsProcessing) { dp.enabled = true }
}
