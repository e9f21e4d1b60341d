/*
 * Turns a push payload in JSON into a posted system notification. show or the constructor stores
 * the context and payload and starts an AsyncTask, so makeNotification, including every image
 * download, runs off the main thread. makeNotification maps the payload's category to a plain,
 * big-text or big-picture builder, builds PendingIntents that route taps and buttons to
 * SmartNotificationAction, then adds LED and default settings and posts the result under the
 * campaign id. campaignId and browserType are instance fields written in makeNotification and read
 * by the intent builders, so they must be set before any intent is built.
 */
package pl.zenteno.android.programtv;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import pl.zenteno.android.smartpush.SmartNotificationAction;

public class SmartNotification {

	private Context context;
	private JSONObject data;
	/**
	 * Written from the payload in makeNotification; serves both as the notification id and as an
	 * extra in every action intent.
	 */
	private int campaignId;
	private int browserType;
	/**
	 * Icon for the big-picture action buttons.
	 */
	private int defaultIcon;
	
	/**
	 * Fire-and-forget: the instance is not returned, and the running task keeps it reachable until
	 * the notification is posted.
	 */
	public static void show(Context context, JSONObject data) {
		
		new SmartNotification(context, data);
		
	}
	
	public SmartNotification(Context context, JSONObject data) {
		
		SmartPushLog.debug("SmartNotification->", "SmartNotification");
		
		this.context = context;
		this.data = data;
		this.campaignId = 0;
		this.browserType = 0;
		this.defaultIcon = android.R.drawable.ic_media_play;
		
		// The task starts from the constructor, so every field it reads must be assigned above
		// this line.
		new NotificationTask().execute();
		
	}
    
    /**
     * Builds the plain style. Below API 11 it uses the support builder with no large icon and no
     * auto-cancel on the builder; from API 11 it also downloads the large icon and skips it when
     * the download fails.
     */
    @SuppressLint("NewApi")
    private Notification buildNotification(String title, String message, PendingIntent contentIntent, int smallIconResId, String largeIconUrl) 
    {
		Notification notification = null;
				
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			SmartPushLog.debug("SmartNotification->", "android < 3.0 : " + Build.VERSION.SDK_INT);
			// Notification.Builder only exists from API 11; the support library's builder runs below it.
			NotificationCompat.Builder nb = new NotificationCompat.Builder(this.context)
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(smallIconResId)
			.setContentIntent(contentIntent);
			
			notification = nb.build();
		}
		else
		{
			SmartPushLog.debug("SmartNotification->", "android >= 3.0 : " + Build.VERSION.SDK_INT);
			
			Notification.Builder nb = new Notification.Builder(this.context)
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(smallIconResId)
			.setAutoCancel(true);

			// setPriority exists only from API 16, hence the nested version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				nb.setPriority(Notification.PRIORITY_HIGH);				
				
			nb.setContentIntent(contentIntent);

			Bitmap largeIconBitmap = downloadBitmap(largeIconUrl);
			if (largeIconBitmap != null)
				nb.setLargeIcon(largeIconBitmap);
			
			// build() exists from API 16; API 11 to 15 must use getNotification().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				notification = nb.build();
			else
				notification = nb.getNotification();
			
		}
		
