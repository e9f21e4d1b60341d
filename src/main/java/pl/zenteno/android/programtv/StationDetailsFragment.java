/*
 * Shows one channel's programme as a seven-page pager, one day per page starting with today, using
 * the channel id and starting page passed in the arguments. Each page reads its entries from
 * MainActivity's database and asks the activity to download that day when the network is up and
 * fewer than five entries are stored. When a download finishes, reloadPage rebuilds the list of
 * the page found by its tag. The page last scrolled to is kept in currentPage and is handed to the
 * activity on pause and when an entry is opened.
 */
package pl.zenteno.android.programtv;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.Calendar;
import java.util.List;

public class StationDetailsFragment extends Fragment {

	private ViewPager pager;
	private PageIndicator indicator;
	/**
	 * -1 means no channel id was passed; the database lookup in onCreateView is then skipped and
	 * the title is left unchanged.
	 */
	private int channelId = -1;
	private int pageNumber = -1;
	private DayPagerAdapter dayAdapter;
	private Channel channel;
	/**
	 * Today's index in WeekDays' order, used by DayPagerAdapter to name the pages after the first
	 * one.
	 */
	private int startDay;
	private int currentPage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Calendar calendar = Calendar.getInstance();
		startDay = WeekDays.calendarDayOrder[calendar
				.get(Calendar.DAY_OF_WEEK)];

