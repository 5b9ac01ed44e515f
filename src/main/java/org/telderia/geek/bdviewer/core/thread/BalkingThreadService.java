/*
 * Runs tasks one at a time on a single dedicated thread, which is started lazily by the first
 * pushTask. Pending tasks sit in an insertion-ordered map keyed by getKey. Pushing a key that is
 * already pending replaces that task but keeps its place, while a task already taken by the worker
 * is unaffected. The worker takes the oldest entry and calls beforeStart then run, and it waits on
 * the map while the map is empty. shutdownNow marks the service and interrupts the thread, after
 * which pushes are ignored.
 */
package org.telderia.geek.bdviewer.core.thread;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class BalkingThreadService implements Runnable {

    private static final Logger LOG = LoggerBuilder.getLogger(BalkingThreadService.class.getName());
    private final Map<String,BalkableTask> tasks = new LinkedHashMap<String,BalkableTask>();
    private final String name;
    private final Thread thread;
    
    private volatile boolean shutdowned = false;
    private volatile boolean started = false;
    private volatile boolean taskIsRunning = false;

    BalkingThreadService(String name, int priority) {
	this.name = name;
	// Raises the group cap first because Thread.setPriority is silently limited to the thread
	// group's maximum priority.
	ThreadHelper.updateCurrentThreadGroupPriority(priority);
	thread = new CustomThread(this);
	thread.setName(name);
	thread.setPriority(priority);
    }

    public void pushTask(BalkableTask task) {
	synchronized (tasks) {
	    if (!shutdowned) {
	    // Checked under the map lock so the thread is started exactly once.
	    if (!started) {
		started = true;
		thread.start();
	    }
		tasks.put(task.getKey(), task);
		tasks.notify();
	    }
	}
    }

    public int getEventCount() {
	synchronized (tasks) {
	    return tasks.size();
	}
    }

    public void run() {
	while(!Thread.currentThread().isInterrupted()) {
	    BalkableTask firstTask = null;
	    synchronized (tasks) {
		if (tasks.size() > 0) {
		    Iterator<String> iterator = tasks.keySet().iterator();
		    String firstKey = iterator.next();
		    firstTask = tasks.get(firstKey);
		    iterator.remove();
		}
	    }

	    if (firstTask != null) {
		try {
		    taskIsRunning = true;
		    firstTask.beforeStart();
		    firstTask.run();
		} catch (Throwable e) {
		    LOG.error(name + " error while executing task.",e);
		    // Any failure from a task interrupts the worker, so the loop exits and no later task
		    // runs on this thread.
		    Thread.currentThread().interrupt();
		} finally {
		    taskIsRunning = false;
		}
	    }

	    if(!Thread.currentThread().isInterrupted()) {
		synchronized (tasks) {
		    // The emptiness check happens under the same lock as pushTask, so a push made after
		    // the task was taken is not missed before waiting.
		    if (tasks.size() == 0) {
			try {
			    tasks.wait();
			} catch (InterruptedException e) {
			    LOG.error(name + " event sender thread was interrupted.");
			    Thread.currentThread().interrupt();
			}
		    }
		}	
	    }

	}
    }

    public void shutdownNow() {
	shutdowned = true;
	thread.interrupt();
    }

    public boolean isShutdown() {
	return shutdowned;
    }

    public boolean isTaskRunning() {
	return taskIsRunning;
    }
}
