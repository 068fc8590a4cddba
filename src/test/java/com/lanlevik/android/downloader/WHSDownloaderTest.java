/*
 * Checks the launcher, the download service and the alarm receiver against whether the main
 * expansion file is on shared storage. deliverExpansionFile creates that empty file so that
 * DownloaderClientMarshaller reports no download is needed, and tearDown deletes it so each test
 * begins without it. Without the file, launching shows the downloading text and starts
 * WHSDownloaderService. With it, the launcher forwards its extras to RavenmarkMercs and finishes.
 * The service test drives one start to completion, and the alarm test sends the receiver's
 * broadcast before and after the file exists.
 */
package com.lanlevik.android.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.lanlevik.ravenmarkmercs.R;
import com.lanlevik.ravenmarkmercs.RavenmarkMercs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WHSDownloaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The main expansion file of the manifest's versionCode 1. */
    private final File expansionFile = new File(Environment.getExternalStorageDirectory(),
            "Android/obb/com.lanlevik.ravenmarkmercs/main.1.com.lanlevik.ravenmarkmercs.obb");

    private void deliverExpansionFile() throws IOException {
        expansionFile.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so a file left over from
        // another test fails here instead of passing unnoticed.
        assertTrue(expansionFile.createNewFile());
    }

    @After
    public void tearDown() {
        expansionFile.delete();
    }

    @Test
    public void launch_withoutExpansionFile_startsTheDownloadAndSaysSo() {
        WHSDownloaderActivity launcher = Robolectric.buildActivity(WHSDownloaderActivity.class).setup().get();
        assertEquals(WHSDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.downloading_game_data),
                ((TextView) shadowOf(launcher).getContentView()).getText().toString());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void launch_withExpansionFile_startsTheGameWithTheNotificationExtras() throws IOException {
        deliverExpansionFile();
        // putExtras on the launcher copies this whole bundle, so each value set here should reach
        // the game intent unchanged.
        Intent tap = new Intent(app, WHSDownloaderActivity.class)
                .putExtra("matchID", 42).putExtra("requestID", 0).putExtra("isChat", 1).putExtra("isArena", 1);
        WHSDownloaderActivity launcher = Robolectric.buildActivity(WHSDownloaderActivity.class, tap).setup().get();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RavenmarkMercs.class.getName(), game.getComponent().getClassName());
        assertEquals(42, game.getIntExtra("matchID", -1));
        assertEquals(1, game.getIntExtra("isChat", -1));
        assertEquals(1, game.getIntExtra("isArena", -1));
        assertTrue(launcher.isFinishing());
        // No service is started, because the marshaller returns NO_DOWNLOAD_REQUIRED before it
        // reaches startService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void download_endsUnlicensedAndTellsTheUser() {
        WHSDownloaderService service = Robolectric.buildService(WHSDownloaderService.class).create().get();
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
                service.getSALT());
        // On a created IntentService, onStartCommand only queues the intent for its worker looper;
        // nothing runs until the loopers are idled below.
        service.onStartCommand(new Intent(app, WHSDownloaderService.class), 0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).contains("not licensed"));
        // onHandleIntent sets the restart alarm first and cancels it at its end, so none is left
        // once the run completes normally.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarm_restartsTheDownloadOnlyWhileItIsRequired() throws IOException {
        Intent alarm = new Intent().setClassName(app, WHSAlarmReceiver.class.getName());
        app.sendBroadcast(alarm);
        // sendBroadcast only queues delivery on the main looper; idling that looper runs the
        // receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WHSDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        deliverExpansionFile();
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
