/*
 * Tracks how fast position advances per unit of time as an exponential moving average, each sample
 * clamped to between 0 and the reciprocal of the configured value. configure must run before
 * update, since update dereferences range.
 */
package unnamed;

import android.util.Range;

public final class RateEstimator {

    public Range<Double> range;

    public double rate;

    public long lastTime;
    public long lastPosition;

    /**
     * Example: with range [0, 0.5], rate 0.5 and previous point (1000, 0), update(1100, 30)
     * samples 0.3 and sets rate to 0.06 + 0.4 = 0.46.
     */
    public final void update(long time, long position) {
        double sample;
        Assertions.checkArgument(time != -9223372036854775807L);
        Assertions.checkArgument(position != -9223372036854775807L);
        long previousTime = this.lastTime;
        long previousPosition = this.lastPosition;
        // With no previous point, or the same time twice, the sample is the upper bound, which
        // also avoids dividing by zero.
        if (previousTime == -9223372036854775807L || previousPosition == -9223372036854775807L || time == previousTime) {
            sample = this.range.getUpper();
        } else {
            double positionDelta = position - previousPosition;
            double timeDelta = time - previousTime;
            sample = positionDelta / timeDelta;
        }
        // exponential smoothing of the clamped sample
        this.rate = (this.range.clamp(sample) * 0.2f) + (this.rate * 0.8f);
        this.lastTime = time;
        this.lastPosition = position;
    }

    public final void reset() {
        this.rate = this.range.getUpper();
        this.lastTime = -9223372036854775807L;
        this.lastPosition = -9223372036854775807L;
    }

    public final void configure(float f) {
        Assertions.checkArgument(f > 0.0f);
        this.range = new Range<>(0.0d, 1.0d / f);
        reset();
    }
}
