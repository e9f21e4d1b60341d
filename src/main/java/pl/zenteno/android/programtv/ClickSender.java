package pl.zenteno.android.programtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ClickSender {

    // clicks: rekordy "clientId;campaignId;timestamp;przycisk#$#"; wysylka w tle, przy bledzie
    // zapamietane w notification_saved_clicks (SmartPush wysyla je ponownie)
    public static void sendClicks(Context context, String clicks) {
        new SendClicksTask(context.getApplicationContext(), clicks).execute();
    }

    static class SendClicksTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final String clicks;

        SendClicksTask(Context context, String clicks) {
            this.context = context;
            this.clicks = clicks;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.push_clicks_url)).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(("clicks=" + URLEncoder.encode(clicks, "UTF-8")).getBytes("UTF-8"));
                out.close();
                int code = conn.getResponseCode();
                conn.disconnect();
                return code == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                SmartPushLog.error("ClickSender->", "sendClicks error: " + e.toString());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            String saved = pref.getString("notification_saved_clicks", "");
            if (sent) {
                SmartPushLog.debug("ClickSender->", "wyslano klikniecia: " + clicks);
                saved = saved.replace(clicks, "");
            } else if (!saved.contains(clicks)) {
                SmartPushLog.debug("ClickSender->", "zapamietuje klikniecia: " + clicks);
                saved = saved + clicks;
            }
            pref.edit().putString("notification_saved_clicks", saved).commit();
        }
    }
}
