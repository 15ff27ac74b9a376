package mobius.seedrenderer.dh;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * How deep Distant Horizons' world-gen queue is and how busy its threads are, for the [dhstats]
 * line.
 *
 * <p>DH's world-gen executor is probed through its classes, as {@link FastDistantTerrain} probes
 * them, so the figures need nothing applied to DH. Where the DH mixins apply, the queue mixin adds
 * the queue's own waiting and in-progress counts each time DH asks whether it is busy.
 */
public final class QueueDepthProbe {
    private static final String THREAD_POOLS = "com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil";
    /** DH names all of its threads with this prefix (DhApi.isDhThread relies on it). */
    private static final String DH_THREAD_PREFIX = "DH-";

    private static final AtomicLong QUEUE_SAMPLES = new AtomicLong();
    private static final AtomicLong WAITING_TOTAL = new AtomicLong();
    private static final AtomicLong IN_PROGRESS_TOTAL = new AtomicLong();
    private static final AtomicInteger PEAK_WAITING = new AtomicInteger();
    private static final AtomicInteger PEAK_QUEUED = new AtomicInteger();
    private static final AtomicLong THREAD_SAMPLES = new AtomicLong();
    private static final AtomicLong BUSY_TOTAL = new AtomicLong();

    /** DH's executor getter, queue size and pool size; empty when DH has no such executor. */
    private static final Method[] EXECUTOR_METHODS = resolve();

    private QueueDepthProbe() {
    }

    /** Called from DH's queue with its waiting and in-progress task counts. */
    public static void observeQueue(final int waiting, final int inProgress) {
        QUEUE_SAMPLES.incrementAndGet();
        WAITING_TOTAL.addAndGet(waiting);
        IN_PROGRESS_TOTAL.addAndGet(inProgress);
        PEAK_WAITING.accumulateAndGet(waiting, Math::max);
    }

    /** The world-gen executor's queue now, and the queue's own counts when the mixin reports them. */
    public static String summary() {
        int[] executor = probeExecutor();
        StringBuilder line = new StringBuilder("dhQueue ");
        if (executor == null) {
            line.append("executor unavailable");
        } else {
            int peak = PEAK_QUEUED.accumulateAndGet(executor[0], Math::max);
            line.append(executor[0]).append(" queued on the world-gen executor (peak ").append(peak).append(')');
        }
        long samples = QUEUE_SAMPLES.get();
        if (samples > 0) {
            line.append(", waiting avg ").append(WAITING_TOTAL.get() / samples)
                    .append(" peak ").append(PEAK_WAITING.get())
                    .append(", in progress avg ").append(IN_PROGRESS_TOTAL.get() / samples);
        }
        return line.toString();
    }

    /** How many of DH's threads are running now, against its world-gen pool size. */
    public static String threadUsage() {
        int running = 0;
        int total = 0;
        // No stack frames are captured, so this stays cheap enough for every report.
        for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false, 0)) {
            if (thread != null && thread.getThreadName().startsWith(DH_THREAD_PREFIX)) {
                total++;
                if (thread.getThreadState() == Thread.State.RUNNABLE) {
                    running++;
                }
            }
        }
        long samples = THREAD_SAMPLES.incrementAndGet();
        long busyTotal = BUSY_TOTAL.addAndGet(running);
        int[] executor = probeExecutor();
        return "dhThreads " + running + " of " + total + " running (avg "
                + String.format(Locale.ROOT, "%.1f", (double) busyTotal / samples) + ")"
                + (executor == null ? "" : ", world-gen pool " + executor[1]);
    }

    /** The executor's queue size and pool size, or null when DH has no world-gen executor yet. */
    private static int[] probeExecutor() {
        if (EXECUTOR_METHODS.length == 0) {
            return null;
        }
        try {
            Object executor = EXECUTOR_METHODS[0].invoke(null);
            if (executor == null) {
                return null;
            }
            return new int[] {(Integer) EXECUTOR_METHODS[1].invoke(executor), (Integer) EXECUTOR_METHODS[2].invoke(executor)};
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    private static Method[] resolve() {
        try {
            Method getter = Class.forName(THREAD_POOLS, false, QueueDepthProbe.class.getClassLoader())
                    .getMethod("getWorldGenExecutor");
            Class<?> executor = getter.getReturnType();
            return new Method[] {getter, executor.getMethod("getQueueSize"), executor.getMethod("getPoolSize")};
        } catch (ReflectiveOperationException | LinkageError absent) {
            return new Method[0];
        }
    }
}
