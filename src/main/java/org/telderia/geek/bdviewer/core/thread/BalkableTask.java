package org.telderia.geek.bdviewer.core.thread;

/**
 * Task run by a {@link BalkingThreadService}: a pending task is replaced by a new task with the same key.
 *
 */
public abstract class BalkableTask implements Runnable {

	/**
	 * @return Key of the task; pending tasks with the same key are replaced.
	 */
	public abstract String getKey();

	/**
	 * Called by the worker thread just before {@link #run()}.
	 */
	public void beforeStart() {
		// Nothing by default
	}
}
