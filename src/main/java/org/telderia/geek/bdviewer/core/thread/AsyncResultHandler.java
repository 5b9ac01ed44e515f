/*
 * Holds one value handed over by set, plus a flag recording that set has been called.
 */
package org.telderia.geek.bdviewer.core.thread;

public class AsyncResultHandler<T> {

    private boolean done = false;

    private T data;

    public void set(T data) {
	this.data = data;
	this.done = true;
    }

    public boolean isDone() {
	return done;
    }

    public T get() {
	return data;
    }
}
