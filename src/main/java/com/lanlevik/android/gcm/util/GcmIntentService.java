/*
 * Handles incoming cloud messages on the IntentService worker thread and turns data messages into
 * game callbacks, system notifications or both. onHandleIntent checks the static
 * RavenmarkMercs.rvmm reference. When it is set, the message goes to the running game, and a
 * notification is posted only if the game is not in the foreground. When it is null, only a
 * notification is posted. Each notification opens WHSDownloaderActivity with the match and request
 * fields as extras, and the static runningNotificationID gives it its own ID and pending-intent
 * request code.
 */
package com.lanlevik.android.gcm.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanlevik.android.downloader.WHSDownloaderActivity;
import com.lanlevik.ravenmarkmercs.R;
import com.lanlevik.ravenmarkmercs.RavenmarkMercs;

public class GcmIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

	private NotificationManager mNotificationManager;
	/**
	 * Shared by every instance of the service and advanced after each posted notification; it
	 * starts again at 1 whenever the process starts.
	 */
	public static int runningNotificationID = 1;
	public static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted messages fall through with no action, so only regular data
        // messages reach a handler.
        if (!extras.isEmpty()) { 
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	if (RavenmarkMercs.rvmm != null) {
            		handleNotificationForRunningApp(extras);	   
            	} else {
            		handleNotificationForClosedApp(extras);	    
            	}
            }
        }
        // Reached on every path, including empty extras and ignored message types, so the
        // receiver's completion call is made once for each intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    

    // Forward the message to the running game; post a notification when the game is not visible.
    private void handleNotificationForRunningApp(Bundle extras) {
    	// An absent field becomes an empty message or 0. A present numeric field must be a decimal
    	// integer string, because parseInt throws on anything else.
    	String message = extras.getString("alert") != null ? extras.getString("alert") : "";
    	int matchID = extras.getString("matchID") != null ? Integer.parseInt(extras.getString("matchID")) : 0;
    	int requestID = extras.getString("requestID") != null ? Integer.parseInt(extras.getString("requestID")) : 0;
    	int isChat = extras.getString("chat") != null ? Integer.parseInt(extras.getString("chat")) : 0;
    	int badge = extras.getString("badge") != null ? Integer.parseInt(extras.getString("badge")) : 0;
    	
    	boolean soundHandled = false;
    	// In the foreground no notification is posted, and soundHandled tells the game callbacks
    	// that the game itself presents the alert.
    	if (isAppVisible()) {
    		soundHandled = true;
    	} else { // just send a notification
    		sendNotification(message, matchID, requestID, isChat, 0, badge, false);
    	}
    	
		// A match ID takes precedence over a request ID. With matchID "12" and chat "1" the game
		// gets callForYouGotChatNotification(12), and with chat absent it gets a turn
		// notification. Only when matchID is 0 does a positive requestID raise the challenge
		// callback.
		if (matchID > 0) {
			
			if (isChat != 0) {
				RavenmarkMercs.rvmm.callForYouGotChatNotification(matchID);
			} else {
				RavenmarkMercs.rvmm.callForYourTurnNotification(soundHandled);
			}
			
		} else if (requestID > 0) {			
			RavenmarkMercs.rvmm.callForYouGotChallengedNotification(soundHandled);
			
		}
    }
    
    private void handleNotificationForClosedApp(Bundle extras) {
    	String message = extras.getString("alert") != null ? extras.getString("alert") : "";
    	int matchID = extras.getString("matchID") != null ? Integer.parseInt(extras.getString("matchID")) : 0;
    	int requestID = extras.getString("requestID") != null ? Integer.parseInt(extras.getString("requestID")) : 0;
    	int isChat = extras.getString("chat") != null ? Integer.parseInt(extras.getString("chat")) : 0;
    	// Unlike the running-app path, this path also reads isArena and passes it on to the
    	// notification intent.
    	int isArena = extras.getString("isArena") != null ? Integer.parseInt(extras.getString("isArena")) : 0;
    	int badge = extras.getString("badge") != null ? Integer.parseInt(extras.getString("badge")) : 0;
    	
		sendNotification(message, matchID, requestID, isChat, isArena, badge, true);
    }

    
    // Post a notification that opens the game with the match/request details
    private void sendNotification(String msg, int matchID, int requestID, int isChat, int isArena, int badge, boolean appClosed) {
    	mNotificationManager = (NotificationManager)
    			this.getSystemService(Context.NOTIFICATION_SERVICE);

    	Intent notificationIntent = new Intent(this, WHSDownloaderActivity.class);
    	notificationIntent.putExtra("matchID", matchID);
    	notificationIntent.putExtra("requestID", requestID);
    	notificationIntent.putExtra("isChat", isChat);
    	notificationIntent.putExtra("isArena", isArena);
    	// SINGLE_TOP hands the extras to an instance already on top instead of stacking a new one.
    	// For a closed app NEW_TASK starts a task, while for a running app CLEAR_TOP removes the
    	// activities above an existing instance.
    	if (appClosed) {
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	} else {
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	}

    	// The notification's ID is its request code, so each tap keeps its own match and request.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, runningNotificationID,
    			notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

  
    	// The sound is addressed as an android.resource URI built from this package's name and the
    	// raw resource ID.
    	Uri soundUri= Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.killstreaktvc);
    
    	// The LED blinks green for 500 ms on and 500 ms off, vibration starts with no delay and
    	// lasts 1000 ms, and setNumber shows the badge count taken from the message.
    	NotificationCompat.Builder mBuilder =
    			new NotificationCompat.Builder(this)
    			.setLights(Color.GREEN, 500, 500)
    			.setVibrate(new long[] {0, 1000}) 
    			.setSmallIcon(R.drawable.ic_launcher)
    			.setContentTitle("Ravenmark Mercs")
    			.setStyle(new NotificationCompat.BigTextStyle()
    			.bigText(msg))
    			.setAutoCancel(true)
    			.setSound(soundUri)
    			.setContentText(msg)
    			.setNumber(badge);

    	mBuilder.setContentIntent(contentIntent);

    	Notification gameNotification = mBuilder.build();
    	mNotificationManager.notify(runningNotificationID, gameNotification);
    	// After posting, the counter moves on, for example from 1 to 2, and returns to 1 at
    	// Integer.MAX_VALUE instead of overflowing to a negative ID.
    	if (runningNotificationID >= Integer.MAX_VALUE) {
    		runningNotificationID = 1;
    	} else {
    		runningNotificationID++;
    	}
    }

    // check if the app is running in the foreground
    private boolean isAppVisible() {
    	// True only when the game instance exists, reports that it is running and is not paused.
    	if (RavenmarkMercs.rvmm != null && RavenmarkMercs.rvmm.mIsRunning && !RavenmarkMercs.rvmm.mIsOnPause) {
    		return true;
    	} else {
    		return false;
    	}

    }
}
