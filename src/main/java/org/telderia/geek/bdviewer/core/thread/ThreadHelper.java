/*
 * Static factories for worker threads at three priority levels: Thread.MIN_PRIORITY, 8 and
 * Thread.NORM_PRIORITY. They build balking services directly. Single, scheduled and fixed-size
 * executors are built through CustomThreadFactory, so their threads carry the name prefix, the
 * priority and the logging handler. Helpers also raise thread-group priority caps and install a
 * logging uncaught-exception handler on a given thread.
 */
package org.telderia.geek.bdviewer.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ThreadHelper {

    private static final Logger LOG = LoggerBuilder.getLogger(ThreadHelper.class.getName());

    public final static BalkingThreadService createLowPriorityBalkingThreadService(String name) {
	return createBalkingThreadService(name, Thread.MIN_PRIORITY);
    }

    public final static BalkingThreadService createHighPriorityBalkingThreadService(String name) {
	// Priority 8 sits between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10).
	return createBalkingThreadService(name, 8);
    }
    
    public final static BalkingThreadService createStandardPriorityBalkingThreadService(String name) {
	return createBalkingThreadService(name, Thread.NORM_PRIORITY);
    }

    public final static ScheduledExecutorService createLowPrioritySingleThreadScheduledExecutorService(String name) {
	return createSingleThreadScheduledExecutorService(name, Thread.MIN_PRIORITY);
    }
    
    public final static ScheduledExecutorService createHighPrioritySingleThreadScheduledExecutorService(String name) {
	return createSingleThreadScheduledExecutorService(name, 8);
    }
    
    public final static ScheduledExecutorService createStandardPrioritySingleThreadScheduledExecutorService(String name) {
	return createSingleThreadScheduledExecutorService(name, Thread.NORM_PRIORITY);
    }
    
    public final static ExecutorService createLowPrioritySingleThreadExecutorService(String name) {
	return createSingleThreadExecutorService(name, Thread.MIN_PRIORITY);
    }

    public final static ExecutorService createHighPrioritySingleThreadExecutorService(String name) {
	return createSingleThreadExecutorService(name, 8);
    }
    
    public final static ExecutorService createStandardPrioritySingleThreadExecutorService(String name) {
	return createSingleThreadExecutorService(name, Thread.NORM_PRIORITY);
    }
    
    public final static ExecutorService createLowPriorityMultiThreadExecutorService(String name, int threadCount) {
	return createMultiThreadExecutorService(name, threadCount, Thread.MIN_PRIORITY);
    }

    public final static ExecutorService createHighPriorityMultiThreadExecutorService(String name, int threadCount) {
	return createMultiThreadExecutorService(name, threadCount, 8);
    }
    
    public final static ExecutorService createStandardPriorityMultiThreadExecutorService(String name, int threadCount) {
	return createMultiThreadExecutorService(name, threadCount, Thread.NORM_PRIORITY);
    }


    /**
     * The service's thread is created here but only started by its first pushTask.
     */
    private final static BalkingThreadService createBalkingThreadService(String name, int priority) {
	return new BalkingThreadService(name, priority);
    }

    private final static ExecutorService createSingleThreadExecutorService(String name, int priority) {
	// A single-thread executor runs submitted tasks one after another in submission order.
	return Executors.newSingleThreadExecutor(new CustomThreadFactory(priority, name));
    }

    private static ScheduledExecutorService createSingleThreadScheduledExecutorService(String name, int priority) {
	// A scheduled pool with one core thread, so delayed and periodic tasks run one at a time.
	return Executors.newScheduledThreadPool(1, new CustomThreadFactory(priority, name));
    }


    private final static ExecutorService createMultiThreadExecutorService(String name, int threadCount, int priority) {
	// threadCount must be positive, as Executors.newFixedThreadPool throws
	// IllegalArgumentException otherwise.
	return Executors.newFixedThreadPool(threadCount, new CustomThreadFactory(priority, name));
    }

    /**
     * Only ever raises the cap, so earlier callers needing higher priorities are not lowered.
     */
    public final static void updateCurrentThreadGroupPriority(int priority) {
	ThreadGroup group = Thread.currentThread().getThreadGroup();
	if (group != null) {
	    if (group.getMaxPriority() < priority) {
		group.setMaxPriority(priority);
	    }
	}
    }

    /**
     * The group cap is raised before setPriority; otherwise the requested priority would be
     * clipped to the group maximum.
     */
    public final static void setCurrentThreadPriority(int priority) {
	updateCurrentThreadGroupPriority(priority);
	Thread.currentThread().setPriority(priority);
    }

    public final static void addUncaughtExceptionHandler(Thread thread) {
	// Each call installs a new handler that only logs; the thread still terminates after the
	// exception.
	thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	    public void uncaughtException(Thread thread, Throwable ex) {
		LOG.error("Uncaught Exception", ex);
	    }
	});
    }
}
