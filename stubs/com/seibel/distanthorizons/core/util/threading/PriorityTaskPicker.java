// Stand-in for Distant Horizons' PriorityTaskPicker: several executors sharing one pool of threads.
package com.seibel.distanthorizons.core.util.threading;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * One pool of threads shared by its executors: at most the pool's thread count of tasks run at
 * once, and a free thread takes the next task from the first executor, in creation order, that
 * has one waiting.
 */
public class PriorityTaskPicker {

    private final List<Executor> executors = new CopyOnWriteArrayList<>();
    private final Object taskAvailable = new Object();
    private final int threadCount;

    public PriorityTaskPicker(final int threadCount) {
        this.threadCount = threadCount;
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(this::runTasks, "DH-Worker " + i);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** A new executor, picked from after every executor created before it. */
    public Executor createExecutor(final String name) {
        Executor executor = new Executor(name);
        executors.add(executor);
        return executor;
    }

    private void runTasks() {
        while (true) {
            Executor owner = null;
            Runnable task = null;
            synchronized (taskAvailable) {
                while (task == null) {
                    for (Executor executor : executors) {
                        task = executor.queue.poll();
                        if (task != null) {
                            owner = executor;
                            break;
                        }
                    }
                    if (task == null) {
                        try {
                            taskAvailable.wait();
                        } catch (InterruptedException interrupted) {
                            return;
                        }
                    }
                }
                owner.running++;
            }
            try {
                task.run();
            } catch (RuntimeException thrown) {
                // A failed task is reported and the thread stays in the pool.
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thrown);
            } finally {
                synchronized (taskAvailable) {
                    owner.running--;
                    taskAvailable.notifyAll();
                }
            }
        }
    }

    /** One kind of DH work, queued until a shared thread is free for it. */
    public class Executor extends AbstractExecutorService {

        private final String name;
        private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
        /** Guarded by the picker's lock. */
        private int running;
        private volatile boolean shutDown;

        Executor(final String name) {
            this.name = name;
        }

        @Override
        public void execute(final Runnable command) {
            if (shutDown) {
                throw new RejectedExecutionException(name + " executor is shut down");
            }
            queue.add(command);
            synchronized (taskAvailable) {
                taskAvailable.notifyAll();
            }
        }

        /** Tasks waiting for a thread. */
        public int getQueueSize() {
            return queue.size();
        }

        /** The shared pool's thread count. */
        public int getPoolSize() {
            return threadCount;
        }

        @Override
        public void shutdown() {
            shutDown = true;
        }

        @Override
        public List<Runnable> shutdownNow() {
            shutDown = true;
            List<Runnable> waiting = List.copyOf(queue);
            queue.clear();
            return waiting;
        }

        @Override
        public boolean isShutdown() {
            return shutDown;
        }

        @Override
        public boolean isTerminated() {
            synchronized (taskAvailable) {
                return shutDown && queue.isEmpty() && running == 0;
            }
        }

        @Override
        public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
            long deadline = System.nanoTime() + unit.toNanos(timeout);
            synchronized (taskAvailable) {
                while (!isTerminated()) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        return false;
                    }
                    TimeUnit.NANOSECONDS.timedWait(taskAvailable, left);
                }
                return true;
            }
        }
    }
}
