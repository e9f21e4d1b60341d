/*
 * Tests the push feature end to end under Robolectric, against a local PushServer that is started
 * before each test and stopped after it. Most tests work through boot broadcasts: when the default
 * SharedPreferences say a push is due, SmartService is started, fetches a campaign and posts a
 * notification. The notification's PendingIntents are then replayed into SmartNotificationAction,
 * and the activity it starts is checked. Finally the push requests and clicks the server recorded
 * are checked. The preference keys last_push_try, first_alarm_set_time, time_between_notification
 * and last_time_notification hold the timing state that makeDue and timingRules rewrite between
 * boots.
 */
package pl.zenteno.android.smartpush;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.zenteno.android.InAppWebView;
import pl.zenteno.android.programtv.NetworkChecker;
import pl.zenteno.android.programtv.SmartNotification;
import stubs.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class SmartPushTest {

    /**
     * One hour in milliseconds, used for the 48 h first wait and the notification intervals.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * Set afresh in setUp for each test.
     */
    private Application app;
    private SharedPreferences pref;
    private NotificationManager nm;
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server is restarted for every test, so clicks and push requests recorded by one test
        // never leak into the next.
        server = newServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static PushServer newServer() throws Exception {
        return new PushServer(PushServer.DEFAULT_PORT, Paths.get(PushServer.DEFAULT_DATA));
    }

    /**
     * Polls up to 1000 times, 10 ms apart, and drains the main looper on each round so callbacks
     * posted by background work can run. The final assert fails the test if the condition never
     * became true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Preferences of an install past its 48 h first wait, last tried a minute ago. */
    private void makeDue() {
        // The state this sets passes every check shown in timingRules: last try one minute ago
        // (outside the 5 s guard), first wait marked over with -1, and no last notification time,
        // so no interval applies.
        pref.edit().putLong("last_push_try", System.currentTimeMillis() - 60000).putLong("first_alarm_set_time", -1)
                .remove("last_time_notification").commit();
    }

    /** BOOT_COMPLETED reaches both BootReceivers of the manifest. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the receivers before the caller looks for a started service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextService() {
        // Robolectric only records startService calls. This consumes the oldest recorded start and
        // returns null when there is none.
        return shadowOf(app).getNextStartedService();
    }

    private Notification runService(Intent started, int campaignId) throws InterruptedException {
        assertEquals(SmartService.class.getName(), started.getComponent().getClassName());
        // The recorded start is run by hand: create, then onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(SmartService.class, started).create().startCommand(0, 1);
        // The notification id is the campaign id, which is what lets the test look it up.
        waitFor(() -> shadowOf(nm).getNotification(campaignId) != null);
        return shadowOf(nm).getNotification(campaignId);
    }

    /** Runs SmartNotificationAction as the notification's PendingIntent would; returns what it opened. */
    private Intent act(PendingIntent pi) {
        // Rebuilds the intent wrapped by the PendingIntent and drives the activity through setup,
        // so its click handling runs.
        Robolectric.buildActivity(SmartNotificationAction.class, shadowOf(pi).getSavedIntent()).setup();
        // Returns null when the action started no activity, which shortcut and the failure cases
        // rely on.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bootPushShowsEachCategoryAndActionsOpenTargetsAndReportClicks() throws Exception {
        // simple, web in-app like a browser
        makeDue();
        boot();
        // Successive boots are served campaigns 101, 102 and 103 in turn; 101 is a plain
        // notification with no style template.
        Notification simple = runService(nextService(), 101);
        assertNull(simple.extras.getString(Notification.EXTRA_TEMPLATE));
        // After a push the saved interval is 2 h (7 200 000 ms), and the time of the last
        // notification is stamped.
        assertEquals(7200000L, pref.getLong("time_between_notification", -1));
        assertTrue(pref.getLong("last_time_notification", -1) > 0);
        Intent web = act(simple.contentIntent);
        assertEquals(InAppWebView.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getBooleanExtra("inapp_like_browser_view", false));
        InAppWebView view = Robolectric.buildActivity(InAppWebView.class, web).setup().get();
        // The InAppWebView's content root holds the WebView as its first child.
        WebView webView = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8091/page/101", shadowOf(webView).getLastLoadedUrl());

        // big text, market
        makeDue();
        boot();
        Notification bigText = runService(nextService(), 102);
        assertEquals(Notification.BigTextStyle.class.getName(), bigText.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent market = act(bigText.contentIntent);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=pl.example.cinema", market.getDataString());

        // big picture with a call and an SMS button, web in-app plain
        makeDue();
        boot();
        Notification bigPicture = runService(nextService(), 103);
        assertEquals(Notification.BigPictureStyle.class.getName(), bigPicture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, bigPicture.actions.length);
        assertFalse(act(bigPicture.contentIntent).getBooleanExtra("inapp_like_browser_view", true));
        // Button order matters here: actions[0] is B1 (call) and actions[1] is B2 (SMS), matching
        // the click records checked below.
        assertEquals("tel:226000111", act(bigPicture.actions[0].actionIntent).getDataString());
        Intent sms = act(bigPicture.actions[1].actionIntent);
        assertEquals("smsto:7100", sms.getDataString());
        assertEquals("MECZ", sms.getStringExtra("sms_body"));

        String clientId = pref.getString("client_id", null);
        // The first push request recorded by the server is "1;" followed by the client id stored
        // in preferences.
        assertEquals("1;" + clientId, server.pushRequests().get(0));
        waitFor(() -> server.clicks().size() == 5);
        // Each click record is split on ";": field 0 is the client id, field 1 the campaign, field
        // 2 a 14-character value, and field 3 the origin. N is the notification body, B1 and B2
        // are the buttons.
        String[] expected = {"101;N", "102;N", "103;N", "103;B1", "103;B2"};
        for (int i = 0; i < expected.length; i++) {
            String[] f = server.clicks().get(i).split(";");
            assertEquals(expected[i], f[1] + ";" + f[3]);
            assertEquals(clientId, f[0]);
            assertEquals(14, f[2].length());
        }
    }

    @Test
    public void activityStartAsksForNotificationPermissionAndStartsPush() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Building SmartPush from an activity triggers the POST_NOTIFICATIONS request checked
        // below.
        new SmartPush(activity, "1", true);
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // first run: nothing fetched yet, the alarm to the BootReceiver set for 48 h
        assertNull(nextService());
        // The alarm repeats every 48 h and fires at the app's BootReceiver, which restarts the
        // same timing checks.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(48 * HOUR, alarm.interval);
        assertEquals(pl.zenteno.android.programtv.BootReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void timingRules() {
        long now = System.currentTimeMillis();
        boot(); // first run: waits
        assertNull(nextService());
        // The first boot only stamps the start of the first wait with the current time.
        assertTrue(pref.getLong("first_alarm_set_time", -1) >= now);

        // Example: a first wait that started 47 h ago is under the 48 h limit, so nothing starts;
        // 49 h ago, below, it does. last_push_try is set 10 s back each time so the 5 s guard does
        // not interfere.
        pref.edit().putLong("last_push_try", now - 10000).putLong("first_alarm_set_time", now - 47 * HOUR).commit();
        boot(); // within the 48 h first wait
        assertNull(nextService());

        pref.edit().putLong("last_push_try", now - 10000).putLong("first_alarm_set_time", now - 49 * HOUR).commit();
        boot(); // first wait over
        assertNotNull(nextService());
        // Once the first wait is over, its start time is replaced by -1 so the check is skipped
        // from then on.
        assertEquals(-1, pref.getLong("first_alarm_set_time", 0));

        boot(); // due, but tried again within 5 s
        assertNull(nextService());

        // Example: with an interval of 2 h and the last notification 1 h ago, 1 h remains and
        // nothing starts; at 3 h ago, below, a service starts.
        pref.edit().putLong("last_push_try", now - 10000).putLong("time_between_notification", 2 * HOUR)
                .putLong("last_time_notification", now - HOUR).commit();
        boot(); // interval not over
        assertNull(nextService());

        pref.edit().putLong("last_push_try", now - 10000).putLong("last_time_notification", now - 3 * HOUR).commit();
        boot(); // interval over
        assertNotNull(nextService());

        // A null active network makes the device count as offline, and that alone blocks the
        // start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pref.edit().putLong("last_push_try", now - 10000).remove("last_time_notification").commit();
        boot(); // offline
        assertNull(nextService());
    }

    @Test
    public void categoryMappingAndSmsButtonSplit() throws Exception {
        String picture = "http://127.0.0.1:8091/img/picture.png";
        // Each pair is {category, index into templates}. Category 0 posts nothing, 3 and 9 are
        // plain, 5 is big text and 7 is big picture.
        int[][] categoryToExpected = {{0, 0}, {3, 1}, {9, 1}, {5, 2}, {7, 3}};
        // Entry 0 is never read, because category 0 is skipped before the lookup.
        String[] templates = {null, null, Notification.BigTextStyle.class.getName(), Notification.BigPictureStyle.class.getName()};
        for (int[] c : categoryToExpected) {
            // The id 200 plus the category keeps each notification separate in the
            // NotificationManager.
            int id = 200 + c[0];
            SmartNotification.show(app, new JSONObject().put("campaign_id", id).put("notification_category", c[0])
                    .put("notification_message", picture).put("notification_web_url", "http://127.0.0.1:8091/page/1")
                    .put("notification_big_picture_button1_action_type", 2).put("notification_big_picture_button1_param", "7100#%#TAK")
                    .put("notification_big_picture_button2_action_type", 2).put("notification_big_picture_button2_param", "7100#%#"));
            // Category 0 never posts, so waiting for it would only time out.
            if (c[1] == 0) {
                continue;
            }
            waitFor(() -> shadowOf(nm).getNotification(id) != null);
            assertEquals(templates[c[1]], shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TEMPLATE));
        }
        assertNull(shadowOf(nm).getNotification(200)); // category 0 posts nothing
        // "number#%#body" makes the SMS button; "number#%#" splits into one part and makes none
        Notification.Action[] actions = shadowOf(nm).getNotification(207).actions;
        assertEquals(1, actions.length);
        Intent button = shadowOf(actions[0].actionIntent).getSavedIntent();
        assertEquals("smsto:7100", button.getStringExtra("notification_smsto"));
        assertEquals("TAK", button.getStringExtra("sms_body"));
        assertEquals("B1", button.getStringExtra("big_picture_button"));
    }

    @Test
    @Config(instrumentedPackages = "pl.zenteno.android.programtv.SmartNotification") // its clock stands still: one millisecond
    public void bigPictureBodyAndWebButtonOpenTheirOwnPagesAndReportTheirOwnClicks() throws Exception {
        String page = "http://127.0.0.1:8091/page/";
        SmartNotification.show(app, new JSONObject().put("campaign_id", 300).put("notification_category", 7)
                .put("notification_message", "http://127.0.0.1:8091/img/picture.png").put("notification_web_url", page + "body")
                .put("notification_big_picture_button1_action_type", 0).put("notification_big_picture_button1_param", page + "button"));
        waitFor(() -> shadowOf(nm).getNotification(300) != null);
        Notification notification = shadowOf(nm).getNotification(300);
        // The body and the web button each carry their own REDIRECT_URI rather than sharing the
        // campaign URL.
        assertEquals(page + "body", act(notification.contentIntent).getStringExtra("REDIRECT_URI"));
        assertEquals(page + "button", act(notification.actions[0].actionIntent).getStringExtra("REDIRECT_URI"));
        waitFor(() -> server.clicks().size() == 2);
        assertEquals("N", server.clicks().get(0).split(";")[3]);
        assertEquals("B1", server.clicks().get(1).split(";")[3]);
    }

    @Test
    public void clicksKeptWhileServerDownAndResentByNextPush() throws Exception {
        // With the server down, click reports cannot be delivered and are kept in preferences.
        server.stop();
        Intent click = new Intent(app, SmartNotificationAction.class).setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_CLICK2CALL")
                .putExtra("campaign_id", 7).putExtra("notification_call_number", "tel:123");
        Robolectric.buildActivity(SmartNotificationAction.class, click).setup();
        // Saved clicks are joined with "#$#". Splitting an empty string still yields one element,
        // so the isEmpty check is what proves exactly one click was saved.
        waitFor(() -> pref.getString("notification_saved_clicks", "").split("#\\$#").length == 1
                && !pref.getString("notification_saved_clicks", "").isEmpty());
        Robolectric.buildActivity(SmartNotificationAction.class, click.putExtra("campaign_id", 8)).setup();
        waitFor(() -> pref.getString("notification_saved_clicks", "").split("#\\$#").length == 2);

        makeDue();
        boot(); // resent while still down: kept once, not doubled
        // Idles a fixed 30 rounds instead of using waitFor, because the expected outcome is that
        // nothing changes.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, pref.getString("notification_saved_clicks", "").split("#\\$#").length);

        // The field is reassigned so that tearDown stops this restarted server.
        server = newServer().start();
        makeDue();
        boot();
        waitFor(() -> server.clicks().size() == 2);
        List<String> clicks = server.clicks();
        assertEquals("7", clicks.get(0).split(";")[1]);
        assertEquals("8", clicks.get(1).split(";")[1]);
        // After a successful resend the saved list is emptied.
        waitFor(() -> pref.getString("notification_saved_clicks", null).isEmpty());
    }

    @Test
    public void shortcutActionsOpenTheirTargetsAndReportClicks() throws Exception {
        String prefix = "pl.zenteno.android.mobiempush.ACTION_SHORTCUT_";
        // browser_type 1 opens InAppWebView without the browser-like view; type 2, below, sends an
        // ACTION_VIEW intent outside the app.
        Intent web = shortcut(prefix + "WEB", new Intent().putExtra("browser_type", 1)
                .putExtra("shortcut_web_url", "http://127.0.0.1:8091/page/a"));
        assertEquals(InAppWebView.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8091/page/a", web.getStringExtra("REDIRECT_URI"));
        assertFalse(web.getBooleanExtra("inapp_like_browser_view", true));
        Intent external = shortcut(prefix + "WEB", new Intent().putExtra("browser_type", 2)
                .putExtra("shortcut_web_url", "http://127.0.0.1:8091/page/b"));
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("http://127.0.0.1:8091/page/b", external.getDataString());
        assertEquals("market://details?id=a.b", shortcut(prefix + "MARKET",
                new Intent().putExtra("shortcut_market_name", "market://details?id=a.b")).getDataString());
        Intent sms = shortcut(prefix + "SMS", new Intent().putExtra("shortcut_smsto", "smsto:7100").putExtra("sms_body", "TAK"));
        assertEquals("smsto:7100", sms.getDataString());
        assertEquals("TAK", sms.getStringExtra("sms_body"));
        assertEquals("tel:123", shortcut(prefix + "CLICK2CALL",
                new Intent().putExtra("shortcut_call_number", "tel:123")).getDataString());
        // Every shortcut click is reported with the client id, campaign 9 and origin S.
        waitFor(() -> server.clicks().size() == 5);
        for (String click : server.clicks()) {
            assertTrue(click, click.startsWith(NetworkChecker.getClientId(app) + ";9;") && click.endsWith(";S"));
        }

        // with no app to open them, or no market link, the actions end without opening anything
        shadowOf(app).checkActivities(true);
        assertNull(shortcut(prefix + "SMS", new Intent().putExtra("shortcut_smsto", "smsto:7100")));
        assertNull(shortcut(prefix + "CLICK2CALL", new Intent().putExtra("shortcut_call_number", "tel:123")));
        assertNull(shortcut(prefix + "MARKET", new Intent().putExtra("shortcut_market_name", "market://details?id=a.b")));
        assertNull(shortcut(prefix + "MARKET", new Intent()));
        assertNull(shortcut("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_MARKET", new Intent()));
        assertNull(shortcut(prefix + "WEB", new Intent().putExtra("browser_type", 2).putExtra("shortcut_web_url", "http://127.0.0.1:8091/page/c")));
        assertNull(shortcut("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_WEB",
                new Intent().putExtra("browser_type", 2).putExtra("notification_web_url", "http://127.0.0.1:8091/page/d")));
    }

    private Intent shortcut(String action, Intent extras) {
        Intent click = new Intent(app, SmartNotificationAction.class).setAction(action).putExtras(extras)
                .putExtra("campaign_id", 9);
        Robolectric.buildActivity(SmartNotificationAction.class, click).setup();
        // Null here means the action opened nothing.
        return shadowOf(app).getNextStartedActivity();
    }
}
