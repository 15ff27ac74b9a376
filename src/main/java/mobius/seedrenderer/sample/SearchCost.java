package mobius.seedrenderer.sample;

import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

/**
 * What the surface search spends per column: density evaluations, climbs above the start and
 * cell-height descents. Counted from every sampler thread and read by the sampler validation.
 */
public final class SearchCost {
    // LongAdders keep the per-probe counting cheap when many pool threads search at once.
    private static final LongAdder EVALUATIONS = new LongAdder();
    private static final LongAdder CLIMBS = new LongAdder();
    private static final LongAdder DESCENTS = new LongAdder();
    private static final LongAdder COLUMNS = new LongAdder();

    private SearchCost() {}

    /** One density evaluation made by the search. */
    public static void countEvaluation() {
        EVALUATIONS.increment();
    }

    /** One cell-height step up because the start was still solid. */
    public static void countClimb() {
        CLIMBS.increment();
    }

    /** One step down through air towards the surface. */
    public static void countDescent() {
        DESCENTS.increment();
    }

    /** Closes one column of the margin-bounded search. */
    public static void endColumn() {
        COLUMNS.increment();
    }

    /** Starts a fresh count, so a run reports only its own columns. */
    public static void reset() {
        EVALUATIONS.reset();
        CLIMBS.reset();
        DESCENTS.reset();
        COLUMNS.reset();
    }

    /** One line: the averages per column and the totals they come from. */
    public static String summary() {
        long columns = COLUMNS.sum();
        // Evaluations made outside a closed column (full scans of floating terrain) still count,
        // so the average is over closed columns and the totals show the rest.
        double per = Math.max(1L, columns);
        return String.format(Locale.ROOT,
                "search cost: %.2f evaluations, %.2f climbs, %.2f descents per column over %d columns (%d evaluations)",
                EVALUATIONS.sum() / per, CLIMBS.sum() / per, DESCENTS.sum() / per, columns, EVALUATIONS.sum());
    }
}
