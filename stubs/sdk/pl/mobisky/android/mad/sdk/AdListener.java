/*
 * Stand-in for the ad network SDK (pl.mobisky.android.mad.sdk): the callbacks AdManager makes.
 */
package pl.mobisky.android.mad.sdk;

public interface AdListener {
    void adClicked();

    void adClosed(Ad ad, boolean completed);

    void adLoadSucceeded(Ad ad);

    void adShown(Ad ad, boolean succeeded);

    void noAdFound();
}
