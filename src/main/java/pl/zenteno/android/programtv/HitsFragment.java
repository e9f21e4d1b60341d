/*
 * Shows a seven-page swipeable pager, one page per day starting today, where each page is a list
 * of the entries that the activity's database returns from getHits, with two or three entries side
 * by side in each row. onCreate fixes the weekday offset and the page to open, and onCreateView
 * builds HitsPagerAdapter, which loads a day's entries when its page is instantiated. If that day
 * is empty and a network is available, the adapter asks the activity to download it. refreshPage
 * later refills a page that is already built, finding it by the position tag that instantiateItem
 * stores on it. The threeColumns flag is set from the page layout, shared by the pager and list
 * adapters, and decides how entries are grouped into rows.
 */
package pl.zenteno.android.programtv;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.viewpagerindicator.TitlePageIndicator;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import java.util.Calendar;
import java.util.List;

public class HitsFragment extends Fragment
{
    private ViewPager pager;
    private HitsPagerAdapter pagerAdapter;
    private TitlePageIndicator indicator;
    /**
     * Index of today in the weekday order, looked up in WeekDays.calendarDayOrder; the pager adds
     * each page position to it to pick and name the page's day.
     */
    private int startDay;
    /**
     * Page to open first, taken from the "page_number" argument; it is -1 when the argument is
     * absent.
     */
    private int pageNumber = -1;
    /**
     * Last page reported by onPageScrolled; it stays -1 until the pager scrolls, and is handed to
     * the activity on pause and when details are opened.
     */
    private int currentPage = -1;

    private DisplayImageOptions pictureOptions;
    private DisplayImageOptions iconOptions;

    /**
     * Set to true once a page layout carries a tag and never reset; HitsListAdapter reads it both
     * when counting rows and when binding them.
     */
    private boolean threeColumns = false;

