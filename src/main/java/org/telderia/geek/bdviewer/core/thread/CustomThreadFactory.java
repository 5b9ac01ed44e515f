/*
 * Wraps the default executor thread factory so each thread it makes gets a name prefix, a fixed
 * priority, and one shared handler that logs uncaught exceptions.
 */
package org.telderia.geek.bdviewer.core.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

final class CustomThreadFactory implements ThreadFactory {

    private static final Logger LOG = LoggerBuilder.getLogger(CustomThreadFactory.class.getName());

    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final int priority;
    private final String name;
    private final static Thread.UncaughtExceptionHandler handler = new CustomUncaughtExceptionHandler();

    CustomThreadFactory(int priority, String name) {
	this.priority = priority;
	this.name = name;
    }

    public Thread newThread(Runnable r) {
	// Raises the current thread group's cap first, since setPriority cannot exceed the group
	// maximum.
	ThreadHelper.updateCurrentThreadGroupPriority(priority);
	Thread thread = defaultFactory.newThread(r);
	String defaultName = thread.getName();
	// A prefix "Loader" with default name "pool-1-thread-1" gives "Loader-pool-1-thread-1".
	thread.setName(name + "-" + defaultName);
	thread.setPriority(priority);
	thread.setUncaughtExceptionHandler(handler);
	return thread;
    }

    private final static class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	public void uncaughtException(Thread thread, Throwable e) {
	    LOG.error("catch uncaught Exception", e);
	}
	
    }
}