		return notification;
		
	}		
    
    
    
    /**
     * Called only on API 16 or later, where BigTextStyle exists; the expanded text is passed
     * separately from the collapsed message.
     */
    @SuppressLint("NewApi")
	private Notification buildBigTextNotification(String title, String message, String bigTextString, PendingIntent contentIntent, int smallIconResId, String largeIconUrl) 
    {
		
		Notification.Builder nb = new Notification.Builder(this.context)
		.setContentTitle(title)
		.setContentText(message)
		.setSmallIcon(smallIconResId)
		.setAutoCancel(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			nb.setPriority(Notification.PRIORITY_HIGH);
		
		Bitmap largeIconBitmap = downloadBitmap(largeIconUrl);
		if (largeIconBitmap != null)
			nb.setLargeIcon(largeIconBitmap);
		
		nb.setContentIntent(contentIntent);

		return new Notification.BigTextStyle(nb).bigText(bigTextString).build();
	}		

    /**
     * Returns null when the picture cannot be downloaded or decoded, and makeNotification then
     * posts nothing. A button is added only when its type is not -1 and its PendingIntent is
     * non-null, so an sms parameter without exactly one "#%#" separator drops that button.
     */
    @SuppressLint("NewApi")
	private Notification buildBigPictureNotification(String title, 
    		String message, 
    		String pictureUrl, 
    		String buttonLabel1, 
    		int buttonType1,
    		String buttonLabel2, 
    		int buttonType2, 
    		PendingIntent contentIntent, 
    		PendingIntent intent1, 
    		PendingIntent intent2, 
    		int smallIconResId, 
    		String largeIconUrl) 
    {
    	
		Notification.Builder nb = new Notification.Builder(this.context)
		.setContentTitle(title)
		.setContentText(message)
		.setSmallIcon(smallIconResId)
		.setAutoCancel(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			nb.setPriority(Notification.PRIORITY_HIGH);

		if (buttonType1 != -1)
			if (intent1 != null)
				nb.addAction(this.defaultIcon, buttonLabel1, intent1);

		if (buttonType2 != -1)
			if (intent2 != null)
				nb.addAction(this.defaultIcon, buttonLabel2, intent2);

		nb.setContentIntent(contentIntent);
		
		// Two blocking downloads run here one after the other, which is why the whole flow runs on
		// the task's background thread.
		Bitmap largeIconBitmap = downloadBitmap(largeIconUrl);
		SmartPushLog.debug("SmartNotification->", "getBigPictureNotification bigIconBitmap: " + ((largeIconBitmap == null)? " jest null" : "nie jest null" ));
		if (largeIconBitmap != null)
			nb.setLargeIcon(largeIconBitmap);
		
		Bitmap bigPictureBitmap = downloadBitmap(pictureUrl);
		SmartPushLog.debug("SmartNotification->", "getBigPictureNotification bigPictureBitmap: " + ((bigPictureBitmap == null)? " jest null" : "nie jest null" ));
		if (bigPictureBitmap != null)
			return new Notification.BigPictureStyle(nb).bigPicture(bigPictureBitmap).build();
		else
			return null;
		
	}		

    /**
     * Returns null on any failure, including an empty or malformed URL, a connection error, or
     * data that BitmapFactory cannot decode (decodeStream then returns null itself); exceptions go
     * to SmartPushLog.error.
     */
    private Bitmap downloadBitmap(String imageUrl) {
    	
    	Bitmap bm = null;
    	HttpURLConnection conn = null;
    	
    	try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setDoInput(true);
			conn.connect();
	
			bm = BitmapFactory.decodeStream(conn.getInputStream());
    	}
		catch (Exception e) {
			SmartPushLog.error("SmartNotification->", "getBitmapFromUrl error: " + e.toString());
			bm = null;
		}
		finally {
			// Closes the input stream and releases the connection, on success and failure alike.
			if (conn != null)
				conn.disconnect();
		}
		
		return bm;
    	
    }
    
	/**
	 * Every field is read with an opt default, so missing keys never throw: strings default to ""
	 * and numbers to 0. Nothing is posted for category 0, when a builder returns null, or below
	 * API 16 for the big-text and big-picture styles, which return early.
	 */
	private void makeNotification(Context context, JSONObject dataParams) {
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;
		
        SmartPushLog.debug("SmartNotification->", "makeNotification dataParams: " + dataParams.toString());
        
        String title = dataParams.optString("notification_title", "");
        String message = dataParams.optString("notification_message", "");
        // browserType and campaignId are read before any intent is created, since the intent
        // builders copy them into extras.
        this.browserType = dataParams.optInt("browser_type", 0);
        int notification_type = dataParams.optInt("notification_type", 0);
        int notification_category = dataParams.optInt("notification_category", 0);
        this.campaignId = dataParams.optInt("campaign_id", 0);
        String icon_url = dataParams.optString("notification_icon_url", "");
        
        int specialType = 0;

        // Maps categories to styles: 0 to none, 1 and 3 to plain, 4 and 5 to big text, 6 and 7 to
        // big picture; the default label shares case 1, so 2 or any unknown value also gives the
        // plain style.
        switch (notification_category)
        {
			case 0:
				specialType = 0;
				break;
			default:
			case 1:
				specialType = 1;
				break;
			case 3:	
				specialType = 1;
				break;
			case 4:
				specialType = 2;
				break;
			case 5:
				specialType = 2;
				break;
			case 6:
				specialType = 3;
				break;
			case 7:
				specialType = 3;
				break;
        }
        
        SmartPushLog.debug("SmartNotification->", "makeNotification specialType=" + specialType);
        
        switch (specialType) 
        {
        	// No notification is built, so nothing is posted.
        	case 0: // normal
        		break;
        	case 1: // simple big text
        				
        			// Builds the plain style through buildNotification, with the body intent
        			// chosen by notification_type.
        			notification = buildNotification(title, message, createActionIntentFromJson(notification_type, dataParams), android.R.drawable.star_on, icon_url);
        		
        		break;
        	case 2: // android 4.1 big text

        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        		{
        			SmartPushLog.debug("SmartNotification->", "BIG_TEXT android 4.1+ : " + Build.VERSION.SDK_INT);
        			
        			// The full message serves as both the collapsed text and the expanded big
        			// text.
        			notification = buildBigTextNotification(title, message, dataParams.optString("notification_message", ""), createActionIntentFromJson(notification_type, dataParams), android.R.drawable.star_on, icon_url);

        		}
        		else
        		{
        			return;  // return from method makeNotification
        		}
        		
                break;

        	 	case 3: // android 4.1+ big picture
        	 		
        	 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        	 		{
        	 			SmartPushLog.debug("SmartNotification->", "BIG_PICTURE android 4.1+ : " + Build.VERSION.SDK_INT);
        	 			
        	 			
        	 		    // The picture URL is read from the notification_message key, the same key
        	 		    // that supplies the content text.
        	 		    String pictureUrl = dataParams.optString("notification_message", "");
        	 			
        	 			String buttonLabel1 = dataParams.optString("notification_big_picture_button1_label","");
        	 			String buttonAction1 = dataParams.optString("notification_big_picture_button1_param","");
        	 			// A missing action type defaults to -1, which buildBigPictureNotification
        	 			// treats as no button.
        	 			int buttonType1 = dataParams.optInt("notification_big_picture_button1_action_type", -1);
        	 			String buttonLabel2 = dataParams.optString("notification_big_picture_button2_label","");
        	 			String buttonAction2 = dataParams.optString("notification_big_picture_button2_param","");
        	 			int buttonType2 = dataParams.optInt("notification_big_picture_button2_action_type", -1);
        	 			
                  	    // Each button gets its own PendingIntent tagged "B1" or "B2"; the body
                  	    // intent comes from the payload's notification_type.
                  	    notification = buildBigPictureNotification(title, message, pictureUrl, buttonLabel1, buttonType1, buttonLabel2, buttonType2,
                  	    		createActionIntentFromJson(notification_type, dataParams), 
                          	    createActionIntent(buttonType1, buttonAction1, "B1"),
                          	    createActionIntent(buttonType2, buttonAction2, "B2"), 
                          	    android.R.drawable.star_on, icon_url
                    				);        	 			
                  	    
                  	    // Builds a debug line stating whether the big-picture notification was
                  	    // produced.
                  	    String text = "jest null";
                  	    if (notification != null) {
                  	    	text = "nie jest null; notification text= null";
                  	    	try { text = "nie jest null; notification text= " + notification.tickerText; } catch (Exception e) {}                  	    	
                  	    }
                  	    SmartPushLog.debug("SmartNotification->", "makeNotification Big Text " + text );
        	 			
        	 		}
        	 		else
        	 			return; // return from method makeNotification

        		
        		break;
        	 	
        }

		if (notification != null) {
			
			// FLAG_AUTO_CANCEL is set here as well, covering the pre-API-11 path whose builder
			// never sets auto-cancel.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
	        // DEFAULT_ALL asks for the default sound, vibration and lights; the LED settings below
	        // blink green for 1 second in every 15.
	        notification.defaults |= Notification.DEFAULT_ALL;
	        notification.ledARGB = Color.GREEN;
	        notification.ledOnMS = 1000; // 1 second ON
	        notification.ledOffMS = 14000; // 14 seconds OFF
	        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        
	        try {
	        	// The campaign id is the notification id, so a later notification with the same
	        	// campaign id replaces this one; a failure to post is logged, not thrown.
	        	notificationManager.notify(campaignId, notification);
	        } catch (Exception e) { SmartPushLog.error("SmartNotification->", "nofify error: " + e.toString()); }
		}
        
		
	}
	
    /**
     * Builds a big-picture button's PendingIntent from its action type and parameter: 0 web URL, 1
     * market name, 2 sms as "number#%#body", 3 phone number. Any other type, or an sms parameter
     * that does not split into exactly two parts, leaves extras null and returns null. Each intent
     * carries the campaign id and the button name.
     */
    private PendingIntent createActionIntent(int actionType, String actionData, String bigPictureButton) {

    	PendingIntent actionIntent = null;
		Bundle extras = null;
		
        Intent intent = new Intent(this.context, SmartNotificationAction.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The button's name as category keeps its intent apart from the body's and the other button's.
        intent.addCategory(bigPictureButton);
        
        switch (actionType) 
        {
            case 0: { // web
                String url = actionData;
                intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_WEB");
                extras = new Bundle();
                extras.putString("notification_web_url", url);
                extras.putInt("campaign_id", this.campaignId);
                extras.putString("big_picture_button", bigPictureButton);
                intent.putExtras(extras);
                break;
            }
            case 1: {// market
                String marketName = actionData;
                intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_MARKET");
                extras = new Bundle();
                extras.putString("notification_market_name", marketName);
                extras.putInt("campaign_id", this.campaignId);
                extras.putString("big_picture_button", bigPictureButton);
                intent.putExtras(extras);
                break;
            }
            case 2: {// sms: "number#%#body"
          	  // Example: "123#%#Hi" splits into "123" and "Hi", giving "smsto:123" and body "Hi";
          	  // "123" alone gives one part and no intent.
          	  String[] phoneAndBody = actionData.split("#%#");
          	  if (phoneAndBody.length == 2)
            	  {
	                  String smsto = "smsto:" + phoneAndBody[0];
	                  String sms_body = phoneAndBody[1];
	                  intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_SMS");
	                  extras = new Bundle();
	                  extras.putString("notification_smsto", smsto);
	                  extras.putString("sms_body", sms_body);
	                  extras.putInt("campaign_id", this.campaignId);
	                  extras.putString("big_picture_button", bigPictureButton);
	                  intent.putExtras(extras);
	                  break;
            	  }
          	  break;
            }
            case 3: {// click2call
          	
          	  String phonenumber = "tel:" + actionData;
              intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_CLICK2CALL");
              extras = new Bundle();
              extras.putString("notification_call_number", phonenumber);
              extras.putInt("campaign_id", this.campaignId);
              extras.putString("big_picture_button", bigPictureButton);
              intent.putExtras(extras);
              break;
            }
        }
        
        if(extras != null)
        {
              // request code from the last four digits of the current time
              String timeInMillis = String.valueOf(System.currentTimeMillis());
              int requestCode = 200;
              
              // Example: a millisecond time ending in 1234 gives request code 1234, so codes stay
              // between 0 and 9999; the 200 fallback applies only if parsing fails.
              try { requestCode = Integer.valueOf(timeInMillis.substring(timeInMillis.length() - 4)); } catch (Exception e) {}

              // A request code matching an earlier PendingIntent with an equal Intent (extras are
              // not compared) would return that same PendingIntent; the category above keeps the
              // body's and each button's apart.
              actionIntent=PendingIntent.getActivity(this.context, 
            		  requestCode, 
            		  intent, 
            		  PendingIntent.FLAG_UPDATE_CURRENT);
        }
		
		return actionIntent;
    }
    
    /**
     * Builds the body's tap PendingIntent for notification_type 0 to 3, reading the target (web
     * URL, market name, sms number and body, call number) from payload keys; any other type
     * returns null, leaving the notification without a tap action. Only the web case passes
     * browserType on.
     */
    private PendingIntent createActionIntentFromJson(int notification_type, JSONObject dataParams) {

    	PendingIntent actionIntent = null;
		Bundle extras = null;
		
        Intent intent = new Intent(this.context, SmartNotificationAction.class);
        
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        switch (notification_type){
            case 0: { // web
                String url = dataParams.optString("notification_web_url", "");
                intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_WEB");
                extras = new Bundle();
                extras.putString("notification_web_url", url);
                extras.putInt("campaign_id", this.campaignId);
                extras.putInt("browser_type", this.browserType);
                intent.putExtras(extras);
                break;
            }
            case 1: {// market
                String marketName = dataParams.optString("notification_market_name", "");
                intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_MARKET");
                extras = new Bundle();
                extras.putString("notification_market_name", marketName);
                extras.putInt("campaign_id", this.campaignId);
                intent.putExtras(extras);
                break;
            }
            case 2: {// sms
          	  String smsto = "smsto:" + dataParams.optString("notification_sms_number", "");
                String sms_body = dataParams.optString("notification_sms_body", "");
                intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_SMS");
                extras = new Bundle();
                extras.putString("notification_smsto", smsto);
                extras.putString("sms_body", sms_body);
                extras.putInt("campaign_id", this.campaignId);
                intent.putExtras(extras);
                break;
            }
            case 3: {// click2call
          	
          	  String phonenumber = "tel:" + dataParams.optString("notification_call_number", "");
              intent.setAction("pl.zenteno.android.mobiempush.ACTION_NOTIFICATION_CLICK2CALL");
              extras = new Bundle();
              extras.putString("notification_call_number", phonenumber);
              extras.putInt("campaign_id", this.campaignId);
              intent.putExtras(extras);
              break;
            }
        }
          if(extras != null)
          {
              // request code from the last four digits of the current time
              String timeInMillis = String.valueOf(System.currentTimeMillis());
              int requestCode = 200;
              
              // Same last-four-digits request code as createActionIntent; this intent has no
              // category, which keeps it apart from the "B1" and "B2" button intents built
              // alongside it.
              try { requestCode = Integer.valueOf(timeInMillis.substring(timeInMillis.length() - 4)); } catch (Exception e) {}

              actionIntent=PendingIntent.getActivity(this.context, requestCode, intent, 
			     PendingIntent.FLAG_UPDATE_CURRENT);
          }
		
		return actionIntent;
	}
		
	/**
	 * Runs makeNotification on a background thread so the blocking bitmap downloads stay off the
	 * main thread; no result is returned.
	 */
	class NotificationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... nothing) {
			
			makeNotification(context, data);
			
			return null;
		}
	}

}
