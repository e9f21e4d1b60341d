package pl.zenteno.android.programtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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

    private static final int NOW = 0, FAVORITES = 1, HITS = 3, DETAILS = 5, STATION = 6, CAMPAIGN = 8;

    private TvApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new TvApiServer(8089);
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> nowList() != null && nowList().getAdapter().getCount() > 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.call());
    }

    private ListView nowList() {
        return (ListView) activity.findViewById(R.id.np_lv);
    }

    private int view() {
        return ReflectionHelpers.getField(activity, "currentView");
    }

    private int contentId() {
        return ReflectionHelpers.getField(activity, "contentId");
    }

    private <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    private void drawer(int id) {
        MenuItem item = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
        activity.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps row position of the list (a real tap's view and id), returns the item tapped. */
    private Object tap(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        Object item = list.getItemAtPosition(position);
        assertTrue(list.performItemClick(row, position, list.getItemIdAtPosition(position)));
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    private List<String> names(List<Channel> channels) {
        List<String> out = new ArrayList<>();
        for (Channel c : channels) out.add(c.getName());
        return out;
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] dayTitles() {
        String[] names = {"Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota", "Niedziela"};
        String[] out = new String[7];
        Calendar c = Calendar.getInstance();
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
        assertEquals(activity.getDatabase().getNowPlaying().size() + 1, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        assertTrue(((ProgressBar) row.findViewById(R.id.nple_pb_duration)).getProgress() > 0);

        int last = list.getAdapter().getCount() - 1;
        ProgramWithProgress tapped = (ProgramWithProgress) tap(list, last);
        assertEquals(DETAILS, view());
        assertEquals(tapped.getId(), contentId());
        assertEquals(activity.getDatabase().getProgramDetails(tapped.getId()).getTimeAndTitle(),
                ((TextView) activity.findViewById(R.id.pd_tv_program_time)).getText().toString());
    }

    @Test
    public void favouritesSortFilterSelectClearAndSearch() throws Exception {
        drawer(R.id.nav_favorites);
        assertEquals(FAVORITES, view());
        ChannelsListFragment fragment = field(activity, "favoritesFragment");
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_alphabetically));
        assertEquals("[Dwójka, Info24, Jedynka, Kino Plus, Sport Extra]", names(field(fragment, "channels")).toString());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_selected));
        assertEquals("[Jedynka, Dwójka, Kino Plus]", names(field(fragment, "channels")).toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_sort_alphabetically));
        MenuItem toggle = menu.findItem(R.id.action_select_clear);
        String first = toggle.getTitle().toString();
        activity.onOptionsItemSelected(toggle);
        assertTrue(activity.getDatabase().getChannelsByIds("1", true).get(0).isFavorite());
        assertEquals(first.equals(activity.getString(R.string.main_menu_label_select)) ? 5 : 0,
                activity.getDatabase().getFavoriteChannels().size());
        activity.onOptionsItemSelected(toggle);
        assertEquals(first, toggle.getTitle().toString());

        fragment.searchChannels("kino");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Kino Plus]", names(field(fragment, "channels")).toString());
        assertEquals(1, ((ListView) activity.findViewById(R.id.fsc_lv)).getAdapter().getCount());
    }
}
