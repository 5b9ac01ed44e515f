/*
 * FrameLayout that wraps each key, pre-IME key, shortcut, touch and trackball dispatch in a guard.
 * Errors thrown while child views handle an event are logged and swallowed instead of propagating
 * up the view tree. An OutOfMemoryError also triggers CoreHelper.forceMemoryGc after logging.
 * Whenever something is caught, the method reports the event as not handled.
 */
package org.telderia.geek.bdviewer.gui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.core.logger.Logger;
import org.telderia.geek.bdviewer.core.logger.LoggerBuilder;

public final class ProtectedFrameLayout
		extends FrameLayout {

	private static final Logger LOG = LoggerBuilder
			.getLogger(ProtectedFrameLayout.class.getName());

	/**
	 * @param context
	 */
	public ProtectedFrameLayout(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handledEvent = false;
		try{
			// OutOfMemoryError is caught before Throwable because the more specific catch has to
			// come first; the Throwable clause then covers every other error and exception.
			handledEvent = super.dispatchKeyEvent(event);
		} catch(OutOfMemoryError oom){
			LOG.error("OOM Error while managing key event",oom);
			CoreHelper.forceMemoryGc();
		} catch(Throwable t){
			LOG.error("Error while managing key event",t);
		}
		// Stays false when dispatch threw, so a failed key event counts as unconsumed.
		return handledEvent;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchKeyEventPreIme(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		boolean handledEvent = false;
		try{
			// Same guard for key events dispatched before the input method sees them.
			handledEvent = super.dispatchKeyEventPreIme(event);
		} catch(OutOfMemoryError oom){
			LOG.error("OOM Error while managing key event",oom);
			CoreHelper.forceMemoryGc();
		} catch(Throwable t){
			LOG.error("Error while managing key event",t);
		}
		return handledEvent;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchKeyShortcutEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyShortcutEvent(KeyEvent event) {
		boolean handledEvent = false;
		try{
			// Same guard for keyboard shortcut events.
			handledEvent = super.dispatchKeyShortcutEvent(event);
		} catch(OutOfMemoryError oom){
			LOG.error("OOM Error while managing key event",oom);
			CoreHelper.forceMemoryGc();
		} catch(Throwable t){
			LOG.error("Error while managing key event",t);
		}
		return handledEvent;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handledEvent = false;
		try{
			// If a failure on ACTION_DOWN returns false, Android stops sending the rest of that
			// gesture to this layout.
			handledEvent = super.dispatchTouchEvent(ev);
		} catch(OutOfMemoryError oom){
			LOG.error("OOM Error while managing touch event",oom);
			CoreHelper.forceMemoryGc();
		} catch(Throwable t){
			LOG.error("Error while managing touch event",t);
		}
		return handledEvent;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchTrackballEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		boolean handledEvent = false;
		try{
			// Same guard for trackball motion events, logged with a trackball-specific message.
			handledEvent = super.dispatchTrackballEvent(ev);
		} catch(OutOfMemoryError oom){
			LOG.error("OOM Error while managing trackball event",oom);
			CoreHelper.forceMemoryGc();
		} catch(Throwable t){
			LOG.error("Error while managing trackball event",t);
		}
		return handledEvent;
	}

}
