/*
 * Walks through the screens that MainActivity switches between, on data from a TvApiServer started
 * before each test; setUp waits until the Now list has rows and its loading overlay is hidden. The
 * currentView and contentId fields are read by reflection and compared with the screen numbers in
 * the constants. The tests cover the Now list, favourites with sorting, filtering, selecting,
 * searching and dragging, the day-paged hits and station screens, programme details with their
 * reminder dialog, campaigns across recreation, back navigation with its history, and a few small
 * model and adapter rules. Where a result must arrive after a screen is left, AsyncTask work is
 * held in a PausedExecutorService and run afterwards.
 */
package pl.zenteno.android.programtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.tvapi.TvApiServer;

/** The screens MainActivity switches to, on the TV API replacement's data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The values of MainActivity's currentView field for each screen these tests visit.
     */
    private static final int NOW = 0, FAVORITES = 1, HITS = 3, DETAILS = 5, STATION = 6, CAMPAIGN = 8;

    private TvApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TvApiServer(TvApiServer.DEFAULT_PORT);
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // rows shown and the download finished (its end hides the loading overlay)
        waitFor(() -> nowList() != null && nowList().getAdapter().getCount() > 1
                && activity.findViewById(R.id.np_rl_loading).getVisibility() == View.GONE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Turns a timeout into a failed assertion, rather than a false result that might go
        // unchecked.
        assertTrue("timed out", AppTestSupport.waitFor(done));
    }

    private ListView nowList() {
        return (ListView) activity.findViewById(R.id.np_lv);
    }

    private int view() {
        // currentView is private, so it is read by reflection.
        return ReflectionHelpers.getField(activity, "currentView");
    }

    private int contentId() {
        return ReflectionHelpers.getField(activity, "contentId");
    }

    private <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    /** Taps row position of the list (a real tap's view and id), returns the item tapped. */
    private Object tap(ListView list, int position) {
        // Idle first, so the list has laid out its rows before one of them is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // ListView keeps only visible rows as children, so the child index is the position minus
        // the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        Object item = list.getItemAtPosition(position);
        // performItemClick returns true only when a click listener handled the tap.
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    private List<String> names(List<Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Channel c : channels) out.add(c.getName());
        return out;
    }

    private void recreate() {
        // recreate builds a new activity instance, so the field must be read again.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] dayTitles() {
        // The names are in Monday-first order; (DAY_OF_WEEK + 5) % 7 maps Calendar's Sunday 1 to 6
        // and Monday 2 to 0, so Wednesday 4 gives 9 % 7 = 2, "Środa".
        String[] names = {"Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota", "Niedziela"};
        String[] out = new String[7];
        Calendar c = Calendar.getInstance();
        // Page 0 is titled "Dziś" instead of a day name.
        out[0] = "Dziś";
        for (int i = 1; i < 7; i++) {
            c.add(Calendar.DAY_OF_YEAR, 1);
            out[i] = names[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7];
        }
        return out;
    }

    @Test
    public void nowPlayingRowsWithProgressOpenTheirOwnProgramme() throws Exception {
        ListView list = nowList();
        // One row per programme on now, plus the header row at position 0.
        assertEquals(activity.getDatabase().getNowPlaying().size() + 1, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, child 1 is the first programme row.
        View row = list.getChildAt(1);
        assertEquals(((ProgramWithProgress) list.getItemAtPosition(1)).getProgressPercent(),
                ((ProgressBar) row.findViewById(R.id.nple_pb_duration)).getProgress());

        // Tapping the last row checks that a position opens its own programme, not the first one.
        int last = list.getAdapter().getCount() - 1;
        ProgramWithProgress tapped = (ProgramWithProgress) tap(list, last);
        assertEquals(DETAILS, view());
        assertEquals(tapped.getId(), contentId());
        assertEquals(activity.getDatabase().getProgramDetails(tapped.getId()).getTimeAndTitle(),
                ((TextView) activity.findViewById(R.id.pd_tv_program_time)).getText().toString());
    }

    @Test
    public void favouritesSortFilterSelectClearAndSearch() throws Exception {
        AppTestSupport.openDrawerItem(activity, R.id.nav_favorites);
        assertEquals(FAVORITES, view());
        // The fragment is held in the activity's favoritesFragment field.
        ChannelsListFragment fragment = field(activity, "favoritesFragment");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_alphabetically));
        // The alphabetical sort lists all five channels.
        assertEquals("[Dwójka, Info24, Jedynka, Kino Plus, Sport Extra]", names(field(fragment, "channels")).toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_selected));
        // The selected sort shows only the three favourites, in their own order.
        assertEquals("[Jedynka, Dwójka, Kino Plus]", names(field(fragment, "channels")).toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_alphabetically));
        MenuItem toggle = menu.findItem(R.id.action_select_clear);
        // The toggle's title names the action it will take next, so the checks below work for
        // either starting state.
        String first = toggle.getTitle().toString();
        activity.onOptionsItemSelected(toggle);
        assertTrue(activity.getDatabase().getChannelsByIds("1", true).get(0).isFavorite());
        assertEquals(first.equals(activity.getString(R.string.main_menu_label_select)) ? 5 : 0,
                activity.getDatabase().getFavoriteChannels().size());
        activity.onOptionsItemSelected(toggle);
        // A second press flips the title back.
        assertEquals(first, toggle.getTitle().toString());

        // The search ignores case: "kino" finds "Kino Plus".
        fragment.searchChannels("kino");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Kino Plus]", names(field(fragment, "channels")).toString());
        // The list on screen shows the single match.
        assertEquals(1, ((ListView) activity.findViewById(R.id.fsc_lv)).getAdapter().getCount());
    }

    @Test
    public void favouritesCategoryOwnOrderCheckDragLogoAndLeaving() throws Exception {
        AppTestSupport.openDrawerItem(activity, R.id.nav_favorites);
        ChannelsListFragment fragment = field(activity, "favoritesFragment");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The category sort opens a dialog that lists the categories.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_category));
        ListView categories = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dcc_lv);
        // The dialog rows follow getCategories, so the index of "Filmowe" is its row position.
        int filmowe = activity.getDatabase().getCategories().indexOf("Filmowe");
        categories.performItemClick(categories.getAdapter().getView(filmowe, null, categories), filmowe, filmowe);
        assertEquals("[Kino Plus]", names(field(fragment, "channels")).toString());

        // The own sort shows every channel by position.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_own));
        ListView list = (ListView) activity.findViewById(R.id.fsc_lv);
        assertEquals("[Jedynka, Dwójka, Info24, Kino Plus, Sport Extra]", names(field(fragment, "channels")).toString());
        // dragging row 0 onto row 1 saves both orders
        ((com.nhaarman.listviewanimations.ArrayAdapter<?>) field(fragment, "adapter")).swapItems(0, 1);
        assertEquals("[Dwójka, Jedynka, Info24, Kino Plus, Sport Extra]",
                names(activity.getDatabase().getSortedChannels("position", null)).toString());

        // checking Info24, which has no programmes yet, and leaving downloads its day
        View info = list.getAdapter().getView(2, null, list);
        info.findViewById(R.id.fsle_iv_check).performClick();
        assertTrue(activity.getDatabase().getChannel(3).isFavorite());
        String now = Utils.formatDateTime(new java.util.Date());
        // Only Info24, channel 3, is due: it has just been selected and has no programmes yet.
        assertEquals("3", activity.getDatabase().getChannelIdsToDownload(now));
        // A logo tap opens the station details for that channel.
        info.findViewById(R.id.fsle_iv_logo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STATION, view());
        assertEquals(3, contentId());
        // Leaving favourites starts the download; the wait ends once no channel is due.
        waitFor(() -> activity.getDatabase().getChannelIdsToDownload(now).isEmpty());
    }

    private ListView page(ViewPager pager, int position, int listId) {
        // Each page is tagged with its position as a string; the lookup gives null until the pager
        // has created that page.
        View page = pager.findViewWithTag(String.valueOf(position));
        return page == null ? null : (ListView) page.findViewById(listId);
    }

    /** Shows a day page, waits for its download, checks the titles; returns the page's list. */
    private ListView dayPage(int position, int listId) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Seven day pages, starting with today.
        assertEquals(7, pager.getAdapter().getCount());
        String[] titles = dayTitles();
        for (int i = 0; i < 7; i++) assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        // With no smooth scroll, the page exists right after the call.
        pager.setCurrentItem(position, false);
        waitFor(() -> page(pager, position, listId) != null && page(pager, position, listId).getAdapter() != null
                && page(pager, position, listId).getAdapter().getCount() > 0);
        return page(pager, position, listId);
    }

    private int currentPage() {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    @Test
    public void hitsAndStationDetailsDayPagesDownloadAndOpenDetails() throws Exception {
        AppTestSupport.openDrawerItem(activity, R.id.nav_hits);
        assertEquals(HITS, view());
        // Page 2 is the day after tomorrow.
        ListView hits = dayPage(2, R.id.hc_lv);
        View row = hits.getAdapter().getView(0, null, hits);
        // hle_hv_1 is the first hit in the row.
        row.findViewById(R.id.hle_hv_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DETAILS, view());
        back();
        assertEquals(HITS, view());
        assertEquals("the page is kept", 2, currentPage());

        int channel = activity.getDatabase().getNowPlaying().get(0).getChannelId();
        // Opens the station of the first programme on now.
        activity.showStationDetails(channel);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(STATION, view());
        ListView day = dayPage(3, R.id.sdc_lv);
        ProgramWithProgress tapped = (ProgramWithProgress) tap(day, 0);
        assertEquals(channel, tapped.getChannelId());
        assertEquals(DETAILS, view());
        assertEquals(tapped.getId(), contentId());
        back();
        assertEquals(STATION, view());
        assertEquals(channel, contentId());
        assertEquals("the page is kept", 3, currentPage());
        // Back from the station screen goes to the hits screen, the one before it in the history.
        back();
        assertEquals(HITS, view());
    }

    @Test
    public void programmeDetailsBindTextsAndRefuseAReminderAfterTheStart() throws Exception {
        ProgramWithProgress tapped = (ProgramWithProgress) tap(nowList(), 1);
        // The related count moves off -1 once the details download has stored the replays.
        waitFor(() -> activity.getDatabase().getProgramDetails(tapped.getId()).getRelatedCount() != -1);
        ProgramDetails details = activity.getDatabase().getProgramDetails(tapped.getId());
        assertEquals(details.getSummaryLine(), ((TextView) activity.findViewById(R.id.pd_tv_program_title)).getText().toString());
        assertEquals(details.getTimeAndTitle(), ((TextView) activity.findViewById(R.id.pd_tv_program_time)).getText().toString());
        assertEquals(details.getDetailsText(), ((TextView) activity.findViewById(R.id.pd_tv_program_details)).getText().toString());
        // The activity's title becomes the programme's title.
        assertEquals(details.getTitle(), activity.getTitle().toString());

        activity.findViewById(R.id.pd_iv_alarm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.tp_add_time);
        int hour = picker.getCurrentHour(), minute = picker.getCurrentMinute();
        Calendar start = Calendar.getInstance();
        start.setTime(Utils.parseDateTime(details.getStartDateTime()));
        // The dialog opens at the programme's start time.
        assertEquals(start.get(Calendar.HOUR_OF_DAY), hour);
        assertEquals(start.get(Calendar.MINUTE), minute);
        // Sets one minute after the start, moving to the next hour when the minute is 59.
        if (minute < 59) picker.setCurrentMinute(minute + 1);
        else picker.setCurrentHour(hour + 1);
        dialog.findViewById(R.id.tv_add_ok).performClick();
        // The later time is refused with a toast, the dialog stays open and nothing is stored.
        assertEquals(activity.getString(R.string.pd_toast_alarm_to_late), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(null, activity.getDatabase().getLastAlarm());
    }

    @Test
    public void campaignDrawerItemOpensItsEntriesAlsoAfterRecreation() throws Exception {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        MenuItem[] item = new MenuItem[1];
        // Campaign items reach the drawer after their download, so the item is found by its title.
        waitFor(() -> {
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getTitle().toString().equals("Filmy tygodnia")) item[0] = menu.getItem(i);
            return item[0] != null;
        });
        activity.onNavigationItemSelected(item[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAMPAIGN, view());
        // The activity's title is the campaign's.
        assertEquals("Najlepsze filmy tygodnia", activity.getTitle().toString());
        List<Integer> ids = campaignEntryIds();
        // a view made again for the same fragment lists its entries once
        CampaignFragment campaign = field(activity, "campaignFragment");
        // Detaching and attaching rebuilds the view of the same fragment instance.
        activity.getSupportFragmentManager().beginTransaction().detach(campaign).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(campaign).commitNow();
        assertEquals(ids, campaignEntryIds());
        // Recreation keeps the campaign screen and its entries.
        recreate();
        assertEquals(CAMPAIGN, view());
        assertEquals(ids, campaignEntryIds());
        ListView list = (ListView) activity.findViewById(R.id.cf_lv);
        View row = list.getAdapter().getView(0, null, list);
        // The button on the first row opens that entry's details.
        row.findViewById(R.id.cfli_b_more_or_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DETAILS, view());
        // Recreated while on details; back must still return to the campaign with its title and
        // entries.
        recreate();
        back();
        assertEquals(CAMPAIGN, view());
        assertEquals("Najlepsze filmy tygodnia", activity.getTitle().toString());
        assertEquals(ids, campaignEntryIds());

        // details left while their programme still downloads: the download ends unseen
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ListView again = (ListView) activity.findViewById(R.id.cf_lv);
        // Opens the second entry's details while its download is held.
        again.getAdapter().getView(1, null, again).findViewById(R.id.cfli_b_more_or_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DETAILS, view());
        // a day download ending now finds no stored entry to refresh
        ((ProgramDetailsFragment) field(activity, "programDetailsFragment")).refreshEntry();
        // Back first, then the held tasks run, so their results arrive after the details screen is
        // gone and the campaign screen must stay.
        back();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CAMPAIGN, view());
    }

    private List<Integer> campaignEntryIds() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.cf_lv);
        // The server's campaign has three entries; waits while they load.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) ids.add(((EntryCampaign) list.getAdapter().getItem(i)).getEntryId());
        return ids;
    }

    @Test
    public void backReturnsDoubleBackExitsRecreateKeepsViewAndHistory() throws Exception {
        ProgramWithProgress tapped = (ProgramWithProgress) tap(nowList(), 1);
        assertEquals(DETAILS, view());
        back();
        assertEquals(NOW, view());

        activity.showStationDetails(tapped.getChannelId());
        activity.switchToProgramDetails(tapped.getId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // leaving the app and coming back keeps the history
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from details goes to the station screen.
        back();
        assertEquals(STATION, view());
        activity.switchToProgramDetails(tapped.getId(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Recreation keeps the details screen and its programme.
        recreate();
        assertEquals(DETAILS, view());
        assertEquals(tapped.getId(), contentId());
        assertEquals(activity.getDatabase().getProgramDetails(tapped.getId()).getTimeAndTitle(),
                ((TextView) activity.findViewById(R.id.pd_tv_program_time)).getText().toString());
        back();
        assertEquals(STATION, view());
        assertEquals(tapped.getChannelId(), contentId());
        // The history survived the recreation: details, then station, then Now.
        back();
        assertEquals(NOW, view());
        // the station page's day downloads end before the replace back to Now is carried out
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The station screen opens while its day downloads are held.
        activity.showStationDetails(tapped.getChannelId());
        shadowOf(Looper.getMainLooper()).idle();
        // runAll returns the number of tasks it ran, so a value above 0 proves downloads were
        // queued.
        assertTrue(background.runAll() > 0);
        back();
        assertEquals(NOW, view());
        // After the move back, the Now list is filled again.
        assertTrue(nowList().getAdapter().getCount() > 1);
        back();
        // The first back on Now only shows the toast.
        assertEquals(activity.getString(R.string.double_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back();
        // The second back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStackEntryRoundTripHitsRowPackingAndDayTitles() throws Exception {
        // Serializing and parsing again keeps the screen, the page and the content id.
        BackStackEntry entry = new BackStackEntry(new BackStackEntry(6, 3, 42).serialize());
        assertEquals(6, entry.getViewId());
        assertEquals(3, entry.getPageNumber());
        assertEquals(42, entry.getContentId());
        // Values of -1 survive the round trip.
        entry = new BackStackEntry(new BackStackEntry(0, -1, -1).serialize());
        assertEquals(-1, entry.getPageNumber());
        assertEquals(-1, entry.getContentId());

        AppTestSupport.openDrawerItem(activity, R.id.nav_hits);
        HitsFragment hits = field(activity, "hitsFragment");
        List<ProgramEntry> entries = new ArrayList<>();
        // Expected row counts for 0 to 7 entries: rounded-up n / 2 with two per row and n / 3 with
        // three per row, so 7 entries give 4 and 3 rows.
        int[] two = {0, 1, 1, 2, 2, 3, 3, 4}, three = {0, 1, 1, 1, 2, 2, 2, 3};
        for (int n = 0; n < 8; n++) {
            // threeColumns is set by reflection before each adapter is built.
            ReflectionHelpers.setField(hits, "threeColumns", false);
            assertEquals(two[n], hits.new HitsListAdapter(entries).getCount());
            ReflectionHelpers.setField(hits, "threeColumns", true);
            assertEquals(three[n], hits.new HitsListAdapter(entries).getCount());
            // The entry is added after the checks, so step n checks n entries.
            entries.add(new ProgramEntry(n, "T" + n, "2026-01-01 20:00:00", "C", "l", "i"));
        }
        ReflectionHelpers.setField(hits, "threeColumns", false);
        ListView list = new ListView(activity);
        // Seven entries at two per row leave row 3 with entry 6 alone.
        View last = hits.new HitsListAdapter(entries.subList(0, 7)).getView(3, null, list);
        assertEquals(View.VISIBLE, last.findViewById(R.id.hle_hv_1).getVisibility());
        // The unused second slot is made invisible.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.hle_hv_2).getVisibility());
        // the style constructor fills the view once, as the layout's does
        assertEquals(new HitView(activity, null).getChildCount(), new HitView(activity, null, 0).getChildCount());

        // day titles: Calendar.DAY_OF_WEEK (1 Sunday) to the Monday-first name list
        assertEquals(R.string.day_sunday, WeekDays.dayNameResIds[WeekDays.calendarDayOrder[Calendar.SUNDAY]]);
        // Calendar.MONDAY, which is 2, maps to the first name in the Monday-first list.
        assertEquals(R.string.day_monday, WeekDays.dayNameResIds[WeekDays.calendarDayOrder[Calendar.MONDAY]]);
        assertEquals(R.string.day_saturday, WeekDays.dayNameResIds[WeekDays.calendarDayOrder[Calendar.SATURDAY]]);
    }
}
