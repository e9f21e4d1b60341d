/*
 * Lists the channels stored in MainActivity's database in a drag-reorderable list with a swing-in
 * animation, where each row toggles the channel's favourite flag or opens its station details.
 * Sorting, category filtering, searching and marking all channels each replace the channels list
 * with a new database query and then rebuild the adapters through refreshList. Reordering by drag
 * writes the swapped sort orders to the database. When the fragment is destroyed, it warns if no
 * channel is selected and asks the activity to download the rest of today's programme for the
 * channels the database reports.
 */
package pl.zenteno.android.programtv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.widget.DynamicListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Calendar;
import java.util.List;

public class ChannelsListFragment extends Fragment {

    private DynamicListView listView;
    /**
     * Replaced by every sort, search or filter; each replacement must be followed by refreshList,
     * because the adapter is built over one list instance.
     */
    private List<Channel> channels;
    private com.nhaarman.listviewanimations.ArrayAdapter<Channel> adapter;

    private AnimationAdapter animationAdapter;

    private DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(null)
                .showImageForEmptyUri(null)
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.no_icon)
                .showImageForEmptyUri(R.drawable.no_icon)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The channel list is read from the database on each view creation, before setupAdapter
        // needs it.
        channels = getMainActivity().getDatabase().getChannels();

        View view = inflater.inflate(R.layout.favorites_channels_content, container, false);
        listView = (DynamicListView) view.findViewById(R.id.fsc_lv);

        setupAdapter();

        Utils.sendPartialPageview(getContext());

        return view;
    }

    @Override
    public void onDestroy() {
        Utils.logEvent("ChannelsListFragment->","onDestroy");

        // The download window runs from now to 23:59:59 of the same day, e.g. a destroy at 14:05
        // asks for 14:05 to 23:59:59.
        Calendar calendar = Calendar.getInstance();
        String start = Utils.formatDateTime(calendar.getTime());

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        String end = Utils.formatDateTime(calendar.getTime());

        // The activity can already be gone at this point, so the database work runs only when it
        // is still attached.
        if (getMainActivity() != null) {
            try {
                String selectedChannelIds = getMainActivity().getDatabase().getSelectedChannelIds();
                if (selectedChannelIds.length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.toast_no_selected_channel),
                            Toast.LENGTH_LONG).show();
                }

                // The database picks the channel ids that need programme data from the start time
                // on; nothing is downloaded when it returns no valid string.
                String ids = getMainActivity().getDatabase().getChannelIdsToDownload(start);
                if (Utils.isValidString(ids)) {
                    getMainActivity().runDownloadTask(ids, ids, start, end);
                }
            } catch (Exception ex) {
                // do nothing
            }
        }

        // References are dropped before super.onDestroy so that the views and adapters are not
        // kept alive by the fragment instance.
        listView = null;
        channels = null;
        imageOptions = null;
        adapter = null;
        animationAdapter = null;
        super.onDestroy();
    }

   @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks every listed channel favourite or not, passing their ids in the on-screen order,
     * comma-joined: e.g. ids 3, 7 and 12 become "3,7,12".
     * channels must not be empty, since deleteCharAt(-1) throws on an empty builder.
     */
    public void setAllFavorite(boolean favorite) {
        int size = channels.size();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            Channel channel = channels.get(i);
            builder.append(channel.getChannelId());
            builder.append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        channels = getMainActivity().getDatabase().getChannelsByIds(builder.toString(), favorite);

        refreshList();
    }

    public void sortChannels(int sortType) {
        boolean shouldRefresh = true;
        // 0 sorts by name, 2 by list position and 3 shows only favourites; 1 opens the category
        // dialog, which refreshes the list itself after a choice; any other value leaves the list
        // unchanged.
        switch(sortType) {
            case 0:
                channels = getMainActivity().getDatabase().getSortedChannels("name", null);
                break;
            case 1:
                shouldRefresh = false;
                showCategoriesDialog();
                break;
            case 2:
                channels = getMainActivity().getDatabase().getSortedChannels("position", null);
                break;
            case 3:
                channels = getMainActivity().getDatabase().getFavoriteChannels();
                break;
            default:
                shouldRefresh = false;
        }

        if (shouldRefresh) {
            refreshList();
        }
    }

    public void searchChannels(String query) {
        try {
            channels = getMainActivity().getDatabase().findChannels(query);
            refreshList();
        } catch (Exception e) {
            // do nothing
        }
    }

    private void showCategoriesDialog() {

        // The dialog is shown before its list view is looked up, so that the view from the layout
        // exists when findViewById runs.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.dialog_channels_categories)
                .create();
        dialog.show();

        ListView lvCategories = (ListView) dialog.findViewById(R.id.dcc_lv);
        lvCategories.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.category_list_element, getMainActivity().getDatabase().getCategories()));
        lvCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The category is taken from the tapped row's text, so the element layout must be
                // a plain TextView for this cast to hold.
                String category = ((TextView)view).getText().toString();
                dialog.dismiss();
                // A chosen category reloads the channels in that category sorted by name.
                channels = getMainActivity().getDatabase().getSortedChannels("name", category);

                refreshList();
            }
        });
    }

    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    /**
     * Builds a fresh adapter over the current channels list and wraps it so that rows swing in
     * from the bottom, with a 300 ms animation delay.
     */
    private void setupAdapter() {
        adapter = new ChannelsAdapter(channels);
        animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAnimationDelayMillis(300L);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
    }

    /**
     * Rather than notifying the old adapter, this rebuilds both adapters, since the channels field
     * may now point to a different list.
     */
    private void refreshList() {
        setupAdapter();
    }

    class ChannelsAdapter extends com.nhaarman.listviewanimations.ArrayAdapter<Channel> {

        public ChannelsAdapter(List<Channel> channels) {
            super(channels);
        }

        /**
         * Row ids come from the channel's own id, and hasStableIds reports them as stable, so a
         * row keeps its id while it is dragged to a new position.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Channel channel = getItem(position);

            ChannelViewHolder viewHolder;

            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.favorites_channels_list_element, null);

                viewHolder = new ChannelViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.fsle_tv_name);
                viewHolder.logo = (ImageView) convertView.findViewById(R.id.fsle_iv_logo);
                viewHolder.check = (ImageView) convertView.findViewById(R.id.fsle_iv_check);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChannelViewHolder) convertView.getTag();
            }

            // The typeface, text, logo and checkbox are set on every bind because recycled rows
            // still carry the previous channel's values.
            viewHolder.name.setTypeface(getMainActivity().getRobotoBold());
            viewHolder.name.setText(channel.getName());
            getMainActivity().getImageLoader().displayImage(channel.getLogoUrl(), viewHolder.logo, imageOptions);
            viewHolder.check.setImageResource(
                    channel.isFavorite() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_empty);

            final ImageView checkView = viewHolder.check;
            viewHolder.check.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The icon is flipped first, then the flag is inverted and the channel is
                    // saved at once, so the database follows every tap.
                    boolean isFavorite = channel.isFavorite();
                    checkView.setImageResource(isFavorite ? R.drawable.ic_checkbox_empty : R.drawable.ic_checkbox_checked);
                    channel.setFavorite(!isFavorite);

                    getMainActivity().getDatabase().saveFavorite(channel);

                    getMainActivity().hideKeyboard();
                }
            });

            viewHolder.logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switch to station details
                    getMainActivity().hideKeyboard();
                    getMainActivity().showStationDetails(channel.getChannelId());
                }
            });

            return convertView;
        }

        @Override
        public void swapItems(int positionOne, int positionTwo) {
            Utils.logEvent("ChannelsListFragment->", "swapItems one: " + getItem(positionOne).toString()
                        + "; two: " + getItem(positionTwo));

            // The two channels exchange positions as their sort order, e.g. dragging position 2
            // onto 5 gives the first channel order 5 and the second order 2. Both are saved before
            // the in-memory swap, which still sees the rows at their old positions.
            Channel one = getItem(positionOne);
            one.setSortOrder(positionTwo);

            Channel two = getItem(positionTwo);
            two.setSortOrder(positionOne);

            getMainActivity().getDatabase().saveSortOrder(one);
            getMainActivity().getDatabase().saveSortOrder(two);

            super.swapItems(positionOne, positionTwo);
        }
    }

    class ChannelViewHolder
    {
        public TextView name;
        public ImageView logo;
        public ImageView check;
    }
}
