/*
 * Feeds a list of option groups into an expandable list view: each group becomes a header row and
 * each of its options a child row. Both kinds of row are built by one shared routine from a title
 * and description pair. The adapter keeps the caller's list itself rather than a copy, and reads
 * groups and options from it on every call. Row views are recycled through a holder kept in each
 * view's tag.
 */
package org.telderia.geek.bdviewer.gui.option;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;

/**
 * Adapter showing {@link OptionGroup}s and their {@link Option}s in an expandable list view.
 */
public final class ExpandableOptionAdapter extends BaseExpandableListAdapter {
	/** The option groups. */
	private final List<OptionGroup> groups;

	/** The layout inflater created from context. */
	private final LayoutInflater inflater;

	/** The text color used for descriptions. */
	private final int textColor;

	public ExpandableOptionAdapter(final Context context, final List<OptionGroup> groups) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		// The theme text color is resolved once here and applied to each description view when
		// that view is first inflated.
		this.textColor = CoreHelper.getTextColorFromTheme(context);
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		return this.groups.get(groupPosition).getOption(childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Child ids are just positions inside their group, so the same id appears in every group.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
			final View convertView, final ViewGroup parent) {
		final Option option = this.groups.get(groupPosition).getOption(childPosition);
		return getView(R.layout.option_row, convertView, option.getTitle(), option.getDescription());
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// A null group list yields zero groups and zero children, so the list requests no rows at
		// all.
		return (this.groups != null) ? this.groups.get(groupPosition).getOptionCount() : 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return (this.groups != null) ? this.groups.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return (this.groups != null) ? this.groups.size() : 0;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView,
			final ViewGroup parent) {
		final OptionGroup group = this.groups.get(groupPosition);
		return getView(R.layout.option_group, convertView, group.getTitle(), group.getDescription());
	}

	/**
	 * Both layouts must contain the option_text1 and option_text2 views; a recycled view reuses
	 * the holder in its tag without checking which layout it came from.
	 */
	private View getView(final int layoutId, final View convertView, final String title, final String description) {
		View newConvertView = convertView;
		ViewHolder holder;

		if (newConvertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the parent's layout parameters are not applied to
			// the new row.
			newConvertView = this.inflater.inflate(layoutId, null);
			holder.title = (TextView) newConvertView.findViewById(R.id.option_text1);
			holder.description = (TextView) newConvertView.findViewById(R.id.option_text2);
			holder.description.setTextColor(this.textColor);
			newConvertView.setTag(holder);
		} else {
			holder = (ViewHolder) newConvertView.getTag();
		}

		// Text is set on every call, recycled rows included, so a reused view never keeps the
		// previous row's title or description.
		holder.title.setText(title);
		holder.description.setText(description);

		return newConvertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

	/**
	 * The view holder used to store display object.
	 */
	private static final class ViewHolder {
		/** The title text view. */
		private TextView title;

		/** The description text view. */
		private TextView description;
	}
}
