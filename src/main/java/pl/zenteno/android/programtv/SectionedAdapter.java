/*
 * Declares what a grouped data source must offer: observer registration, group and child counts,
 * view types and their count for recycling, ids, and the view for a child inside a group.
 */
package pl.zenteno.android.programtv;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface SectionedAdapter {
    void registerDataSetObserver(DataSetObserver observer);

    void unregisterDataSetObserver(DataSetObserver observer);

    public int getGroupCount();

    public int getChildCount();

    public int getChildId(int groupPosition, int childPosition);

    public int getItemViewType(int position);

    public int getViewTypeCount();

    public View getChildView(int groupPosition, int childPosition, View recycledView, ViewGroup parent);

    public int getItemId(int position);
}
