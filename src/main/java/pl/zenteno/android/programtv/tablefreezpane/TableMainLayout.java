/*
 * Builds a frozen-pane programme grid. A vertical ScrollView holds a fixed column of channel names
 * next to a HorizontalScrollView. That scroll view contains a quarter-hour time header and one row
 * of programme cells per channel. getDataAndSetWidth must run first, because the header labels
 * come from the times array it fills. Each cell is placed by a left margin equal to the minutes
 * since the previous cell in its row ended, scaled by MINUTE_WIDTH_DP and screen density, so cells
 * line up under the header's 15-minute columns.
 */
package pl.zenteno.android.programtv.tablefreezpane;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import pl.zenteno.android.programtv.MainActivity;
import pl.zenteno.android.programtv.ProgramEntry2;
import pl.zenteno.android.programtv.ProgramTableFragment;
import pl.zenteno.android.programtv.R;
import pl.zenteno.android.programtv.Utils;

@SuppressLint("ViewConstructor")
public class TableMainLayout  extends RelativeLayout {

    private ProgramTableFragment fragment;
    private int maxLength;
    private String[] times;
    MainActivity mainActivity;

    /**
     * The station names stay on the left while the times header and the rows scroll sideways.
     */
    public TableMainLayout(ProgramTableFragment fragment, ProgramTableFragment.TableAdapter adapter) {
        super(fragment.getActivity());
        this.fragment = fragment;
        this.mainActivity = (MainActivity) fragment.getActivity();
        getDataAndSetWidth();

        float density = getResources().getDisplayMetrics().density;
        // One header column spans 15 minutes at the same minutes-to-pixels scale used for cell
        // margins, so each label sits over the programmes that start in its quarter-hour.
        int quarterWidth = (int) (15 * ProgramTableFragment.MINUTE_WIDTH_DP * density);
        int rowHeight = (int) (56 * density);

        LinearLayout names = new LinearLayout(mainActivity);
        names.setOrientation(LinearLayout.VERTICAL);
        LinearLayout grid = new LinearLayout(mainActivity);
        grid.setOrientation(LinearLayout.VERTICAL);

        // An empty half-height cell above the names keeps each name level with its row, which sits
        // below the half-height header.
        names.addView(cellText("", LayoutParams.WRAP_CONTENT, rowHeight / 2));
        LinearLayout header = new LinearLayout(mainActivity);
        for (String time : times) {
            header.addView(cellText(time, quarterWidth, rowHeight / 2));
        }
        grid.addView(header);

        LinearLayout row = null;
        int rowMinute = 0;
        for (int child = 0; child < adapter.getChildCount(); child++) {
            ProgramEntry2 entry = adapter.getEntry(child);
            // The header is grid child 0, so getChildCount() - 2 is the index of the newest row.
            // An entry whose channel index differs from it starts a new name and a new row, which
            // expects the adapter's entries to be grouped by channel.
            if (row == null || entry.getChannelIndex() != grid.getChildCount() - 2) {
                TextView name = cellText(entry.getChannelName(), LayoutParams.WRAP_CONTENT, rowHeight);
                name.setTypeface(mainActivity.getRobotoBold());
                names.addView(name);
                row = new LinearLayout(mainActivity);
                row.setPadding(0, 0, 0, (int) density); // a line between the rows
                grid.addView(row, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight));
                rowMinute = 0;
            }
            // a gap before the programme shows as empty space
            long startMinute = Math.max(0, (Utils.parseDateTime(entry.getStartDateTime()).getTime()
                    - fragment.getCalendar().getTimeInMillis()) / 60000L);
            View cell = adapter.getChildView(entry.getChannelIndex(), child, null, row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell.getLayoutParams());
            // Example: if the previous cell ended at minute 30 and this one starts at minute 45,
            // the margin is 15 minutes wide. startMinute is clamped at 0, so a programme that
            // began before the table's start time sits at the left edge.
            params.leftMargin = (int) ((startMinute - rowMinute) * ProgramTableFragment.MINUTE_WIDTH_DP * density);
            params.rightMargin = (int) density;
            row.addView(cell, params);
            // rowMinute becomes this programme's end minute, which is the reference point for the
            // next cell's margin in the same row.
            rowMinute = (int) startMinute + entry.getDurationMinutes();
        }

        HorizontalScrollView sideways = new HorizontalScrollView(mainActivity);
        sideways.addView(grid);
        LinearLayout table = new LinearLayout(mainActivity);
        table.addView(names);
        table.addView(sideways);
        // Names and grid share one vertical scroll, so each name stays level with its row, while
        // only the grid scrolls sideways.
        ScrollView scroll = new ScrollView(mainActivity);
        scroll.addView(table);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The padding values are in pixels, not dp.
     */
    private TextView cellText(String text, int width, int height) {
        TextView view = new TextView(mainActivity);
        view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        view.setPadding(8, 4, 8, 4);
        view.setTextColor(getResources().getColor(R.color.black));
        view.setText(text);
        return view;
    }

    /**
     * The number of header columns is the longest listing length in minutes divided by 15, rounded
     * up. For example, 100 gives 6 remainder 10, so 7 labels; 0 gives no labels.
     */
    private void getDataAndSetWidth() {
        maxLength = mainActivity.getDatabase().getMaxLength(fragment.getDate());
        int minutes = 15; // 0.25 h
        int total = maxLength / minutes;
        int remainder = maxLength % minutes;
        if (remainder != 0) { // round up a partial quarter-hour
            total += 1;
        }
        Utils.logEvent("TableMainLayout->", "maxLength="+maxLength+"; total="+total+"; decimal="+remainder);

        // The fragment's calendar is cloned, so adding 15 minutes per label leaves the table's own
        // start time unchanged.
        Calendar c = (Calendar) fragment.getCalendar().clone();
        times = new String[total];
        for (int i = 0; i < total; i++) {
            times[i] = Utils.formatTime(c);
            c.add(Calendar.MINUTE, minutes);
        }
    }

}
