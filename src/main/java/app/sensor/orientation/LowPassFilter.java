package app.sensor.orientation;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * Smooths a fixed number of values: each call moves the kept values alpha of the way towards the
 * new ones. Reset from the main thread while the GL thread filters, so its methods synchronize.
 */
public final class LowPassFilter {

    private final float alpha;
    private final int size;
    /**
     * Null until the first call after construction or reset().
     */
    private float[] kept;

    public LowPassFilter(float alpha, int size) {
        this.alpha = alpha;
        this.size = size;
    }

    /**
     * After the first call this returns the kept array itself, so the next call changes it. values
     * needs at least size entries.
     */
    public final synchronized float[] filter(float[] values) {
        Intrinsics.checkParameterIsNotNull(values, "values");
        // The first values pass through as they are and become the start of the smoothing.
        if (kept == null) {
            // A shorter first array is padded with zeros up to size.
            kept = Arrays.copyOf(values, size);
            return values;
        }
        for (int i = 0; i < size; i++) {
            // With alpha 0.1, a kept 0 and a value of 0.5 become 0.05.
            kept[i] += alpha * (values[i] - kept[i]);
        }
        return kept;
    }

    public final synchronized void reset() {
        kept = null;
    }

}
