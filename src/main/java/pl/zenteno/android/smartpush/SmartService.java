/*
 * Runs on IntentService's worker thread, one intent at a time. It builds a query URL from the
 * push_notification_url resource, the developerId extra and the client id, then sends a GET and
 * reads the whole body. An empty body ends the work. Otherwise the body is parsed as JSON and
 * shown through SmartNotification, and default preferences record the time it was shown, plus the
 * interval the server sent if any. Every exception is logged and swallowed.
 */
package pl.zenteno.android.smartpush;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import pl.zenteno.android.programtv.NetworkChecker;
import pl.zenteno.android.programtv.R;
import pl.zenteno.android.programtv.SmartNotification;
import pl.zenteno.android.programtv.SmartPushLog;

// Pobiera z serwera push notyfikacje dla developerId i tej instalacji i pokazuje ja przez SmartNotification.
public class SmartService extends IntentService {

    public SmartService() {
        super("SmartService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing extra gives null, which String.valueOf below turns into the
        // text "null" in the URL.
        String developerId = intent == null ? null : intent.getStringExtra("developerId");
        SmartPushLog.debug("SmartService->", "onHandleIntent developerId = " + developerId);
        try {
            String url = getString(R.string.push_notification_url)
                    + "?developer_id=" + URLEncoder.encode(String.valueOf(developerId), "UTF-8")
                    + "&client_id=" + URLEncoder.encode(NetworkChecker.getClientId(this), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request; any code other than 200 ends the work without
            // touching preferences.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                SmartPushLog.debug("SmartService->", "brak notyfikacji, kod = " + conn.getResponseCode());
                conn.disconnect();
                return;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            conn.disconnect();
            // Trimmed, so a body of only whitespace counts as empty.
            String text = body.toString("UTF-8").trim();
            if (text.length() == 0) {
                return;
            }
            // A body that is not a JSON object throws JSONException; the catch below logs it and
            // nothing is shown or saved.
            JSONObject data = new JSONObject(text);
            SmartNotification.show(getApplicationContext(), data);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            // Written only after show returns normally. If time_between_notification is not a
            // number, getLong throws before commit, and neither value is saved.
            editor.putLong("last_time_notification", System.currentTimeMillis());
            if (data.has("time_between_notification")) {
                editor.putLong("time_between_notification", data.getLong("time_between_notification"));
            }
            // commit writes synchronously, which is acceptable on this worker thread.
            editor.commit();
        } catch (Exception e) {
            SmartPushLog.error("SmartService->", "onHandleIntent error: " + e.toString());
        }
    }
}
