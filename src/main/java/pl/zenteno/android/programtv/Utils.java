package pl.zenteno.android.programtv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.gemius.sdk.audience.AudienceEvent;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Wspolne narzedzia: daty, siec, logowanie i statystyki.
 */
public class Utils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final boolean LOGGING = false;

    /**
     * "2026-12-16 14:30:00": callers cut the day with substring(0, 10) and the hour with
     * substring(11, 16).
     */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.US).format(date);
    }

    /**
     * Reads what formatDateTime writes; null when the text is not such a date.
     */
    public static Date parseDateTime(String dateTime) {
        try {
            return new SimpleDateFormat(DATE_TIME, Locale.US).parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Up to the minute, "2026-12-16 14:30": the time of a reminder.
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
    }

    /**
     * With milliseconds, "2026-12-16 14:30:00.123": the time of the last channel list update.
     */
    public static String formatFullDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    public static String formatTime(Calendar calendar) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(calendar.getTime());
    }

    /**
     * False for null, blank text and the "null" that JSON replies carry for missing values.
     */
    public static boolean isValidString(String s) {
        return s != null && s.trim().length() > 0 && !s.trim().equalsIgnoreCase("null");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void logEvent(String tag, String message) {
        if (LOGGING) Log.d(tag, message);
    }

    /**
     * level: "e" error, "w" warning, anything else debug.
     */
    public static void logMessage(String level, String tag, String message) {
        if (!LOGGING) return;
        if ("e".equals(level)) Log.e(tag, message);
        else if ("w".equals(level)) Log.w(tag, message);
        else Log.d(tag, message);
    }

    /**
     * Wysyla pary jako formularz (POST) i zwraca tresc odpowiedzi, albo null przy bledzie.
     */
    public static String postFormData(String url, List<NameValuePair> pairs) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : pairs) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logMessage("e", "Utils->", "postFormData " + url + " code=" + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            logMessage("e", "Utils->", "postFormData " + url + " error=" + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Ustawia alarm przypomnienia: at the reminder's label time ("yyyy-MM-dd HH:mm") ReminderReceiver
     * gets the programme id (its code). Each programme has its own alarm (request code = its id), so
     * a new one replaces only that programme's; null sets none.
     */
    public static void setAlarm(Context context, CategoryItem alarm) {
        if (alarm == null) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra("program_id", alarm.getCode());
        try {
            long time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(alarm.getLabel()).getTime();
            alarmManager.set(AlarmManager.RTC_WAKEUP, time,
                    PendingIntent.getBroadcast(context, alarm.getCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (ParseException e) {
            logMessage("e", "Utils->", "setAlarm error=" + e);
        }
    }

    public static void sendFullPageview(Context context) {
        new AudienceEvent(context, AudienceEvent.FULL_PAGEVIEW).sendEvent();
    }

    public static void sendPartialPageview(Context context) {
        new AudienceEvent(context, AudienceEvent.PARTIAL_PAGEVIEW).sendEvent();
    }

    /**
     * Polish age classes: from 7, 12, 16 and 18 years.
     */
    public static int getAgeRatingIcon(int rating) {
        if (rating >= 18) return R.drawable.age_18;
        if (rating >= 16) return R.drawable.age_16;
        if (rating >= 12) return R.drawable.age_12;
        return R.drawable.age_7;
    }
}
