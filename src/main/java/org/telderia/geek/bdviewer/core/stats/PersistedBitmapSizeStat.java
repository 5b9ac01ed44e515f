/*
 * Extends the size stat by restoring its sum and count from SharedPreferences when built, and by
 * scheduling a background write after every addFail and addSuccess. Writes go through a
 * low-priority balking service, and every write task uses the same key. Several pending saves
 * therefore collapse into one, which reads the latest values when it runs. pause and stop shut
 * that service down; resume builds a new one if needed.
 */
package org.telderia.geek.bdviewer.core.stats;

import android.content.SharedPreferences;

import org.telderia.geek.bdviewer.core.thread.BalkableTask;
import org.telderia.geek.bdviewer.core.thread.BalkingThreadService;
import org.telderia.geek.bdviewer.core.thread.ThreadHelper;

public final class PersistedBitmapSizeStat extends BitmapSizeStat {

	private static final String BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME = "Bitmap Stats Persist Service ";
	
	private final SharedPreferences preference;
	
	private BalkingThreadService bitmapStatsPersistThreadService = null;
	
	private final String cumulatedPropertyName;
	private final String countPropertyName;
	
	public PersistedBitmapSizeStat(String name, SharedPreferences preference, String cumulatedProperyName, String countPropertyName) {
		super();
		this.preference = preference;
		this.bitmapStatsPersistThreadService = ThreadHelper.createLowPriorityBalkingThreadService(BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME + name);
		
		this.cumulatedPropertyName = cumulatedProperyName;
		this.countPropertyName = countPropertyName;
		
		long bitmapStatCumulated = preference.getLong(cumulatedPropertyName, 0);
		long bitmapStatCount = preference.getLong(countPropertyName, 0);
		// Missing preferences default to 0 and 0, which leaves the stat empty.
		init(bitmapStatCumulated, bitmapStatCount);
	}
	
	
	@Override
	public synchronized void addFail(long element) {
		super.addFail(element);
		save(preference);
	}
	
	@Override
	public synchronized void addSuccess(long element) {
		super.addSuccess(element);
		// Saves even when the success was not recorded by the parent.
		save(preference);
	}


	private void save(SharedPreferences preference) {
		// After pause or stop, saves are dropped until resume replaces the service.
		if ((bitmapStatsPersistThreadService != null) && !bitmapStatsPersistThreadService.isShutdown()) {
			bitmapStatsPersistThreadService.pushTask(new BitmapStatsPersistTask());
		}
	}
	
	
	@Override
	public void pause() {
		super.pause();
		BalkingThreadService tempBitmapStatsPersistThreadService = bitmapStatsPersistThreadService;
		if (tempBitmapStatsPersistThreadService != null) {
			tempBitmapStatsPersistThreadService.shutdownNow();
		}
	}
	
	@Override
	public void resume() {
		super.resume();
		BalkingThreadService tempBitmapStatsPersistThreadService = bitmapStatsPersistThreadService;
		// A shut-down service ignores pushTask, so a new one is created in that case as well as
		// when none exists.
		if ((tempBitmapStatsPersistThreadService == null) || tempBitmapStatsPersistThreadService.isShutdown()) {
			bitmapStatsPersistThreadService = ThreadHelper.createLowPriorityBalkingThreadService(BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME);
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (bitmapStatsPersistThreadService != null) {
			bitmapStatsPersistThreadService.shutdownNow();
		}
	}
	
	/**
	 * Reads the sum and count when it runs, not when it is queued, so a replaced pending task
	 * loses nothing; commit writes synchronously on the worker thread.
	 */
	private final class BitmapStatsPersistTask extends BalkableTask {
		@Override
		public void run() {
			SharedPreferences.Editor edit = preference.edit();
			edit.putLong(cumulatedPropertyName, getCummulated());
			edit.putLong(countPropertyName, getCount());
			edit.commit();
		}
		
		@Override
		public String getKey() {
			// A constant key means a save still waiting in the queue is replaced by a newer one
			// instead of being queued twice.
			return BITMAP_STATS_PERSIST_THREAD_SERVICE_NAME;
		}
	}
}
