/*
 * Keeps a running average of reported sizes over a window of at most MAX_COUNT samples and uses it
 * to shrink requested bitmap dimensions. Failures add the size as given; successes add 1.35 times
 * the size, and only when that beats the current average. Both kinds are forwarded to an optional
 * root stat. The compute methods scale a width or height so that width times height at the same
 * aspect ratio stays near the average, reduced by a tolerance. They only do this once more than
 * MIN_COUNT samples exist and the stat is active.
 */
package org.telderia.geek.bdviewer.core.stats;

public class BitmapSizeStat {

	private static final double TOLERANCE_MAX = 0.2d;
	private static final double TOLERANCE = 0.085d;
	private static final int MAX_COUNT = 50;
	private static final int MIN_COUNT = 3;

	private static final double SUCCESS_RATIO = 1.35d;

	private long cummulated;

	private long count;

	private BitmapSizeStat root;

	private boolean isActive = true;

	public BitmapSizeStat() {
		init(0,0);
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setRootBitmapSizeStat(BitmapSizeStat root) {
		this.root = root;
	}

	protected synchronized void init(long cummulated, long count) {
		this.cummulated = cummulated;
		this.count = count;
	}


	public synchronized void addFail(long element) {
		this.cummulated += element;
		count++;
		if (count > MAX_COUNT) {
			// Folds the sum back to a MAX_COUNT-sample window while keeping the average: count 51
			// with sum 5100 becomes count 50 with sum 5000.
			cummulated = (long)((cummulated / (double)count) * MAX_COUNT);
			count = MAX_COUNT;
		}

		if (root != null) {
			root.addFail(element);
		}
	}

	public synchronized void addSuccess(long element) {
		long compute = compute();
		long newSize = (long) (element * SUCCESS_RATIO);

		// With no samples compute() returns -1, so a success never seeds the stat; only failures
		// can. Element 100 gives 135, which is recorded only if the average is below 135.
		if ((compute > 0) && newSize > compute) {
			this.cummulated += newSize;

			count++;
			if (count > MAX_COUNT) {
				cummulated = (long)((cummulated / (double)count) * MAX_COUNT);
				count = MAX_COUNT;
			}

			if (root != null) {
				// The root receives the raw element and applies the 1.35 ratio against its own
				// average.
				root.addSuccess(element);
			}
		}
	}

	public synchronized long compute() {
		return count > 0 ? cummulated / count : -1;
	}

	public int computeMaxHeight(int currentWidth, int currentHeight) {
		if ((count > MIN_COUNT) && isActive) {
			// Tolerance is 0.085 at 4 samples and 0.17 at 5, and is capped at 0.2 from 6 on.
			double tolerance = TOLERANCE * (count - MIN_COUNT);
			tolerance = Math.min(TOLERANCE_MAX, tolerance);

			// With average 1,000,000, tolerance 0.2, height 2000 and width 1000, this gives
			// sqrt(1,600,000) = 1264. The matching width of 632 yields a product of about 800,000.
			int computedHeight = (int) Math.sqrt((compute() * (1-tolerance) * currentHeight) / currentWidth);
			currentHeight = Math.min(computedHeight, currentHeight);
		}
		return currentHeight;
	}

	public int computeMaxWidth(int currentWidth, int currentHeight) {
		if ((count > MIN_COUNT) && isActive) {
			double tolerance = TOLERANCE * (count - MIN_COUNT);
			tolerance = Math.min(TOLERANCE_MAX, tolerance);

			int computedWidth = (int) Math.sqrt((compute() * (1-tolerance) * currentWidth) / currentHeight);
			currentWidth = Math.min(computedWidth, currentWidth);
		}
		return currentWidth;
	}


	protected long getCummulated() {
		return cummulated;
	}

	protected long getCount() {
		return count;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void stop() {
	}
}
