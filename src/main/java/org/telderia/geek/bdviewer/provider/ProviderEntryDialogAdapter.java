/*
 * List adapter for a dialog that highlights one row and feeds a fast-scroll index built from the
 * first letter of each row's "key" value. The letter index is rebuilt on construction and on every
 * notifyDataSetChanged, so the sections follow the current data.
 */
package org.telderia.geek.bdviewer.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telderia.geek.bdviewer.core.CoreHelper;

public final class ProviderEntryDialogAdapter extends SimpleAdapter implements
		SectionIndexer {

	private final Context context;

	private int position;

	/**
	 * Maps each upper-cased first letter to the first row that starts with it; quickAccessPosition
	 * holds the letters in order of first appearance.
	 */
	private final Map<String, Integer> quickAccess = new HashMap<String, Integer>();
	private String[] quickAccessPosition;

	public ProviderEntryDialogAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		generateQuickAccessMap();
	}

	@Override
	public void notifyDataSetChanged() {
		generateQuickAccessMap();
		super.notifyDataSetChanged();
	}

	private void generateQuickAccessMap() {

		quickAccess.clear();

		List<String> quickAccessPositionList = new ArrayList<String>();

		// Example: keys "apple", "Avocado", "banana" give sections A and B, with A at row 0 and B
		// at row 2. Rows with a null or empty key get no section.
		for (int i = 0; i < getCount(); i++) {

			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) getItem(i);

			String name = map.get("key");

			if (name != null && name.length() > 0) {
				name = name.substring(0, 1);
				name = name.toUpperCase();
				if (quickAccess.get(name) == null) {
					quickAccess.put(name, i);
					quickAccessPositionList.add(name);
				}
			}
		}

		quickAccessPosition = quickAccessPositionList
				.toArray(new String[] {});
	}

	void setPosition(int position) {
		this.position = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View returnView = super.getView(position, convertView, parent);

		// Highlight the current item
		if (position == this.position) {
			returnView.setBackgroundColor(CoreHelper.getTextColorFromTheme(
					context, 79));
		} else {
			// Recycled views must be reset here, or the highlight would show up again on other
			// rows.
			returnView.setBackgroundColor(0);
		}
		return returnView;
	}

	@Override
	public int getPositionForSection(int section) {
		int pos = -1;

		if (section >= 0 && section < quickAccessPosition.length) {
			String item = quickAccessPosition[section];
			if (item != null) {
				pos = quickAccess.get(item);
			}
		}
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {

		int section = -1;

		if (position >= 0 && position < getCount()) {

			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) getItem(position);

			String name = map.get("key");

			if (name != null && name.length() > 0) {

				name = name.substring(0, 1);
				name = name.toUpperCase();

				// Binary search is correct only when the letters were first seen in ascending
				// order, as with sorted keys; a letter that is not found gives a negative value.
				section = Arrays.binarySearch(quickAccessPosition, name);
			}
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return quickAccessPosition;
	}
}
