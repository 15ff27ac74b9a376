package mobius.seedrenderer.dh;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.LongAdder;

import mobius.seedrenderer.SeedRenderer;

/**
 * Times a share of overworld columns in three phases (surface search, biome lookup, everything
 * after) and logs the averages every {@link #LOG_EVERY} timed columns.
 */
public final class ColumnProfile {
    /** One column in this many is timed, so the clock reads cost almost nothing. */
    private static final int SAMPLE_EVERY = 64;
    /** About 256 full sections' worth of timed columns between log lines. */
    private static final long LOG_EVERY = 16_384;

    private static final LongAdder SAMPLES = new LongAdder();
    private static final LongAdder SURFACE_NANOS = new LongAdder();
    private static final LongAdder BIOME_NANOS = new LongAdder();
    private static final LongAdder REST_NANOS = new LongAdder();

    private ColumnProfile() {}

    /** Whether the column about to be built is one of the timed share. */
    public static boolean sampleThisColumn() {
        return ThreadLocalRandom.current().nextInt(SAMPLE_EVERY) == 0;
    }

    /** Records one timed column's three phases, in nanoseconds. */
    public static void record(long surfaceNanos, long biomeNanos, long restNanos) {
        SURFACE_NANOS.add(surfaceNanos);
        BIOME_NANOS.add(biomeNanos);
        REST_NANOS.add(restNanos);
        SAMPLES.increment();
        // Only the thread whose sample lands on the boundary logs; a racing sum may skip a line.
        if (SAMPLES.sum() % LOG_EVERY == 0) {
            SeedRenderer.LOGGER.info("[colprofile] {}", summary());
        }
    }

    /** The mean time of each phase over the timed columns. */
    public static String summary() {
        double samples = Math.max(1L, SAMPLES.sum());
        return String.format(Locale.ROOT,
                "per column: surface %.2f us, biome %.2f us, blocks and features %.2f us (%d columns timed)",
                SURFACE_NANOS.sum() / samples / 1000.0, BIOME_NANOS.sum() / samples / 1000.0,
                REST_NANOS.sum() / samples / 1000.0, SAMPLES.sum());
    }
}
