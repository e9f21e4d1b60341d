/*
 * Stand-in for the ad network SDK (pl.mobisky.android.mad.sdk), which can't be had here.
 * An Ad is the interstitial that AdManager loaded.
 */
package pl.mobisky.android.mad.sdk;

public class Ad {
    final String publisherId;

    Ad(String publisherId) {
        this.publisherId = publisherId;
    }
}
