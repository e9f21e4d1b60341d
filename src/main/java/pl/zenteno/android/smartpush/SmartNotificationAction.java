/*
 * Activity with no layout of its own, opened from push notifications and shortcuts. onResume reads
 * the launching intent's action, reports a click through ClickSender, opens the target and then
 * finishes. Each click record is clientId;campaignId;timestamp;tag#$#. For notification actions
 * the tag is the big_picture_button extra, or N when that extra is absent; shortcut actions always
 * use S. Web targets go to InAppWebView or the system ACTION_VIEW handler depending on
 * browser_type, while market, SMS and call targets are opened with ACTION_VIEW on a URI from the
 * extras. Every path, including unknown actions, ends in finish().
 */
package pl.zenteno.android.smartpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.zenteno.android.InAppWebView;
import pl.zenteno.android.programtv.ClickSender;
import pl.zenteno.android.programtv.NetworkChecker;
import pl.zenteno.android.programtv.SmartPushLog;

public class SmartNotificationAction extends Activity {

    private SharedPreferences pref;
    private Intent intent = null;
    private Bundle bundle = null;
    private String clientId = null;
    private int campaignId = 0;
    private String bigPictureButton = null;
    private int browserType = 0;
    private String timestamp = null;

    /**
     * Resets every per-launch field before onResume fills them from the intent, and loads the
     * default shared preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent = null;
        this.bundle = null;
        this.clientId = null;
        this.bigPictureButton = null;
        this.campaignId = 0;
        this.timestamp = null;
        this.browserType = 0;
        SmartPushLog.debug("SmartNotificationAction->","onCreate package: " + getApplicationInfo().processName);
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Only logs. Because setIntent is not called here, getIntent() in onResume still returns the
     * intent that first started this activity.
     */
    @Override
    public void onNewIntent(Intent i) {
        Bundle bundle = i.getExtras();
        SmartPushLog.debug("SmartNotificationAction->","onNewIntent");
        if (bundle != null) {
            SmartPushLog.debug("SmartNotificationAction->","onNewIntent bundle not null!");
        }
    }

