/*
 * Stand-in for the maker's beacon SDK (pl.zenteno.android.mobeacon), which can't be had here: a
 * plain Application that keeps the developer id and scans for no beacons.
 */
package pl.zenteno.android.mobeacon;

import android.app.Application;

public class ApplicationMobeacon extends Application {
    private static String developerId;

    public static void setDeveloperId(String id) {
        developerId = id;
    }
}
