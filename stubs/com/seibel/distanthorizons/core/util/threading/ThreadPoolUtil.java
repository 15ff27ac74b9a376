// Stand-in for Distant Horizons' ThreadPoolUtil: the shared task picker and its world-gen executor.
package com.seibel.distanthorizons.core.util.threading;

/** DH's thread pools, set up once as DH starts. */
public final class ThreadPoolUtil {

    private static PriorityTaskPicker taskPicker;
    private static PriorityTaskPicker.Executor worldGenExecutor;

    private ThreadPoolUtil() {
    }

    /**
     * Creates the pool with DH's default thread count (half the processors, rounded up, at least
     * one); calling it again keeps the pool there is.
     */
    public static synchronized void setupThreadPools() {
        if (taskPicker != null) {
            return;
        }
        int processors = Runtime.getRuntime().availableProcessors();
        taskPicker = new PriorityTaskPicker(Math.max(1, Math.min(processors, (int) Math.ceil(processors * 0.5))));
        worldGenExecutor = taskPicker.createExecutor("World Gen");
    }

    /** The executor world generators run on; null before {@link #setupThreadPools()}. */
    public static synchronized PriorityTaskPicker.Executor getWorldGenExecutor() {
        return worldGenExecutor;
    }
}
