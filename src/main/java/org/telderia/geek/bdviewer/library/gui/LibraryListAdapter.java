/*
 * Adapts a list of Library records to list rows, showing each library's active flag in a checkbox,
 * its name, and its description info. Rows are recycled: when a row is first inflated, getView
 * caches its three child views in a ViewHolder stored as the row's tag, so a reused row skips the
 * view lookups. A null list counts as empty in getCount, and getItem then returns null.
 */
package org.telderia.geek.bdviewer.library.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.telderia.geek.bdviewer.R;
import org.telderia.geek.bdviewer.core.CoreHelper;
import org.telderia.geek.bdviewer.library.db.Library;

/**
 * Fill the library list.
 */
public final class LibraryListAdapter
    extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final List<Library>  libraries;
    /**
     * Read from the context's theme once, in the constructor, and applied to the provider text of
     * each newly inflated row.
     */
    private final int            textColor;

    /**
     * Build a new LibraryListAdapter object.
     *
     * @param context
     *     the Context to use
     * @param libraries
     *     the library list to use
     */
    public LibraryListAdapter(Context context, List<Library> libraries)
    {
        inflater = LayoutInflater.from(context);
        this.libraries = libraries;
        textColor = CoreHelper.getTextColorFromTheme(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        // No recyclable row is offered, so one is inflated and its views are looked up once. A
        // recycled row keeps the text color set here.
        if (null == convertView)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.library_list_row, null);
            holder.active = (CheckBox) convertView.findViewById(R.id.library_active);
            holder.name = (TextView) convertView.findViewById(R.id.library_list_name);
            holder.provider = (TextView) convertView.findViewById(R.id.library_list_provider);
            holder.provider.setTextColor(textColor);
            convertView.setTag(holder);
        }
        else
        {
            // The tag always holds a ViewHolder, because every row this adapter returns was tagged
            // on the branch above.
            holder = (ViewHolder) convertView.getTag();
        }

        // The cast is safe because getItem returns elements of the List of Library.
        final Library l = (Library) getItem(position);
        holder.active.setChecked(l.isActive());
        holder.name.setText(l.getName());
        holder.provider.setText(l.getDescriptionInfo());
        return convertView;
    }

    @Override
    public int getCount()
    {
        return null != libraries ? libraries.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return null != libraries ? libraries.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so an id follows the row slot, not the library it shows.
        return position;
    }

    /**
     * ViewHolder used to match the library list row layout.
     *
     */
    private static final class ViewHolder
    {
        private CheckBox active;
        private TextView name;
        private TextView provider;
    }
}
