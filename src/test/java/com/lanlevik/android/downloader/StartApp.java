/*
 * Starts the app as the launcher would, under Robolectric. It resolves the package's launch intent
 * to its activity class, builds that activity through setup, and prints the view it shows and the
 * next activity it started. Each service the launch started is then built and given one start
 * command. All loopers are idled so queued work runs, and the text of every posted notification is
 * printed. It asserts nothing; its printed output is the record of the run.
 */
package com.lanlevik.android.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start (see README): runs the launcher intent under Robolectric and prints what followed. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        View shown = shadowOf(launcher).getContentView();
        System.out.println("launched " + launcher + ", showing " + (shown instanceof TextView ? ((TextView) shown).getText() : shown));
        System.out.println("started activity: " + shadowOf(launcher).getNextStartedActivity());
        // Takes started services one at a time until the queue returns null, creating each one
        // from its component class and handing it start id 1.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("started service: " + service);
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1);
        }
        // Idling every looper, not only the main one, lets work a service queued on its own
        // thread, such as an IntentService's handler, finish before the notifications are read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification posted : shadowOf(notifications).getAllNotifications()) {
            System.out.println("notification: " + posted.extras.get(android.app.Notification.EXTRA_TEXT));
        }
    }
}
