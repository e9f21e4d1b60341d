/*
 * Drives MainActivity against a TvApiServer for the programme table and for reminders. Each test
 * starts from a launch that waits until the Now list shows three rows, so that today's data are
 * stored before anything is checked. A reminder is followed from the alarm dialog of the details
 * screen, through AlarmManager and ReminderReceiver, to the notification it posts, and back into
 * MainActivity through that notification's intent. Only alarms aimed at ReminderReceiver are
 * counted, because other alarms are scheduled beside them.
 */
package pl.zenteno.android.programtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pl.zenteno.android.programtv.tablefreezpane.TableMainLayout;
import stubs.tvapi.TvApiServer;

@RunWith(RobolectricTestRunner.class)
public class RemindersTableTest {

    private TvApiServer server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new TvApiServer(TvApiServer.DEFAULT_PORT);
        server.start();
        activity = AppTestSupport.launch().get();
        final ListView now = (ListView) activity.findViewById(R.id.np_lv);
        // Waits for exactly three rows, one for each selected channel in the server's data.
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(now) == 3));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void programTableShowsTodaysGrid() {
        // Opens the table through the drawer, the same way a tap does.
        AppTestSupport.openDrawerItem(activity, R.id.nav_program);
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.frame_content);
        TableMainLayout table = (TableMainLayout) frame.getChildAt(0);
        ProgramTableFragment fragment = (ProgramTableFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_content);
        // times holds the quarter-hour column labels of the grid.
        String[] times = ReflectionHelpers.getField(table, "times");
        int maxLength = activity.getDatabase().getMaxLength(fragment.getDate());
        // One label per started quarter hour, rounded up; for example, 195 minutes gives (195 +
        // 14) / 15 = 13 labels.
        assertEquals((maxLength + 14) / 15, times.length);
        // The first label is the fragment's start time, which falls on a quarter hour.
        assertEquals(Utils.formatTime(fragment.getCalendar()), times[0]);
        assertEquals(0, fragment.getCalendar().get(java.util.Calendar.MINUTE) % 15);

        // names column beside the grid: the header row, then a row per selected station
        LinearLayout tableRow = (LinearLayout) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
        LinearLayout names = (LinearLayout) tableRow.getChildAt(0);
        LinearLayout grid = (LinearLayout) ((ViewGroup) tableRow.getChildAt(1)).getChildAt(0);
        // A header row plus three selected stations on each side, so the names line up with the
        // grid rows.
        assertEquals(4, names.getChildCount());
        assertEquals(4, grid.getChildCount());
        assertEquals("Jedynka", ((TextView) names.getChildAt(1)).getText().toString());
        // The table entries come in row order, so the first entry is the first cell of the first
        // station row.
        List<ProgramEntry2> entries = activity.getDatabase().getProgramTable(fragment.getDate());
        LinearLayout firstRow = (LinearLayout) grid.getChildAt(1);
        float density = activity.getResources().getDisplayMetrics().density;
        ProgramEntry2 first = entries.get(0);
        // A cell's width is minutes × MINUTE_WIDTH_DP × density, truncated to int, so it equals
        // the programme's length on the time axis.
        assertEquals((int) (first.getDurationMinutes() * ProgramTableFragment.MINUTE_WIDTH_DP * density),
                firstRow.getChildAt(0).getLayoutParams().width);
        // Only the end of the cell text is checked, because the title follows whatever the cell
        // shows before it.
        assertTrue(((TextView) firstRow.getChildAt(0)).getText().toString().endsWith(first.getTitle()));
    }

    @Test
    public void reminderIsListedRingsAndOpensItsProgramme() throws Exception {
        // This programme has already started, yet confirming the dialog's default time, its start,
        // stores the reminder.
        ProgramWithProgress playing = activity.getDatabase().getNowPlaying().get(0);
        activity.showProgramDetails(playing.getId());
        AppTestSupport.idle();
        // The alarm icon opens the time dialog, and tv_add_ok confirms it.
        activity.findViewById(R.id.pd_iv_alarm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add_ok).performClick();
        AppTestSupport.idle();

        CategoryItem alarm = activity.getDatabase().getLastAlarm();
        assertEquals(playing.getId(), alarm.getCode());
        // The stored label is the start time cut to minutes.
        assertEquals(playing.getStartDateTime().substring(0, 16), alarm.getLabel());
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = reminderAlarms(alarmManager).get(0);
        // The alarm fires at the start time, the stored string parsed into milliseconds.
        assertEquals(Utils.parseDateTime(playing.getStartDateTime()).getTime(), scheduled.triggerAtTime);
        Intent fired = shadowOf(scheduled.operation).getSavedIntent();
        // The program_id extra tells the receiver which programme to announce.
        assertEquals(playing.getId(), fired.getIntExtra("program_id", -1));

        // listed under Reminders; a tap opens its details
        AppTestSupport.openDrawerItem(activity, R.id.nav_reminder);
        // The Reminders list is the first child of the fragment's root view in the content frame.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.frame_content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppTestSupport.idle();
        // contentId holds the programme that the details screen shows.
        assertEquals(playing.getId(), (int) ReflectionHelpers.getField(activity, "contentId"));

        // the alarm posts a notification whose tap shows the programme
        new ReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // A new activity is built from the notification's tap intent; currentView 5 is the details
        // screen.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppTestSupport.idle();
        assertEquals(5, (int) ReflectionHelpers.getField(opened, "currentView"));
        assertEquals(playing.getId(), (int) ReflectionHelpers.getField(opened, "contentId"));
        assertNotNull(opened.findViewById(R.id.pd_tv_program_title));

        // deleted in the details, its alarm still firing posts nothing
        activity.showProgramDetails(playing.getId());
        AppTestSupport.idle();
        // On a programme that has a reminder, the icon shows a confirmation dialog whose positive
        // button deletes it.
        activity.findViewById(R.id.pd_iv_alarm).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertNull(activity.getDatabase().getLastAlarm());
        // Clears the posted list so that the next check sees only new posts.
        manager.cancelAll();
        // With the reminder deleted, the same intent makes the receiver post nothing.
        new ReminderReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void eachReminderHasItsOwnAlarmAndNotification() {
        List<ProgramWithProgress> playing = activity.getDatabase().getNowPlaying();
        // Uses the first two programmes on now.
        for (int i = 0; i < 2; i++) {
            CategoryItem reminder = new CategoryItem();
            reminder.setCode(playing.get(i).getId());
            // The labels are 2030-01-02 10:15 and 2030-01-03 10:15: a distinct future time for
            // each programme.
            reminder.setLabel("2030-01-0" + (i + 2) + " 10:15");
            activity.getDatabase().addAlarm(reminder);
            // setAlarm schedules the reminder that getLastAlarm returns, which is the one just
            // added.
            Utils.setAlarm(activity, activity.getDatabase().getLastAlarm());
        }
        List<ShadowAlarmManager.ScheduledAlarm> alarms = reminderAlarms((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Two alarms remain, so the second programme's alarm did not replace the first one's.
        assertEquals(2, alarms.size());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            int id = fired.getIntExtra("program_id", -1);
            // Maps each id back to its day (the 2nd for the first programme, the 3rd for the
            // other) and appends ":00" so that the string parses.
            assertEquals(Utils.parseDateTime("2030-01-0" + (id == playing.get(0).getId() ? 2 : 3) + " 10:15:00").getTime(),
                    alarm.triggerAtTime);
            new ReminderReceiver().onReceive(activity, fired);
            // The notification's id is the programme id, and its title is that programme's time
            // and title.
            assertEquals(activity.getDatabase().getProgramDetails(id).getTimeAndTitle(),
                    shadowOf(manager).getNotification(id).extras.getString(Notification.EXTRA_TITLE));
        }
        // Both notifications stay posted, one for each programme id.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }

    /** The reminder alarms; SmartPush schedules its own beside them. */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminderAlarms(AlarmManager alarmManager) {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Keeps an alarm only when the component of its saved intent is ReminderReceiver.
            if (ReminderReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.add(alarm);
            }
        }
        return alarms;
    }
}
