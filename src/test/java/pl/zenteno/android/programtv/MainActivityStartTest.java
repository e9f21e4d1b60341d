/*
 * Checks how MainActivity starts up against a TvApiServer that is started on its default port
 * before each test and stopped after it. The first test runs a whole first launch, waits for the
 * Now list to fill, then launches again with the server down, so that the second start can only
 * use what the first one stored in the application's database and default preferences. The other
 * two tests cover a double back press while background work is held, and a launch with no server
 * at all. The "get_channels_list_time" preference is -1 until a channel list download has been
 * recorded, and each test reads it for that reason.
 */
package pl.zenteno.android.programtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.tvapi.TvApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    /**
     * Tests that stop the server early set this to null so that stopServer does not stop it a
     * second time.
     */
    private TvApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new TvApiServer(TvApiServer.DEFAULT_PORT);
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void firstLaunchDownloadsAndShowsWhatIsOnNow() throws Exception {
        // launch idles the main looper only once, and the downloads go on after that, so the rows
        // have to be waited for.
        final MainActivity activity = AppTestSupport.launch().get();
        final ListView now = (ListView) activity.findViewById(R.id.np_lv);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(now) > 0));
        // the three channels the server marks selected, each with what it shows now
        assertEquals(3, AppTestSupport.rows(now));
        // Five channels are stored but only three rows are shown, because the Now list holds only
        // the selected channels.
        assertEquals(5, activity.getDatabase().getChannels().size());
        // An empty id list for the current time means every selected channel already has an entry
        // covering now, so nothing is left to download.
        assertEquals("", activity.getDatabase().getChannelIdsToDownload(Utils.formatDateTime(new java.util.Date())));
        // Position 1 is the first programme row; position 0 is the header row, which rows()
        // subtracts.
        View row = now.getAdapter().getView(1, null, now);
        ProgressBar progress = (ProgressBar) row.findViewById(R.id.nple_pb_duration);
        // The bar holds the share of the programme already shown, so its value must lie between 0
        // and 100.
        assertTrue(progress.getProgress() >= 0 && progress.getProgress() <= 100);
        assertFalse(((TextView) row.findViewById(R.id.nple_tv_title)).getText().toString().isEmpty());
        // campaigns join the drawer after the five fixed items
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Polled separately, because the campaign items reach the drawer after the list rows do.
        assertTrue(AppTestSupport.waitFor(() -> nav.getMenu().size() > 5));
        // the interstitial is asked for from the second launch on
        assertNull(ReflectionHelpers.getField(activity, "adManager"));

        // a second launch the same day asks for no channel list
        long listTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("get_channels_list_time", -1);
        // A positive value proves that the first launch recorded a finished channel list download.
        assertTrue(listTime > 0);
        // The server is stopped and the field nulled, so the second launch can only read stored
        // data and stopServer skips the server.
        server.stop();
        server = null;
        MainActivity second = AppTestSupport.launch().get();
        ListView secondNow = (ListView) second.findViewById(R.id.np_lv);
        // Three rows are present after launch's single idle, with no server running, so they come
        // from the database.
        assertEquals(3, AppTestSupport.rows(secondNow));
        assertNotNull(ReflectionHelpers.getField(second, "adManager"));
        // The unchanged time shows that the second launch finished no channel list request.
        assertEquals(listTime, PreferenceManager.getDefaultSharedPreferences(second).getLong("get_channels_list_time", -1));
    }

    @Test
    public void doubleBackBeforeTheChannelListArrivesExitsQuietly() throws Exception {
        // AsyncTask work waits in this executor until runAll, so both back presses happen before
        // any download ends.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only arms the exit; the second one finishes the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The held downloads run only after the activity is finishing.
        background.runAll();
        AppTestSupport.idle();
        // Still -1, so the channel list that arrived after the exit was not recorded.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getLong("get_channels_list_time", -1));
    }

    @Test
    public void launchWithTheServerDownShowsAnEmptyList() throws Exception {
        // Stopped before the launch, so every request fails.
        server.stop();
        server = null;
        MainActivity activity = AppTestSupport.launch().get();
        // The real sleep gives the background threads time to reach the refused connection before
        // the looper is idled.
        Thread.sleep(300);
        AppTestSupport.idle();
        assertEquals(0, AppTestSupport.rows((ListView) activity.findViewById(R.id.np_lv)));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("get_channels_list_time", -1));
        // A failed download leaves the activity open with an empty list.
        assertFalse(activity.isFinishing());
    }
}
