/*
 * Stand-in for the audience-measurement SDK (com.gemius.sdk.audience), which can't be had here: an
 * event is counted on this device and sent nowhere.
 */
package com.gemius.sdk.audience;

import android.content.Context;

public class AudienceEvent {
    public static final int FULL_PAGEVIEW = 1;
    public static final int PARTIAL_PAGEVIEW = 2;
    private static int sent;
    private final int type;

    public AudienceEvent(Context context, int type) {
        this.type = type;
    }

    public void sendEvent() {
        sent++;
    }
}
