package pl.zenteno.android.programtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.UUID;

public class NetworkChecker {

    public static long getLongPref(SharedPreferences prefs, String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    // "NONE" gdy brak polaczenia, inaczej nazwa typu sieci, np. "WIFI" albo "MOBILE"
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            default:
                return "OTHER";
        }
    }

    // identyfikator instalacji, zapamietany w preferencjach przy pierwszym uzyciu
    public static String getClientId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = pref.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            pref.edit().putString("client_id", clientId).commit();
        }
        return clientId;
    }
}
