package mobius.seedrenderer.sample;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Checks the margin-bounded surface search against the full top-down scan on a share of columns:
 * how often the two disagree and by how many blocks.
 *
 * <p>One column in {@code -Dseedrenderer.marginCheckEvery} is checked; 1 checks every column, 0
 * none. A check costs a full scan, so in play the default is one in 1024; a sampler validation run
 * ({@code -Dseedrenderer.validate}) checks one in 8 so its report has figures to give.
 */
public final class MarginCheck {
    private static final int EVERY = Integer.getInteger("seedrenderer.marginCheckEvery",
            System.getProperty("seedrenderer.validate") != null ? 8 : 1024);

    private static final LongAdder CHECKED = new LongAdder();
    private static final LongAdder DIFFERING = new LongAdder();
    private static final LongAdder TOTAL_ERROR = new LongAdder();
    private static final AtomicLong WORST = new AtomicLong();

    private MarginCheck() {}

    /** Whether the column being searched now is one of the checked share. */
    public static boolean sampleThisColumn() {
        return EVERY > 0 && ThreadLocalRandom.current().nextInt(EVERY) == 0;
    }

    /** Records the margin-bounded result against the full scan's for one column. */
    public static void record(int bounded, int full) {
        int error = Math.abs(bounded - full);
        CHECKED.increment();
        if (error != 0) {
            DIFFERING.increment();
            TOTAL_ERROR.add(error);
            WORST.accumulateAndGet(error, Math::max);
        }
    }

    /** Starts a fresh count, so a run reports only its own columns. */
    public static void reset() {
        CHECKED.reset();
        DIFFERING.reset();
        TOTAL_ERROR.reset();
        WORST.set(0);
    }

    /** One line: checked columns, the share that differs, and the mean and worst miss. */
    public static String summary() {
        long checked = CHECKED.sum();
        long differing = DIFFERING.sum();
        return String.format(Locale.ROOT,
                "margin check: %d of %d checked columns differ from the full scan (%.1f%%), mean miss %.2f, worst %d blocks",
                differing, checked, 100.0 * differing / Math.max(1L, checked),
                (double) TOTAL_ERROR.sum() / Math.max(1L, differing), WORST.get());
    }
}
