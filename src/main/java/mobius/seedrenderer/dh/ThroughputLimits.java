package mobius.seedrenderer.dh;

import mobius.seedrenderer.config.SeedGenConfig;

/**
 * The limits SeedGen sets on Distant Horizons' world generation, scaled from DH's own by the
 * player's {@link SeedGenConfig.Throughput} preset.
 *
 * <p>The DH mixins of {@code mobius.seedrenderer.mixin.dh} hand DH's own bounds to these methods
 * and use what comes back.
 */
public final class ThroughputLimits {
    /** In full detail, how many detail levels above single blocks SeedGen generates directly. */
    public static final int MAX_DETAIL_ABOVE_BLOCK = 0;

    /** DH's own bounds, as its code holds them; the mixins receive the same values from DH. */
    static final int DH_QUEUED_REQUESTS_PER_THREAD = 20;
    static final int DH_TASKS_IN_PROGRESS_PER_THREAD = 1;
    static final long DH_RENDER_TASK_BUDGET_NANOS = 4_000_000L;

    /**
     * Read once, when DH or the bind first asks, so DH's limits hold for the whole run; the
     * settings screen says a change takes effect after a restart.
     */
    private static final SeedGenConfig.Throughput PRESET = SeedGenConfig.get().throughput;

    private ThroughputLimits() {
    }

    /** DH's bound on waiting world-gen requests per thread, scaled by the preset's queue scale. */
    public static int queuedRequestsPerThread(final int dhBound) {
        return dhBound * PRESET.queueScale;
    }

    /** DH's bound on world-gen tasks in progress, scaled by the preset's in-flight scale. */
    public static int tasksInProgress(final int dhBound) {
        return dhBound * PRESET.inFlightScale;
    }

    /** How long the render thread may spend on DH's queued tasks per frame, in nanoseconds. */
    public static long renderTaskBudgetNanos(final long dhBudgetNanos) {
        return dhBudgetNanos * PRESET.renderBudgetScale;
    }

    /** One line saying what the preset makes of DH's limits. */
    public static String summary() {
        return PRESET + ": " + queuedRequestsPerThread(DH_QUEUED_REQUESTS_PER_THREAD)
                + " world-gen requests queued per thread (DH " + DH_QUEUED_REQUESTS_PER_THREAD + "), "
                + tasksInProgress(DH_TASKS_IN_PROGRESS_PER_THREAD)
                + " tasks in progress per thread (DH " + DH_TASKS_IN_PROGRESS_PER_THREAD + "), "
                + renderTaskBudgetNanos(DH_RENDER_TASK_BUDGET_NANOS) / 1_000_000L
                + " ms of render-thread tasks per frame (DH " + DH_RENDER_TASK_BUDGET_NANOS / 1_000_000L
                + "), render priority " + PRESET.renderPriority
                // DH runs render and world-gen work on one shared pool in a fixed order, with no
                // setting to weigh one against the other.
                + " not applied (this Distant Horizons has no render-versus-world-gen priority)";
    }
}
