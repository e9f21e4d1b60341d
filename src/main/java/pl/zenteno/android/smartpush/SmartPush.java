/*
 * Throttles SmartService starts using timestamps kept in the default shared preferences. It also
 * keeps a repeating RTC_WAKEUP alarm that broadcasts to a BootReceiver, which constructs SmartPush
 * again, so the check reruns on every alarm. On the very first run it only records the time and
 * schedules a 48-hour alarm. Calls within 5 seconds of the previous try are skipped, and calls
 * within 48 hours of that first alarm just wait. After that, the service starts when a network is
 * present and more than time_between_notification (default one hour) has passed since
 * last_time_notification.
 */
package pl.zenteno.android.smartpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import java.util.Date;

import pl.zenteno.android.PermissionConfigurator;
import pl.zenteno.android.programtv.ClickSender;
import pl.zenteno.android.programtv.NetworkChecker;
import pl.zenteno.android.programtv.SmartPushLog;

public class SmartPush {

	/**
	 * These fields are filled by startPushService; shouldSendPush and scheduleAlarm read them, so
	 * they must run after it.
	 */
	private Context context;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private String developerId;
	
	public SmartPush (Context context, String developerId) {
		startPushService (context, developerId);
	}

	public SmartPush (AppCompatActivity activity, String developerId, boolean request) {
		startPushService(activity.getApplicationContext(), developerId);
		new PermissionConfigurator (activity, request);
	}

