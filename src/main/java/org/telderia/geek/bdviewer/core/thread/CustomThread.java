/*
 * Thread subclass whose constructors all install ThreadHelper's handler, which logs any exception
 * escaping run.
 */
package org.telderia.geek.bdviewer.core.thread;

public class CustomThread extends Thread {


    public CustomThread() {
	super();
	ThreadHelper.addUncaughtExceptionHandler(this);
    }

    public CustomThread(String name) {
	super(name);
	ThreadHelper.addUncaughtExceptionHandler(this);
    }

    public CustomThread(Runnable runnable) {
	super(runnable);
	ThreadHelper.addUncaughtExceptionHandler(this);
    }
}
