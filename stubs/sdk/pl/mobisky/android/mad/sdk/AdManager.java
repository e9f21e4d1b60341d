/*
 * Stand-in for the ad network SDK (pl.mobisky.android.mad.sdk), which can't be had here. It serves
 * no ads from any network: a request "loads" a blank interstitial on the main thread and reports it
 * through the listener, and showAd reports it shown and closed, so the caller's ad path runs.
 */
package pl.mobisky.android.mad.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdManager {
    private final String publisherId;
    private AdListener listener;
    private Ad ad;

    public AdManager(Context context, String publisherId) {
        this.publisherId = publisherId;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void requestAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (publisherId == null || publisherId.isEmpty()) {
                    if (listener != null) listener.noAdFound();
                    return;
                }
                ad = new Ad(publisherId);
                if (listener != null) listener.adLoadSucceeded(ad);
            }
        });
    }

    public boolean isAdLoaded() {
        return ad != null;
    }

    public void showAd() {
        Ad shown = ad;
        ad = null;
        if (listener != null && shown != null) {
            listener.adShown(shown, true);
            listener.adClosed(shown, true);
        }
    }
}