    // ********************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both option sets show a placeholder while loading and on failure, keep the old bitmap in
        // a recycled view until the new one arrives, cache in memory and on disk, and decode to
        // RGB_565, which takes two bytes per pixel instead of four.
        pictureOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_picture).showImageOnFail(R.drawable.no_picture).resetViewBeforeLoading(false)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();
        iconOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.no_icon).showImageOnFail(R.drawable.no_icon).resetViewBeforeLoading(false)
                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).cacheOnDisk(true).build();

        Calendar nowCal = Calendar.getInstance();
        int today = nowCal.get(Calendar.DAY_OF_WEEK);

        // Calendar.DAY_OF_WEEK runs from 1 to 7, and that value indexes WeekDays.calendarDayOrder.
        startDay = WeekDays.calendarDayOrder[today];

        Bundle args = getArguments();
        if (args != null)
        {
            pageNumber = args.getInt("page_number", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The adapter is built with today's offset, so page 0 is always today.
        pagerAdapter = new HitsPagerAdapter(startDay);

        View rootView = inflater.inflate(R.layout.titled_pager_layout, container, false);
        pager = (ViewPager)rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        indicator = (TitlePageIndicator)rootView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // Page events arrive through the indicator: each selection is reported as a partial page
        // view, and each scroll records the current page.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int i)
            {
                Utils.sendPartialPageview(getContext());
            }

            @Override
            public void onPageScrolled(int i, float v, int i2)
            {
                // onPageScrolled reports the page at the left edge of the scroll, so after a
                // settled swipe this equals the page shown.
                currentPage = i;
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });

        // Opens the page passed in the arguments; this must follow setAdapter so that the pager
        // has pages to move to.
        pager.setCurrentItem(pageNumber);

        Utils.sendPartialPageview(getContext());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Hands the last scrolled page, or -1, to the activity on each pause.
        getMainActivity().setPageNumber(currentPage);
    }

    @Override
    public void onDestroy()
    {
        // Drops the references to the options, adapter and views; refreshPage checks pager for
        // null, so a call after destroy only logs.
        iconOptions = null;
        pictureOptions = null;
        pagerAdapter = null;
        indicator = null;
        pager = null;

        super.onDestroy();
    }

    /**
     * Refills the list on the page at position after new data arrive, without recreating the page.
     * Position -1 is ignored. A page that is not built has no view with that tag, so
     * findViewWithTag returns null, and the exception that follows is caught and logged.
     */
    public void refreshPage(int position)
    {
        Utils.logEvent("HitsFragment->", "notifyDataDownload pagePosition= " + position);

        if (pager != null && position != -1)
        {
            try
            {
                View pageContainer = pager.findViewWithTag(String.valueOf(position));
                ListView lvHits = (ListView)pageContainer.findViewById(R.id.hc_lv);

                // Fresh calendars are needed on each call because loadEntries moves them in place.
                List<ProgramEntry> entries = loadEntries(position, Calendar.getInstance(), Calendar.getInstance());

                fillList(lvHits, entries, position);

                Utils.logEvent("HitsFragment->", "notifyDataDownload after update table layout");
            }
            catch (Exception e)
            {
                Utils.logMessage("e", "HitsFragment->", "notifyDataDownload error: " + e.toString());
            }
        }
    }

    /**
     * Works out the day range for the page at position and returns the database hits for the
     * range's start day. Both calendars are changed in place, so instantiateItem can reuse them as
     * a download window. Page 0 keeps day at the current moment, while other pages start at
     * midnight. Example at 14:30 with position 2: day becomes midnight two days ahead, and endDay
     * becomes 23:59:59.000 of that same day. Only day reaches the query.
     */
    private List<ProgramEntry> loadEntries(int position, Calendar day, Calendar endDay)
    {
        if (position != 0)
        {
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            day.add(Calendar.DAY_OF_YEAR, position);
            endDay.add(Calendar.DAY_OF_YEAR, position);
        }

        // The end is set to 23:59:59.000 of the target day on every page, page 0 included.
        endDay.set(Calendar.HOUR_OF_DAY, 23);
        endDay.set(Calendar.MINUTE, 59);
        endDay.set(Calendar.SECOND, 59);
        endDay.set(Calendar.MILLISECOND, 0);

        Utils.logEvent("HitsFragment->", "getEntryList(" + position + ", " + day.getTime().toString() + ", " + endDay.getTime().toString() + ")");

        String dbDay = Utils.formatDateTime(day.getTime());

        return getMainActivity().getDatabase().getHits(dbDay);
    }

    private void fillList(ListView lvHits, List<ProgramEntry> entries, int position)
    {
        lvHits.setAdapter(null);

        lvHits.setAdapter(new HitsListAdapter(entries));
    }

    private MainActivity getMainActivity()
    {
        return (MainActivity)getActivity();
    }

    // ********************************************************************************

    class HitsPagerAdapter extends PagerAdapter
    {
        /**
         * Weekday index of page 0, the startDay given at construction.
         */
        int offset = 0;

        public HitsPagerAdapter(int dayOfWeek)
        {
            offset = dayOfWeek;
        }

        @Override
        public int getCount()
        {
            // One page for each day of a week.
            return 7;
        }

        @Override
        public Object instantiateItem(View pager, int position)
        {
            Utils.logEvent("HitsFragment->", "instantiateItem : " + position);

            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflated without a parent; the pager receives the layout below through addView.
            View layout = inflater.inflate(R.layout.hits_content, null);

            ListView lvHits  = (ListView)layout.findViewById(R.id.hc_lv);

            // a tag set in the layout marks the three-column variant
            String variantTag = (String)layout.getTag();
            if (Utils.isValidString(variantTag))
            {
                threeColumns = true;
            }

            // Wraps the index back into 0..6, which holds while both offset and position lie
            // within 0..6; for example, offset 5 and position 3 give 8, which becomes 1.
            int dayOfWeek = offset + position;
            if (dayOfWeek > 6) dayOfWeek -= 7;

            Calendar dayStart = Calendar.getInstance();
            Calendar dayEnd   = Calendar.getInstance();
            // Moves dayStart and dayEnd to the page's range; they then serve as the download
            // window.
            List<ProgramEntry> entries = loadEntries(position, dayStart, dayEnd);

            Utils.logEvent("HitsFragment->", "instantiateItem " + position + " datetime=" + Utils.formatDateTime(dayStart.getTime())
                    + "; listEH.size=" + entries.size());

            // A download is requested only when the network is up and the database had nothing for
            // that day, and the page position travels with the request. The list is still filled
            // right away, even when empty.
            boolean download = Utils.isNetworkAvailable(getActivity());

            if (download)
            {
                boolean noEntries = entries.isEmpty();

                if (noEntries)
                {
                    Utils.logEvent("HitsFragment->", "hitsList empty size=" + entries.size());
                }

                if (noEntries)
                {
                    getMainActivity().runDownloadTask("hits", getMainActivity().getDatabase().getSelectedChannelIds(),
                            Utils.formatDateTime(dayStart.getTime()), Utils.formatDateTime(dayEnd.getTime()), position, true);
                }
            }

            // Runs after threeColumns may have been set above, so the row count matches the
            // layout's column count.
            fillList(lvHits, entries, position);

            // Replaces the layout's variant tag, already read above, with the position, so that
            // refreshPage can find this page.
            layout.setTag(String.valueOf(position));

            if (layout != null)
            {
                ((ViewPager)pager).addView(layout, 0);
            }
            // The layout itself is the page key, which isViewFromObject compares by identity.
            return layout;
        }

        /**
         * Detaches the page's list adapter and then removes the page view; a failure in the first
         * step is logged, and the removal still happens.
         */
        @Override
        public void destroyItem(View pager, int position, Object object)
        {
            Utils.logEvent("HitsFragment->", "destroyItem");

            try
            {
                ListView list = (ListView)object;
                list.setAdapter(null);
            }
            catch (Exception e)
            {
                Utils.logMessage("e", "HitsFragment->", "destroyItem error: " + e.toString());
            }

            ((ViewPager)pager).removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view == ((View)o);
        }

        @Override
        public void finishUpdate(View view) { }

        @Override
        public void restoreState(Parcelable p, ClassLoader cl) { }

        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void startUpdate(View view) { }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String titleStr;

            if (position == 0) // overwrite normal title string for first day
            {
                titleStr = getString(R.string.day_today);
            }
            else
            {
                // Same wrap as in instantiateItem; for example, offset 4 and position 5 give 9,
                // then 2, which selects WeekDays.dayNameResIds[2].
                int dayOfWeek = offset + position;
                if (dayOfWeek > 6) dayOfWeek -= 7;

                titleStr = getString(WeekDays.dayNameResIds[dayOfWeek]);
            }

            return titleStr;
        }
    }

    // ********************************************************************************

    class HitsListAdapter extends BaseAdapter
    {
        private List<ProgramEntry> entries;
        /**
         * Number of list rows rather than entries, since each row shows two or three entries.
         */
        int rowCount;

        @Override
        public Object getItem(int position)
        {
            return getEntry(position);
        }

        public HitsListAdapter(List<ProgramEntry> e)
        {
            this.entries = e;

            int realSize = entries.size();

            if (threeColumns)
            {
                // Division by three rounded up: 7 entries give 2 + 1 = 3 rows, and 6 give 2.
                rowCount = (realSize / 3) + ((realSize % 3 == 0) ? 0 : 1);
            }
            else
            {
                // Division by two rounded up: 5 entries give 2 + 1 = 3 rows, and 0 give 0.
                rowCount = (realSize / 2) + (realSize % 2);
            }

            Utils.logEvent("HitsFragment->", "HitsListAdapter elementsCount: " + rowCount + " realSize: " + realSize);
        }

        @Override
        public int getCount()
        {
            return rowCount;
        }

        public ProgramEntry getEntry(int position)
        {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Index of the row's first entry: row 2 starts at entry 6 with three columns and at
            // entry 4 with two.
            int firstIndex;

            Utils.logEvent("HitsFragment->", "getView positio before: " + position);

            if (threeColumns)
            {
                firstIndex = position * 3;
            }
            else
            {
                firstIndex = position + position;
            }

            Utils.logEvent("HitsFragment->", "getView positio after: " + firstIndex);

            final ProgramEntry entry1 = entries.get(firstIndex);

            // Rows are recycled, so a fresh one is inflated only when none is offered.
            if (convertView == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.hits_list_element, parent, false);
            }

            // **********************************************************************************************

            HitView hitView = (HitView)convertView.findViewById(R.id.hle_hv_1);

            hitView.setTitle(entry1.getTitle());
            hitView.setHour(entry1.getHour());
            hitView.setChannel(entry1.getChannel());

            hitView.setFontRegular(getMainActivity().getRobotoRegular());

            getMainActivity().getImageLoader().displayImage(entry1.getLogoUrl(), hitView.getIvLogo(), iconOptions);
            getMainActivity().getImageLoader().displayImage(entry1.getImageUrl(), hitView.getIvImage(), pictureOptions);

            hitView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens details for this entry and passes the current page along.
                    getMainActivity().switchToProgramDetails(entry1.getId(), currentPage);
                }
            });

            // **********************************************************************************************

            HitView hitView2 = (HitView)convertView.findViewById(R.id.hle_hv_2);
            // Reset to visible because a recycled row may have hidden this slot when it was a
            // short last row.
            hitView2.setVisibility(View.VISIBLE);

            try
            {
                // The last row can run out of entries: with 5 entries in two columns, row 2 starts
                // at entry 4, so there is no entry 5, get throws, and the slot is hidden below.
                final ProgramEntry entry2 = entries.get(firstIndex + 1);

                hitView2.setTitle(entry2.getTitle());
                hitView2.setHour(entry2.getHour());
                hitView2.setChannel(entry2.getChannel());

                hitView2.setFontRegular(getMainActivity().getRobotoRegular());

                getMainActivity().getImageLoader().displayImage(entry2.getLogoUrl(), hitView2.getIvLogo(), iconOptions);
                getMainActivity().getImageLoader().displayImage(entry2.getImageUrl(), hitView2.getIvImage(), pictureOptions);

                hitView2.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        getMainActivity().switchToProgramDetails(entry2.getId(), currentPage);
                    }
                });
            }
            catch (Exception e)
            {
                Utils.logMessage("e", "HitsFragment->", "getView hitView2 error: " + e.toString());
                
                // INVISIBLE rather than GONE keeps the empty slot's space in the row.
                hitView2.setVisibility(View.INVISIBLE);
            }

            if (threeColumns)
            {
                // **********************************************************************************************

                HitView hitView3 = (HitView)convertView.findViewById(R.id.hle_hv_3);
                hitView3.setVisibility(View.VISIBLE);

                try
                {
                    // With 7 entries in three columns, row 2 starts at 6, so both entry 7 and
                    // entry 8 are missing and slots two and three are both hidden.
                    final ProgramEntry entry3 = entries.get(firstIndex + 2);

                    hitView3.setTitle(entry3.getTitle());
                    hitView3.setHour(entry3.getHour());
                    hitView3.setChannel(entry3.getChannel());

                    hitView3.setFontRegular(getMainActivity().getRobotoRegular());

                    getMainActivity().getImageLoader().displayImage(entry3.getLogoUrl(), hitView3.getIvLogo(), iconOptions);
                    getMainActivity().getImageLoader().displayImage(entry3.getImageUrl(), hitView3.getIvImage(), pictureOptions);

                    hitView3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            getMainActivity().switchToProgramDetails(entry3.getId(), currentPage);
                        }
                    });
                }
                catch (Exception e)
                {
                    Utils.logMessage("e", "HitsFragment->", "getView hitView3 error: " + e.toString());

                    hitView3.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }
    }
}
