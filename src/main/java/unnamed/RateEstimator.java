package unnamed;

import android.util.Range;

/**
 * Keeps a smoothed rate of position change over time, clamped to [0, 1/f]. configure must run
 * before update or reset, because range starts null.
 */
public final class RateEstimator {

    public Range range;

    public double rate;

    public long lastTime;
    public long lastPosition;

    /**
     * Each call moves rate a fifth of the way toward the clamped sample. For example, rate 0.5 and
     * sample 1.0 give about 0.6.
     */
    public final void update(long time, long position) {
        double sample;
        boolean valid = true;
        // This sentinel marks an unset value, so neither argument may be it.
        StringUtils.checkArgument(time != -9223372036854775807L);
        if (position == -9223372036854775807L) {
            valid = false;
        }
        StringUtils.checkArgument(valid);
        long previousTime = this.lastTime;
        long previousPosition;
        // If there is no previous sample or no time has passed, the upper bound is used instead,
        // which avoids dividing by zero.
        if (previousTime == -9223372036854775807L || (previousPosition = this.lastPosition) == -9223372036854775807L || time == previousTime) {
            sample = ((Double) this.range.getUpper()).doubleValue();
        } else {
            double positionDelta = position - previousPosition;
            double timeDelta = time - previousTime;
            sample = positionDelta / timeDelta;
        }
        // exponential smoothing of the clamped sample
        this.rate = (((Double) this.range.clamp(Double.valueOf(sample))).doubleValue() * 0.2f) + (this.rate * 0.8f);
        this.lastTime = time;
        this.lastPosition = position;
    }

    public final void reset() {
        this.rate = ((Double) this.range.getUpper()).doubleValue();
        this.lastTime = -9223372036854775807L;
        this.lastPosition = -9223372036854775807L;
    }

    /**
     * f must be positive. For example, f = 4 gives the range [0, 0.25], and reset then starts rate
     * at 0.25.
     */
    public final void configure(float f) {
        boolean valid = true;
        if (f <= 0.0f) {
            valid = false;
        }
        StringUtils.checkArgument(valid);
        this.range = new Range<>(Double.valueOf(0.0d), Double.valueOf(1.0d / f));
        reset();
    }
}
