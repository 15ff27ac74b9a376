// Stand-in for Distant Horizons' GLProxy (2.4.x): the queue of tasks run on the render thread.
package com.seibel.distanthorizons.core.render.glObject;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Work other threads hand to the render thread, run a few milliseconds' worth per frame. Only the mixin
 * checks read this stand-in, so nothing here fills the queue.
 */
public class GLProxy {

    private final ConcurrentLinkedQueue<Runnable> renderThreadRunnableQueue = new ConcurrentLinkedQueue<>();

    /** Runs queued tasks, in order, until the queue is empty or 4 ms have passed. */
    public void runRenderThreadTasks() {
        long deadline = System.nanoTime() + 4_000_000L;
        Runnable task;
        while (System.nanoTime() < deadline && (task = renderThreadRunnableQueue.poll()) != null) {
            task.run();
        }
    }
}
