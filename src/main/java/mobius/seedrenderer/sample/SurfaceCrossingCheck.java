package mobius.seedrenderer.sample;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Measures how far the linear crossing estimate between a solid and an air sample lands from the
 * binary search's answer. Each check runs the binary search as well, so it is off in play unless
 * {@code -Dseedrenderer.checkCrossing=true}, and on by default in a sampler validation run
 * ({@code -Dseedrenderer.validate}).
 */
public final class SurfaceCrossingCheck {
    /** Whether the search hands its brackets here. */
    public static final boolean ENABLED = Boolean.parseBoolean(System.getProperty("seedrenderer.checkCrossing",
            String.valueOf(System.getProperty("seedrenderer.validate") != null)));

    private static final LongAdder CHECKED = new LongAdder();
    private static final LongAdder EXACT = new LongAdder();
    private static final LongAdder TOTAL_ERROR = new LongAdder();
    private static final AtomicLong WORST = new AtomicLong();

    private SurfaceCrossingCheck() {}

    /**
     * Records one bracket: [solidY] is solid with [solidDensity], [airY] is air with [airDensity],
     * and [searched] is the highest solid block the binary search found between them.
     */
    public static void record(int solidY, int airY, double solidDensity, double airDensity, double threshold, int searched) {
        int error = Math.abs(linearEstimate(solidY, airY, solidDensity, airDensity, threshold) - searched);
        CHECKED.increment();
        if (error == 0) {
            EXACT.increment();
        }
        TOTAL_ERROR.add(error);
        WORST.accumulateAndGet(error, Math::max);
    }

    /** The crossing where the straight line between the two samples meets the threshold, rounded down. */
    static int linearEstimate(int solidY, int airY, double solidDensity, double airDensity, double threshold) {
        double span = solidDensity - airDensity;
        // Without a falling slope the line gives nothing better than the solid sample.
        if (span <= 0.0) {
            return solidY;
        }
        return solidY + (int) Math.floor((solidDensity - threshold) / span * (airY - solidY));
    }

    /** Starts a fresh count, so a run reports only its own brackets. */
    public static void reset() {
        CHECKED.reset();
        EXACT.reset();
        TOTAL_ERROR.reset();
        WORST.set(0);
    }

    /** One line: brackets checked, the share the estimate got exactly, and its mean and worst miss. */
    public static String summary() {
        if (!ENABLED) {
            return "crossing check: off (-Dseedrenderer.checkCrossing=true turns it on)";
        }
        long checked = CHECKED.sum();
        return String.format(Locale.ROOT,
                "crossing check: %d brackets, linear estimate exact in %.1f%%, mean miss %.2f, worst %d blocks",
                checked, 100.0 * EXACT.sum() / Math.max(1L, checked),
                (double) TOTAL_ERROR.sum() / Math.max(1L, checked), WORST.get());
    }
}