	/**
	 * Below API level DONUT only the alarm status is logged; nothing is scheduled or started.
	 */
	private void startPushService (Context context, String developerId) {
		SmartPushLog.debug ("SmartPush->", (isAlarmSet (context) ? "alarm ustawiony" : "alarm nie ustawiony"));

		SmartPushLog.debug("SmartPush->","SmartPush");
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.DONUT) {
			this.context = context;
			pref = PreferenceManager.getDefaultSharedPreferences(context);
			editor = pref.edit();
			this.developerId = developerId;
			SmartPushLog.debug("SmartPush->","if przed startem servisu");
			if (shouldSendPush ()) {
				// Starts SmartService with only the developerId extra, and only when
				// shouldSendPush returns true.
				Intent intent = new Intent(this.context, SmartService.class);
				intent.putExtra("developerId", this.developerId);
				this.context.startService(intent);
				SmartPushLog.debug("SmartPush->", "po stracie servisu");
			}
		}
	}

	/**
	 * Returns true only when no notification time is recorded or the interval has passed. Along
	 * the way it commits timestamps, may reschedule the alarm and may resend saved clicks.
	 */
	private boolean shouldSendPush () {
		boolean result = false;
		long lastPushTry = NetworkChecker.getLongPref (pref,"last_push_try", -1);
		// -1 means no try was ever recorded, which is the first run. Both timestamps are set to
		// now, the 48-hour alarm is scheduled, and false is returned.
		if (lastPushTry==-1) {
			SmartPushLog.debug("SmartPush->","konstruktor - poczatek - lastPushTry =  " + lastPushTry);
			long now = System.currentTimeMillis ();
			editor.putLong("last_push_try", now).commit();
			editor.putLong("first_alarm_set_time", now).commit();
			scheduleAlarm (context, true);
		} else {

			long now = System.currentTimeMillis ();
			long sinceLastTry = now - lastPushTry;
			SmartPushLog.debug("SmartPush->","konstruktor - poczatek - lastPushTry =  " + lastPushTry + " przed sprawdzeniem, aktualnie = " + now + "roznica = " + sinceLastTry);
			// Example: if the previous try was 3000 ms ago, that is below 5000, so the try time is
			// refreshed, the alarm is recreated if missing, and false is returned.
			if (sinceLastTry<5000) { // retried too soon
				SmartPushLog.debug("SmartPush->","konstruktor - poczatek - lastPushTry =  " + lastPushTry + " wychodzimy bo za szybko nastepna proba");
				editor.putLong("last_push_try", System.currentTimeMillis()).commit();
				if (!isAlarmSet (context)) {
					SmartPushLog.debug("SmartPush->","ustawiam nowy alarm bo juz nie ma");
					scheduleAlarm (context, false);
				}
			} else {
				long firstAlarmSetTime = NetworkChecker.getLongPref (pref, "first_alarm_set_time", -1);
				SmartPushLog.debug("SmartPush->","konstruktor: firstAlarmSetTime =  " + firstAlarmSetTime);
				// first_alarm_set_time is set to -1 once the 48 hours pass, so this wait only
				// applies after the first run. Example: if it was set at time T, a call at T+47 h
				// waits, and a call at T+49 h clears it and carries on.
				if (firstAlarmSetTime!=-1) { // was set at first start
					long sinceFirstAlarm = now - firstAlarmSetTime;
					// 48 h is 172,800,000 ms, which still fits in int arithmetic.
					if (sinceFirstAlarm<(48*60*60*1000)) { // 48 h
						if (!isAlarmSet (context)) {
							SmartPushLog.debug("SmartPush->","ustawiam nowy alarm bo juz nie ma");
							scheduleAlarm (context, false);
						}
						SmartPushLog.debug("SmartPush->","roznica mniejsza wiec jeszcze czekam");
						return result;
					}
					SmartPushLog.debug("SmartPush->","konstruktor: now - firstAlarmSetTime =  " + sinceFirstAlarm + " wywolanie alarmu po 3 minutach");

					editor.putLong("last_push_try", System.currentTimeMillis ()).commit();
					// reset first alarm time
					editor.putLong("first_alarm_set_time", -1).commit();
				}

				if (!isAlarmSet (context)) {
					SmartPushLog.debug("SmartPush->","ustawiam nowy alarm bo juz nie ma");
					scheduleAlarm (context, false);
				}
				editor.putLong("last_push_try", System.currentTimeMillis ()).commit();
				SmartPushLog.debug("SmartPush->","konstruktor - zapisano lastPushTry = " + System.currentTimeMillis ());
				String networkType = NetworkChecker.getConnectionType (context);
				// With no connection the try time is still recorded, but false is returned and the
				// service is not started.
				if (networkType.equals ("NONE")) {
					SmartPushLog.debug("SmartPush->","konstruktor - poczatek - brak internetu wychodzimy");
				} else {
					long lastNotificationTime = NetworkChecker.getLongPref (pref, "last_time_notification", -1); // last notification
					SmartPushLog.debug("SmartPush->","konstruktor ZentenoPush - lastNotificationTime: " + new Date (lastNotificationTime).toLocaleString ());
					long timeBetweenNotification = NetworkChecker.getLongPref (pref, "time_between_notification", AlarmManager.INTERVAL_HOUR);
					String savedClicks = pref.getString("notification_saved_clicks", "");
					SmartPushLog.debug("SmartPush->","konstruktor - timeBetweenNotification = " + timeBetweenNotification);
					now = System.currentTimeMillis ();

					SmartPushLog.debug("SmartPush->","przed sprawdzeniem czy sa zapamietane klikniecia do wyslania - clicksString = " + savedClicks);
					// Saved clicks are resent before the interval check; this method does not
					// clear the saved string.
					if (!savedClicks.equals ("")) {
						ClickSender.sendClicks(context, savedClicks);
					}

					// Example with the default one-hour interval: a notification 40 minutes ago
					// gives false and 61 minutes ago gives true. Exactly one hour still counts as
					// too soon.
					if (lastNotificationTime==-1) { // first notification
						SmartPushLog.debug("SmartPush->","konstruktor - NIE bylo notyfikacji robimy nowa");
						result = true;
					} else if ((now - lastNotificationTime) <= timeBetweenNotification) {
						SmartPushLog.debug("SmartPush->","konstruktor - NIE minelo wystarczajaco duzo czasu od poprzedniej notyfikacji");
					} else {
						SmartPushLog.debug("SmartPush->","konstruktor - minelo wystarczajaco duzo czasu od poprzedniej notyfikacji");
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	// start alarm
	private void scheduleAlarm(Context context, boolean first) {

		// The first alarm uses a fixed 48-hour interval; later ones use time_between_notification,
		// which defaults to AlarmManager.INTERVAL_HOUR.
		SmartPushLog.debug("SmartPush->","setNextZentenoPush");

		long timeBetweenNotification;

		if (!first) {
			timeBetweenNotification = NetworkChecker.getLongPref(pref, "time_between_notification", AlarmManager.INTERVAL_HOUR);
		} else {
			timeBetweenNotification = (48*60*60*1000); // 48 h
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent intent;

		SmartPushLog.debug("SmartPush->","!!!!!!!set alarm package name = " + context.getPackageName());

		try {
			// Targets the app package's own BootReceiver by reflection, falling back to this
			// package's BootReceiver when that class name is not found.
			intent = new Intent (context, Class.forName (context.getPackageName () + ".BootReceiver"));
		} catch (ClassNotFoundException e) {
			SmartPushLog.error ("SmartPush->", "setAlarm error: " + e.toString ());
			intent = new Intent(context, BootReceiver.class);
		}

		long now = System.currentTimeMillis ();

		SmartPushLog.debug("SmartPush->","setNextZentenoPush now = " + new Date (now).toLocaleString ());

		// Request code 0 and the same target make this the PendingIntent that isAlarmSet looks up.
		// The old alarm is cancelled before the new one is set, so only one repeating alarm
		// remains.
		PendingIntent pi = PendingIntent.getBroadcast (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel (pi);

		AlarmManager amm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The alarm first fires one interval from now and then repeats, waking the device. With
		// one hour, it fires at now+1 h, now+2 h and so on.
		amm.setRepeating (AlarmManager.RTC_WAKEUP, (now+timeBetweenNotification), timeBetweenNotification, pi);

		SmartPushLog.debug("SmartPush->","setNextZentenoPush next = " + new Date (now + timeBetweenNotification).toLocaleString ());
	}

	private boolean isAlarmSet (Context context) {
		boolean result = false;
		Intent intent;

		try {
			intent = new Intent (context, Class.forName (context.getPackageName () + ".BootReceiver"));
		} catch (ClassNotFoundException e) {
			SmartPushLog.error ("SmartPush->", "isSmartPushAlarmSet error: " + e.toString ());
			intent = new Intent(context, BootReceiver.class);
		}
		// FLAG_NO_CREATE returns the existing matching PendingIntent or null, so a non-null result
		// means the broadcast set by scheduleAlarm is still registered.
		PendingIntent pendingIntent = PendingIntent.getBroadcast (context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) result = true;
		return result;
	}
}
