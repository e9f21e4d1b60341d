/*
 * Builds its view in code: a FrameLayout holding a ListView and an empty-state text. The reminders
 * are loaded once from the activity's database in onCreateView, and an ArrayAdapter formats each
 * one as two lines. A tap opens that programme's details and passes along the page number, which
 * onCreate read from the arguments.
 */
package pl.zenteno.android.programtv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Przypomnienia: the stored reminders with their programmes; a tap opens the programme's details.
 */
public class RemindersFragment extends Fragment {

    /**
     * Stays -1 when there are no arguments or no page_number key, and is passed on unchanged to
     * switchToProgramDetails.
     */
    private int pageNumber = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            pageNumber = args.getInt("page_number", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final so the click listener can index it. It is read once per view, so the list contents
        // and the click positions stay matched.
        final List<ProgramSummary> reminders = getMainActivity().getDatabase().getReminders();

        FrameLayout root = new FrameLayout(getActivity());
        ListView listView = new ListView(getActivity());
        TextView empty = new TextView(getActivity());
        empty.setText(R.string.reminders_empty);
        empty.setPadding(32, 32, 32, 32);
        root.addView(listView);
        root.addView(empty);
        // The ListView toggles the empty text's visibility with its item count; both children sit
        // stacked in the FrameLayout.
        listView.setEmptyView(empty);

        listView.setAdapter(new ArrayAdapter<ProgramSummary>(getActivity(), android.R.layout.simple_list_item_2,
                android.R.id.text1, reminders) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses convertView and fills text1 with toString; both lines are
                // then overwritten.
                View row = super.getView(position, convertView, parent);
                ProgramSummary reminder = getItem(position);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                title.setTypeface(getMainActivity().getRobotoBold());
                // The second line below joins the channel name, the day (the first ten characters
                // of the start date-time) and the subtitle with middle dots.
                title.setText(reminder.getStartTime() + " " + reminder.getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(reminder.getChannelName() + " · "
                        + reminder.getStartDateTime().substring(0, 10) + " · " + reminder.getSubtitle());
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added, so the clicked position is the same as the index in
                // reminders.
                getMainActivity().switchToProgramDetails(reminders.get(position).getId(), pageNumber);
            }
        });
        Utils.sendPartialPageview(getContext());
        return root;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
