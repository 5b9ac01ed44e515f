/*
 * ListView that can refresh its fast-scroll section index after the adapter's data changes.
 */
package org.telderia.geek.bdviewer.provider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public final class ProviderEntryDialogListView extends ListView {

	public ProviderEntryDialogListView(Context context) {
		super(context);
	}

	public ProviderEntryDialogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProviderEntryDialogListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void invalidateSectionIndexer() {
		// The adapter is notified while fast scroll is off, so the sections are rebuilt before
		// fast scroll is switched back on.
		super.setFastScrollEnabled(false);
		ListAdapter adapter = getAdapter();
		BaseAdapter baseAdapter = null;
		// The adapter, or the one it wraps, must be a BaseAdapter, or the cast fails.
		if (adapter instanceof WrapperListAdapter) {
			baseAdapter = (BaseAdapter) ((WrapperListAdapter) adapter)
					.getWrappedAdapter();
		} else {
			baseAdapter = (BaseAdapter) adapter;
		}
		baseAdapter.notifyDataSetChanged();
		super.setFastScrollEnabled(true);

		int w = getWidth();
		int h = getHeight();
		// Reporting the unchanged size reruns size-dependent setup without resizing the view.
		super.onSizeChanged(w, h, w, h);
	}
}
