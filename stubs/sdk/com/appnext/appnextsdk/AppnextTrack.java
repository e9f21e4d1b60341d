/*
 * Stand-in for the install-tracking SDK (com.appnext.appnextsdk), which can't be had here: it
 * reports nothing.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class AppnextTrack {
    public static void track(Context context) {
    }
}