    /**
     * All routing happens here rather than in onCreate, and each branch reads its own extras keys.
     * The clientId and a single timestamp are taken once and shared by whichever click gets
     * reported.
     */
    @Override
    public void onResume() {
        super.onResume();
        SmartPushLog.debug("SmartNotificationAction->","onResume");
        clientId = NetworkChecker.getClientId (getApplicationContext());
        // Local time as 14 digits, year down to second, produced by formatTimestamp.
        timestamp = formatTimestamp ( Calendar.getInstance ().getTime ());
        String action = getIntent().getAction();
        if (getIntent() != null) {
            SmartPushLog.debug("SmartNotificationAction->","intent nie null, action = " + action + " dataString:" + getIntent().getDataString());
            // An intent with no action reports nothing and just closes.
            if (action==null) {
                finish();
                return;
            }
            // Web notification: campaign_id and browser_type default to 0 when missing. The click
            // is reported before the URL is checked, so a missing or empty URL still counts as a
            // click.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_WEB")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    this.browserType = bundle.getInt("browser_type", 0);
                    SmartPushLog.debug("SmartNotificationAction->","ACTION_WEB browserType=" + browserType);
                    bigPictureButton = bundle.getString("big_picture_button");
                    // A plain tap carries no big_picture_button extra and is tagged N; a tap on a
                    // big-picture button uses that button's value as the tag.
                    if (bigPictureButton == null) {
                        reportClick(buildClickData(clientId, this.campaignId, timestamp, "N"));
                    } else {
                        reportClick(buildClickData(clientId, this.campaignId, timestamp, bigPictureButton));
                    }
                    String url = bundle.getString("notification_web_url");
                    SmartPushLog.debug("SmartNotificationAction->","url = " + url);
                    if (url!=null) {
                        if (url.length()>0) {
                            // browser_type 0 opens InAppWebView with inapp_like_browser_view set
                            // to true, and 1 opens it with false. Any other value, for example 2,
                            // hands the URL to the system's ACTION_VIEW handler.
                            switch (browserType) {
                                default:intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    break;
                                case 0:
                                    intent = new Intent(this, InAppWebView.class);
                                    intent.putExtra("REDIRECT_URI", url);
                                    intent.putExtra("inapp_like_browser_view",true);
                                    break;
                                case 1:
                                    intent = new Intent(this, InAppWebView.class);
                                    intent.putExtra("REDIRECT_URI", url);
                                    intent.putExtra("inapp_like_browser_view",false);
                                    break;
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Any exception from the first launch, not only a missing activity,
                            // triggers one retry with the system ACTION_VIEW handler. If that
                            // retry also finds no handler, the failure is only logged.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                SmartPushLog.error("SmartNotificationAction->","ACTION_WEB startActivity start default system because error: " + e.toString());
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException e1) {
                                    SmartPushLog.error("SmartNotificationAction->","ACTION_WEB no browser: " + e1.toString());
                                }
                            }
                        }
                    }
                }
                // Reached whether or not anything was opened, so a null bundle also closes the
                // activity without reporting a click.
                finish();
                return;
            }
            // Market notification: the notification_market_name extra is parsed as a URI and
            // viewed. Without that extra, only the click is reported.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_MARKET")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    bigPictureButton = bundle.getString("big_picture_button");
                    if (bigPictureButton==null) {
                        reportClick (buildClickData (clientId, this.campaignId, timestamp,"N"));
                    } else {
                        reportClick(buildClickData(clientId, this.campaignId, timestamp, bigPictureButton));
                    }
                    String market_name = bundle.getString("notification_market_name");
                    if (market_name != null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(market_name));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            SmartPushLog.error("SmartNotificationAction->","Handle market error: " + e.toString());
                        }
                    }
                }
                finish();
                return;
            }
            // SMS notification: notification_smsto is the URI to view, and sms_body is passed
            // along unchanged as an extra of the same name.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_SMS")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    bigPictureButton = bundle.getString("big_picture_button");
                    if (bigPictureButton==null) {
                        reportClick (buildClickData (clientId, this.campaignId, timestamp,"N"));
                    } else {
                        reportClick(buildClickData(clientId, this.campaignId, timestamp, bigPictureButton));
                    }
                    String sms_number = bundle.getString("notification_smsto");
                    String sms_body = bundle.getString("sms_body");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(sms_number));
                    intent.putExtra("sms_body", sms_body);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        SmartPushLog.error("SmartNotificationAction->","Handle sms error: " + e.toString());
                    }
                }
                finish();
                return;
            }
            // Call notification: the number URI is opened with ACTION_VIEW rather than
            // ACTION_CALL, so whatever app handles that URI decides what to show.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_CLICK2CALL")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    bigPictureButton = bundle.getString("big_picture_button");
                    if (bigPictureButton==null) {
                        reportClick (buildClickData (clientId, this.campaignId, timestamp,"N"));
                    } else {
                        reportClick(buildClickData(clientId, this.campaignId, timestamp, bigPictureButton));
                    }
                    String call_number = bundle.getString("notification_call_number");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(call_number));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        SmartPushLog.error("SmartNotificationAction->","Handle click2call error: " + e.toString());
                    }
                }
                finish();
                return;
            }
            // Shortcut web: uses the same browser_type routing as the notification branch, but the
            // URL comes from shortcut_web_url and the click is always tagged S.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_SHORTCUT_WEB")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    this.browserType = bundle.getInt("browser_type", 0);
                    reportClick(buildClickData(clientId, this.campaignId, timestamp, "S"));

                    String url = bundle.getString("shortcut_web_url");
                    if (url!=null) {
                        if (url.length()>0) {
                            switch (browserType) {
                                default:intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    break;
                                case 0:
                                    intent = new Intent(this, InAppWebView.class);
                                    intent.putExtra("REDIRECT_URI", url);
                                    intent.putExtra("inapp_like_browser_view",true);
                                    break;
                                case 1:
                                    intent = new Intent(this, InAppWebView.class);
                                    intent.putExtra("REDIRECT_URI", url);
                                    intent.putExtra("inapp_like_browser_view",false);
                                    break;
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Same two-step fallback as the notification web branch: any failure
                            // retries once with the system ACTION_VIEW handler.
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                SmartPushLog.error("SmartNotificationAction->","ACTION_WEB startActivity start default system because error: " + e.toString());
                                intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                try {
                                    startActivity(intent);
                                } catch (android.content.ActivityNotFoundException e1) {
                                    SmartPushLog.error("SmartNotificationAction->","ACTION_WEB no browser: " + e1.toString());
                                }
                            }
                        }
                    }
                }
                finish();
                return;
            }
            // Shortcut market: like the notification market branch, but it reads
            // shortcut_market_name and tags the click S.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_SHORTCUT_MARKET")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    reportClick(buildClickData(clientId, this.campaignId, timestamp, "S"));
                    String market_name = bundle.getString("shortcut_market_name");
                    if (market_name != null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(market_name));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (android.content.ActivityNotFoundException e) {
                            SmartPushLog.error("SmartNotificationAction->","Handle shortcut market error: " + e.toString());
                        }
                    }
                }
                finish();
                return;
            }
            // Shortcut SMS: reads shortcut_smsto plus the same sms_body key the notification
            // branch uses.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_SHORTCUT_SMS")) {
                bundle = getIntent().getExtras();

                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    reportClick(buildClickData(clientId, this.campaignId, timestamp, "S"));

                    String sms_number = bundle.getString("shortcut_smsto");
                    String sms_body = bundle.getString("sms_body");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(sms_number));
                    intent.putExtra("sms_body", sms_body);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        SmartPushLog.error("SmartNotificationAction->","Handle shortcut sms error: " + e.toString());
                    }

                }
                finish();
                return;
            }
            // Shortcut call: reads shortcut_call_number and opens it with ACTION_VIEW.
            if (action.equals("pl.zenteno.android.mobiempush.ACTION_SHORTCUT_CLICK2CALL")) {
                bundle = getIntent().getExtras();
                if (bundle != null) {
                    this.campaignId = bundle.getInt("campaign_id", 0);
                    reportClick(buildClickData(clientId, this.campaignId, timestamp, "S"));
                    String call_number = bundle.getString("shortcut_call_number");
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(call_number));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        SmartPushLog.error("SmartNotificationAction->","Handle shortcut click2call error: " + e.toString());
                    }
                }
                finish();
                return;
            }
        }
        // A null intent, or an action matching none of the eight branches, finishes without
        // reporting a click.
        finish();
        return;
    }

    /**
     * Clears the per-launch fields and logs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy ();
        this.intent = null;
        this.bundle = null;
        this.clientId = null;
        this.bigPictureButton = null;
        this.campaignId = 0;
        this.timestamp = null;
        SmartPushLog.debug("SmartNotificationAction->","onDestroy");
    }

    /**
     * Builds one click record. For clientId c, campaign 7 and tag N it yields c;7;, then the
     * timestamp, then ;N#$#. StringBuilder writes a null clientId or tag as the text null.
     */
    private String buildClickData (String clientId, int campaignId, String timestamp, String bigPictureButton) {
        StringBuilder sb = new StringBuilder();
        sb.append (clientId).append (";");
        sb.append (campaignId).append (";");
        sb.append (timestamp).append (";");
        sb.append (bigPictureButton).append ("#$#");
        return sb.toString ();
    }

    /**
     * The pattern yyyyMMddHHmmss gives zero-padded fields on a 24-hour clock, in the device's
     * default time zone; a new formatter is created on each call.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTimestamp (Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss");
        return sdf.format (date);
    }

    /**
     * Every branch sends its record through here, using the application context rather than this
     * short-lived activity.
     */
    private void reportClick(String clickData) {
        ClickSender.sendClicks(getApplicationContext(), clickData);
    }
}
