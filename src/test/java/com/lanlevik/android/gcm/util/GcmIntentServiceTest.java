/*
 * Follows a push message along its path. A c2dm RECEIVE broadcast reaches GcmBroadcastReceiver,
 * which starts GcmIntentService under a wake lock; push then runs that service's onHandleIntent
 * directly on the intent it was handed and checks that the lock was released. The tests vary what
 * RavenmarkMercs.rvmm and its pause flag say about the game. When the game is closed, the message
 * becomes a notification whose tap opens the launcher with the message's ids; in front, the game
 * gets an event and nothing is posted; paused, both happen. Messages of type deleted_messages or
 * send_error post nothing.
 */
package com.lanlevik.android.gcm.util;

import static com.lanlevik.ravenmarkmercs.RavenmarkMercsTest.lastGameEvent;
import static com.lanlevik.ravenmarkmercs.RavenmarkMercsTest.newProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.lanlevik.android.downloader.WHSDownloaderActivity;
import com.lanlevik.ravenmarkmercs.RavenmarkMercs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        // newProcess clears the static game and Facebook state left by earlier tests, so the game
        // counts as closed unless a test builds it.
        newProcess();
        // Google Play services, the sender, holds the permission the receiver asks for.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /** Broadcasts a push message and runs GcmIntentService on the intent the receiver hands it. */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // The arguments are read as key and value pairs, all strings; an odd count would throw
        // when reading index i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        app.sendBroadcast(message);
        // The broadcast is delivered on the main looper, so idling it runs onReceive and its
        // startWakefulService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
        // Calling onHandleIntent directly on a set-up service skips the IntentService queue, so
        // the handling finishes before the next line, and the assertion can then check that it
        // ended the receiver's wake lock.
        Robolectric.setupService(GcmIntentService.class).onHandleIntent(handed);
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void gameClosed_postsNotificationsThatOpenTheLauncherWithTheMessage() {
        // The id is read before pushing because the test expects the two messages to be posted
        // under this id and the one after it.
        int firstId = GcmIntentService.runningNotificationID;
        // Every value arrives as a string: matchID "42" and chat "1" are expected on the tap
        // intent as the ints matchID 42 and isChat 1, and requestID as 0 because none is sent.
        push("alert", "Bram: hi", "matchID", "42", "chat", "1", "isArena", "1", "badge", "3");
        push("alert", "Ada: your turn", "matchID", "43", "badge", "4");

        Notification first = shadowOf(notifications).getNotification(firstId);
        assertEquals("Bram: hi", first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bram: hi", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(3, first.number);
        assertEquals(Color.GREEN, first.ledARGB);
        // In an Android vibrate pattern, index 0 is the initial delay and index 1 is the first
        // on-time, here 1000 ms.
        assertEquals(1000, first.vibrate[1]);
        assertTrue(first.sound.toString().startsWith("android.resource://com.lanlevik.ravenmarkmercs/"));
        Intent tap = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(WHSDownloaderActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(42, tap.getIntExtra("matchID", -1));
        assertEquals(0, tap.getIntExtra("requestID", -1));
        assertEquals(1, tap.getIntExtra("isChat", -1));
        assertEquals(1, tap.getIntExtra("isArena", -1));
        Notification second = shadowOf(notifications).getNotification(firstId + 1);
        assertEquals(43, shadowOf(second.contentIntent).getSavedIntent().getIntExtra("matchID", -1));
    }

    @Test
    public void gameInFront_noNotificationAndTheGameIsTold() {
        Robolectric.buildActivity(RavenmarkMercs.class).setup();
        push("alert", "Your turn", "matchID", "42");
        // The true comes with the game resumed; in the paused test below, the same message gives
        // yourTurn [false].
        assertEquals("yourTurn [true]", lastGameEvent());
        push("alert", "Bram: hi", "matchID", "42", "chat", "1");
        assertEquals("youGotChat [42]", lastGameEvent());
        push("alert", "Bram challenges you", "requestID", "7");
        assertEquals("youGotChallenged [true]", lastGameEvent());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void gamePaused_postsNotificationAndTheGameIsTold() {
        // After pause() rvmm is still set but mIsOnPause is true, so the game is told and a
        // notification is posted as well.
        Robolectric.buildActivity(RavenmarkMercs.class).setup().pause();
        push("alert", "Your turn", "matchID", "42");
        assertEquals("yourTurn [false]", lastGameEvent());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void deletedMessages_releaseTheWakeLockAndPostNothing() {
        push("message_type", "deleted_messages");
        push("message_type", "send_error");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
