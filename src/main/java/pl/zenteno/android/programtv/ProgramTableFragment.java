/*
 * Builds the programme grid: onCreateView rounds the current time down to a quarter-hour, keeps it
 * in calendar, asks the activity's database for the table starting at that formatted time, records
 * a partial pageview and hands the entries, wrapped in TableAdapter, to TableMainLayout. The
 * adapter sees the entries as one flat list ordered station by station; the group count comes from
 * the last entry's channel index, and each cell's width scales with its programme's duration.
 * getDate and getCalendar return the rounded start.
 */
package pl.zenteno.android.programtv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import pl.zenteno.android.programtv.tablefreezpane.TableMainLayout;

/**
 * Tabela programu: today's grid of the selected stations from the current quarter-hour on. A row per
 * station, a cell per programme whose width follows its duration.
 */
public class ProgramTableFragment extends Fragment {

    /**
     * Szerokosc minuty w dp.
     */
    public static final int MINUTE_WIDTH_DP = 4;

    /**
     * Null until onCreateView runs, so getDate and getCalendar must not be called before it.
     */
    private Calendar calendar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the range starts at the current quarter-hour, e.g. 14:37 gives 14:30
        calendar = Calendar.getInstance();
        // Integer division drops the remainder: minute 59 gives 59 / 15 = 3, then 3 * 15 = 45; the
        // hour never changes.
        calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) / 15 * 15);
        // Seconds and milliseconds are zeroed so getDate yields an exact quarter-hour ending in
        // ":00".
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // getDate must run after the rounding above, or the query would start at the unrounded
        // time.
        List<ProgramEntry2> entries = getMainActivity().getDatabase().getProgramTable(getDate());
        Utils.sendPartialPageview(getContext());
        return new TableMainLayout(this, new TableAdapter(entries));
    }

    public String getDate() {
        return Utils.formatDateTime(calendar.getTime());
    }

    public Calendar getCalendar() {
        return calendar;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Groups are the stations, children their programmes; a child's position is its index in the
     * whole list, which runs station by station.
     */
    public class TableAdapter extends BaseSectionedAdapter {

        private final List<ProgramEntry2> entries;

        TableAdapter(List<ProgramEntry2> entries) {
            this.entries = entries;
        }

        public ProgramEntry2 getEntry(int childPosition) {
            return entries.get(childPosition);
        }

        @Override
        public int getGroupCount() {
            // Relies on the entries being sorted by channel index, with indices starting at 0 and
            // having no gaps: a last index of 4 gives 5 groups. An empty list gives 0 without
            // indexing into it.
            return entries.isEmpty() ? 0 : entries.get(entries.size() - 1).getChannelIndex() + 1;
        }

        @Override
        public int getChildCount() {
            return entries.size();
        }

        @Override
        public int getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, View recycledView, ViewGroup parent) {
            // A recycled cell still carries the previous entry's settings; each one is set again
            // below, so none of them leaks through.
            TextView cell = recycledView != null ? (TextView) recycledView : new TextView(parent.getContext());
            ProgramEntry2 entry = entries.get(childPosition);
            float density = parent.getResources().getDisplayMetrics().density;
            // Width is minutes × 4 dp × density: a 30-minute programme at density 2 is 30 * 4 * 2
            // = 240 px; the cast truncates any fraction.
            cell.setLayoutParams(new ViewGroup.LayoutParams(
                    (int) (entry.getDurationMinutes() * MINUTE_WIDTH_DP * density), ViewGroup.LayoutParams.MATCH_PARENT));
            cell.setPadding(8, 4, 8, 4);
            cell.setMaxLines(3);
            cell.setTypeface(getMainActivity().getRobotoRegular());
            // The shading alternates by position in the flat list, so it carries on across
            // stations instead of restarting on each row.
            cell.setBackgroundResource(childPosition % 2 == 0 ? R.color.light_cell : R.color.white);
            cell.setText(entry.getStartTime() + " " + entry.getTitle());
            return cell;
        }

        @Override
        public int getItemId(int position) {
            return position;
        }
    }
}
