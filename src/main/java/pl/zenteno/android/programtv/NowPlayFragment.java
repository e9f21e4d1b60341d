/*
 * Lists the programmes playing now, read from the activity's database as ProgramWithProgress
 * entries, in a pull-to-refresh list with a loading overlay. A pull asks the activity to download
 * the rest of today for the channels the database reports as needing data; otherwise
 * NowPlayRefreshTask waits briefly and reloads from the database. reloadEntries is public, is also
 * called from that task, swaps in a fresh adapter and ends the refresh state. Each row shows the
 * start time, the title padded past the time, a description, a progress bar and a logo that opens
 * the station.
 */
package pl.zenteno.android.programtv;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NowPlayFragment extends Fragment
{
    private RelativeLayout loadingLayout;
    private LoadingView loadingView;
    private RefreshableListView listView;
    private DisplayImageOptions iconOptions;
    /**
     * Entries the list shows; the list starts empty so that an adapter can be built even when the
     * database cannot be reached.
     */
    private List<ProgramWithProgress> refEntries;

    // ********************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Utils.logEvent("NowPlayFragment->", "onCreate");

        refEntries = new ArrayList<>();
        // resetViewBeforeLoading(true) puts the placeholder into a recycled row at once, instead
        // of leaving another channel's logo there while the new one loads.
        iconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_icon).showImageOnFail(R.drawable.no_icon).resetViewBeforeLoading(true)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Utils.logEvent("NowPlayFragment->", "onCreateView");

        // Without an activity or a database, the empty list from onCreate stays in place.
        if (getMainActivity() != null && getMainActivity().getDatabase() != null)
        {
            refEntries = getMainActivity().getDatabase().getNowPlaying();
        }

        final View rootView = inflater.inflate(R.layout.now_play, container, false);

        loadingLayout = (RelativeLayout)rootView.findViewById(R.id.np_rl_loading);
        loadingView = (LoadingView)rootView.findViewById(R.id.loading_view);

        listView = (RefreshableListView)rootView.findViewById(R.id.np_lv);

        listView.setAdapter(new NowPlayListAdapter(refEntries));

        listView.setOnRefreshListener(new RefreshableListView.OnRefreshListener()
        {
            @Override
            public void onRefresh(RefreshableListView listView)
            {
                Calendar now = Calendar.getInstance();

                // nowStr is the current moment. The same calendar is then moved to 23:59:59.000
                // today, so endOfDayStr holds the end of today. Example: a refresh at 18:05 covers
                // 18:05 to 23:59:59 of the same day.
                String nowStr = Utils.formatDateTime(now.getTime());

                now.set(Calendar.HOUR_OF_DAY, 23);
                now.set(Calendar.MINUTE, 59);
                now.set(Calendar.SECOND, 59);
                now.set(Calendar.MILLISECOND, 0);

                String endOfDayStr = Utils.formatDateTime(now.getTime());

                // The overlay is shown before the branches below, which either wait for a download
                // or end the refresh through NowPlayRefreshTask.
                showLoading();

                if (getMainActivity() != null)
                {
                    try
                    {
                        String selectedChannelIds = getMainActivity().getDatabase().getSelectedChannelIds();
                        // With no selected channels a message is shown, but the refresh still goes
                        // on to the download check.
                        if (selectedChannelIds.length() == 0)
                        {
                            Toast.makeText(getActivity(), getString(R.string.toast_no_selected_channel), Toast.LENGTH_LONG).show();
                        }

                        // The channel ids that need data from nowStr onward decide between a
                        // download and a plain reload.
                        String channelIds = getMainActivity().getDatabase().getChannelIdsToDownload(nowStr);

                        if (Utils.isValidString(channelIds))
                        {
                            // The same string is passed as the first two arguments, followed by
                            // the range from now to the end of today.
                            getMainActivity().runDownloadTask(channelIds, channelIds, nowStr, endOfDayStr);

                            showLoading();
                        }
                        else
                        {
                            // Without channel ids to download, on an exception, or with no activity, this
                            // task ends the pull-to-refresh after 500 ms so the list never stays
                            // in its refreshing state.
                            new NowPlayRefreshTask().execute();
                        }
                    }
                    catch (Exception e)
                    {
                        Utils.logMessage("e", "NowPlayFragment->", "onRefresh error: " + e.toString());

                        new NowPlayRefreshTask().execute();
                    }
                }
                else
                {
                    new NowPlayRefreshTask().execute();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Looks the item up through the list view rather than the adapter, then opens its
                // programme details by id.
                getMainActivity().showProgramDetails(((ProgramWithProgress) listView.getItemAtPosition(i)).getId());
            }
        });

        // An empty list is treated as still loading, so the overlay is shown.
        if (refEntries != null && refEntries.size() < 1)
        {
            showLoading();
        }

        // The first creation only sets the shown flag, and each later creation sends a partial
        // page view.
        if (getMainActivity().isNowPlayShown())
        {
            Utils.sendPartialPageview(getContext());
        }
        else
        {
            getMainActivity().setNowPlayShown(true);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        iconOptions = null;

        refEntries = null;

        listView = null;

        super.onDestroy();
    }

    /**
     * Rereads the entries playing now, replaces the adapter, ends the pull-to-refresh state and
     * shows the overlay. NowPlayRefreshTask calls hideLoading right after this, so on that path
     * the overlay ends hidden. Any exception, such as a null activity after detach, is ignored.
     */
    public void reloadEntries()
    {
        Utils.logEvent("NowPlayFragment->", "notifyDataDownload");

        try
        {
            refEntries = getMainActivity().getDatabase().getNowPlaying();

            if (listView != null)
            {
                listView.setAdapter(new NowPlayListAdapter(refEntries));
                listView.onRefreshComplete();

                showLoading();
            }
        }
        catch (Exception e) { }
    }

    private MainActivity getMainActivity()
    {
        return (MainActivity)getActivity();
    }

    /**
     * Starts the loading view only when the overlay goes from hidden to visible, so repeated calls
     * do not restart it. It needs loadingLayout, so it works only after onCreateView.
     */
    public void showLoading()
    {
        if (loadingLayout.getVisibility() != View.VISIBLE)
        {
            loadingLayout.setVisibility(View.VISIBLE);

            if (loadingView != null)
            {
                loadingView.start();
            }
        }
    }
    /**
     * Hides the overlay whatever its state and stops the loading view.
     */
    public void hideLoading()
    {
        loadingLayout.setVisibility(View.GONE);

        if (loadingView != null)
        {
            loadingView.stop();
        }
    }

    // ********************************************************************************

    class NowPlayRefreshTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * The sleep runs on a background thread and onPostExecute runs on the UI thread, so the
         * 500 ms wait does not block the list.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            return sleepBriefly(params);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            onRefreshDone(aVoid);
        }

        protected Void sleepBriefly(Void... params)
        {
            try
            {
                // An interrupt ends the wait early; the refresh is still completed in
                // onPostExecute.
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }

            return null;
        }

        /**
         * The order matters: the refresh indicator is cleared, the entries are reread (which shows
         * the overlay), and hideLoading then removes the overlay.
         */
        protected void onRefreshDone(Void result)
        {
            if (listView != null)
            {
                listView.onRefreshComplete();
            }

            reloadEntries();

            hideLoading();

            super.onPostExecute(result);
        }
    }

    // ********************************************************************************

    class NowPlayListAdapter extends BaseAdapter
    {
        private List<ProgramWithProgress> entries;

        @Override
        public Object getItem(int position)
        {
            return getEntry(position);
        }

        public NowPlayListAdapter(List<ProgramWithProgress> e)
        {
            this.entries = e;
        }

        @Override
        public int getCount()
        {
            return entries.size();
        }

        public ProgramWithProgress getEntry(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ProgramWithProgress entry = refEntries.get(position);

            // A recycled row is reused when one is offered.
            if (convertView == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.now_play_list_element, parent, false);
            }

            // **********************************************************************************************

            ImageView iv = (ImageView)convertView.findViewById(R.id.nple_iv_logo);
            TextView tvHour = (TextView)convertView.findViewById(R.id.nple_tv_hour);
            TextView tvTitle = (TextView)convertView.findViewById(R.id.nple_tv_title);
            TextView tvDetails = (TextView)convertView.findViewById(R.id.nple_tv_details);
            ProgressBar pb = (ProgressBar)convertView.findViewById(R.id.nple_pb_duration);

            tvHour.setTypeface(getMainActivity().getRobotoRegular());
            tvTitle.setTypeface(getMainActivity().getRobotoRegular());
            tvDetails.setTypeface(getMainActivity().getRobotoLight());

            String hour = entry.getStartTime();
            String title = entry.getTitle();
            String details = entry.getDescription();
            int progress = entry.getProgressPercent();

            // Pixel width of the start time plus one, truncated to an int and measured with the
            // hour view's paint.
            int hourWidth = ((int)tvHour.getPaint().measureText(hour)) + 1;

            // pad the title so its text starts after the hour shown over it
            String marginString = "      ";

            Paint paint = tvTitle.getPaint();

            // Grows the margin one space at a time, measured with the title's paint, until it is
            // wider than hourWidth. The do-while always adds at least one space, so the margin is
            // never shorter than seven spaces. Example: if a space measures 4 px and the hour 30
            // px, hourWidth is 31; seven spaces give 28 and eight give 32, so eight are used.
            do
            {
                marginString += " ";
            }
            while ((int)paint.measureText(marginString) <= hourWidth);

            tvHour.setText(hour);
            tvTitle.setText(marginString + title);
            tvDetails.setText(details);
            pb.setProgress(progress);

            getMainActivity().getImageLoader().displayImage(entry.getLogoUrl(), iv, iconOptions);

            // Tapping the logo opens the station by its channel id, separately from the row click,
            // which opens the programme.
            iv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    getMainActivity().showStationDetails(entry.getChannelId());
                }
            });

            return convertView;
        }
    }
}