		Bundle args = getArguments();
		if (args != null) {
			channelId = args.getInt("channel_id", -1);
			pageNumber = args.getInt("page_number", -1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (channelId != -1) {
			channel = getMainActivity().getDatabase().getChannel(channelId);
		}
		if (channel != null) {
            getMainActivity().setTitle(channel.getName());
		}

		dayAdapter = new DayPagerAdapter(startDay);
		View view = inflater.inflate(R.layout.titled_pager_layout, container,
				false);
		pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(dayAdapter);
		indicator = (TitlePageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
                        Utils.logEvent("StationDetailsFragment->",
                                "onPageSelected position=" + position);
                        Utils.sendPartialPageview(getContext());
					}
					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
                        Utils.logEvent("StationDetailsFragment->",
                                "onPageScrolled position=" + position);
						// Updated on every scroll callback, so this holds the page the pager last
						// showed when the fragment pauses.
						currentPage = position;
					}
					@Override
					public void onPageScrollStateChanged(int state) {
                        Utils.logEvent("StationDetailsFragment->",
                                "onPageScrollStateChanged state=" + state);
					}
				});
		// A page number of -1 means none was passed, so the pager stays on today.
		if (pageNumber != -1) {
			pager.setCurrentItem(pageNumber);
		}
        Utils.sendPartialPageview(getContext());

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		getMainActivity().setPageNumber(currentPage);
	}

	@Override
	public void onDestroy() {
		channel = null;
		dayAdapter = null;
		indicator = null;
		pager = null;
		super.onDestroy();
	}

	public void reloadPage(int pagePosition) {
        Utils.logEvent("StationDetailsFragment->", "notifyDataDownload pagePosition= " + pagePosition);
		// The page view is found by the tag set in createPage. If the pager does not hold that
		// page at the moment, the lookup yields null and the failure is only logged.
		if ((pager != null) && (pagePosition != -1)) {
			try {
				View currentView = pager.findViewWithTag(String.valueOf(pagePosition));
				ListView lvEntries = (ListView) currentView.findViewById(R.id.sdc_lv);
				lvEntries.setAdapter(new EntryListAdapter(getEntryList(pagePosition,
						Calendar.getInstance(), Calendar.getInstance()), pagePosition == 0));

                Utils.logEvent("StationDetailsFragment->", "notifyDataDownload after update listview");
			} catch (Exception e) {
                Utils.logMessage("e", "StationDetailsFragment->", "notifyDataDownload error: " + e.toString());
			}
		}
	}

	private List<ProgramWithProgress> getEntryList(int pagePosition,
			Calendar startCalendar, Calendar endCalendar) {
		// Page 0 starts at the current time and asks the database to update the progress times;
		// every other page starts at midnight, e.g. page 2 covers the day after tomorrow from
		// 00:00:00.
		boolean updateTime = true;
		if (pagePosition != 0) {
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);

			updateTime = false;

			startCalendar.add(Calendar.DAY_OF_YEAR, pagePosition);
			endCalendar.add(Calendar.DAY_OF_YEAR, pagePosition);
		}

		// The end is always 23:59:59 of the page's day. Only the start reaches the database query,
		// while createPage passes the end on to the download request.
		endCalendar.set(Calendar.HOUR_OF_DAY, 23);
		endCalendar.set(Calendar.MINUTE, 59);
		endCalendar.set(Calendar.SECOND, 59);
		endCalendar.set(Calendar.MILLISECOND, 0);

        Utils.logEvent("StationDetailsFragment->",
                "getEntryList(" + pagePosition + ", " + startCalendar.getTime().toString() + ", " + endCalendar.getTime().toString() + ")");

		String start = Utils.formatDateTime(startCalendar.getTime());

		return getMainActivity().getDatabase().getEntriesWithProgress(channelId, start, updateTime);
	}

	private MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	class DayPagerAdapter extends PagerAdapter {

		int dayOffset = 0;

		public DayPagerAdapter(int dayOffset) {
			this.dayOffset = dayOffset;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			return createPage(collection, position);
		}

		@Override
		public int getCount() {
			// There are always seven pages, today plus the next six days.
			return 7;
		}

		public View createPage(View container, int position) {
            Utils.logEvent("StationDetailsFragment->", "instantiateItem : " + position);
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.channel_details_content, null);
			ListView lvEntries = (ListView) view.findViewById(R.id.sdc_lv);

			Calendar startCalendar = Calendar.getInstance();
			Calendar endCalendar = Calendar.getInstance();

			List<ProgramWithProgress> entries = getEntryList(position,
					startCalendar, endCalendar);
            Utils.logEvent("StationDetailsFragment->", "instantiateItem " + position
					+ " datetime=" + Utils.formatDateTime(startCalendar.getTime())
					+ "; listENP.size=" + entries.size());

			if (Utils.isNetworkAvailable(getActivity())) {
				// download the day's programme when fewer than 5 entries are stored
				boolean needRun = false;
				if (entries.isEmpty()) {
					needRun = true;
				} else {
					int size = entries.size();
					ProgramWithProgress lastEntry = entries.get(size - 1);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(
							Utils.parseDateTime(lastEntry
									.getStartDateTime()));
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					if (size < 5) {
						needRun = true;
                        Utils.logEvent("StationDetailsFragment->", "instantiateItem " + position
								+ " enp time=" + lastEntry.getStartTime()
								);
					}
				}
				// The page position goes with the request, so that the finished download can call
				// reloadPage for this page.
				if (needRun) {
					getMainActivity().runDownloadTask(
							String.valueOf(channelId),
							String.valueOf(channelId),
							Utils.formatDateTime(startCalendar.getTime()),
							Utils.formatDateTime(endCalendar.getTime()),
							position);
				}
			}
			lvEntries.setAdapter(new EntryListAdapter(entries, position == 0));
			lvEntries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The saved page number is currentPage, not this page's position, which is
					// shadowed here by the row position.
					getMainActivity().switchToProgramDetails(
							((ProgramWithProgress) lvEntries
									.getItemAtPosition(position)).getId(),
							currentPage);
				}
			});

			// This tag is the key that reloadPage uses to find the page's view again.
			view.setTag(String.valueOf(position));

			if (view != null) {
				((ViewPager) container).addView(view, 0);
			}

			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
            Utils.logEvent("StationDetailsFragment->", "destroyItem : " + position);
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			if (position == 0) {
				title = getString(R.string.day_today);
			} else {
				// Later pages count on from today and wrap after index 6, e.g. with dayOffset 5,
				// position 3 gives 8 and then index 1.
				int day = position + dayOffset;
				if (day > 6) {
					day -= 7;
				}
				title = getString(WeekDays.dayNameResIds[day]);
			}
			return title;
		}
	}

	class EntryListAdapter extends BaseAdapter {

		List<ProgramWithProgress> entries;
		boolean isToday = false;

		public EntryListAdapter(List<ProgramWithProgress> entries,
				boolean isToday) {
			this.entries = entries;
			this.isToday = isToday;
		}

		@Override
		public Object getItem(int position) {
			return getEntry(position);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		public ProgramWithProgress getEntry(int location) {
			return entries.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ProgramWithProgress entry = entries.get(position);

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.channel_details_list_element, parent, false);
			}

			TextView tvTime = (TextView) convertView.findViewById(R.id.sdle_tv_hour);
			TextView tvTitle = (TextView) convertView.findViewById(R.id.sdle_tv_title);
			TextView tvDetails = (TextView) convertView.findViewById(R.id.sdle_tv_details);
			ProgressBar pbDuration = (ProgressBar) convertView.findViewById(R.id.sdle_pb_duration);

			tvTime.setTypeface(getMainActivity().getRobotoRegular());
			tvTitle.setTypeface(getMainActivity().getRobotoBold());
			tvDetails.setTypeface(getMainActivity().getRobotoLight());

			tvTime.setText(entry.getStartTime());
			tvTitle.setText(entry.getSubtitle());
			tvDetails.setText(entry.getDescription());
			// The progress bar is used only on the first row of today's page, and there it is set
			// from the entry's progress percent; every other row hides it.
			if (position == 0) {
				if (isToday) {
					pbDuration.setVisibility(View.VISIBLE);
					pbDuration.setProgress(entry.getProgressPercent());
				}
			} else {
				pbDuration.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
}
