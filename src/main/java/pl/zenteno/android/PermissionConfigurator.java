package pl.zenteno.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import pl.zenteno.android.programtv.SmartPushLog;

// Od API 23 prosi o uprawnienia runtime potrzebne aplikacji (powiadomienia: przypomnienia i push).
public class PermissionConfigurator {

    public static final int PERMISSIONS_REQUEST_CODE = 23;

    public PermissionConfigurator(Activity activity, boolean request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            missing.add("android.permission.POST_NOTIFICATIONS");
        }
        SmartPushLog.debug("PermissionConfigurator->", "brakujace uprawnienia: " + missing);
        if (request && !missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }
}
