/*
 * Stand-in for the APK expansion downloader library's DownloaderService, which no registry here
 * serves. It runs the licence check that gates the download against the licence server stand-in,
 * which always refuses, so every download ends as unlicensed and the user is told so.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import com.google.android.vending.licensing.LicenceServer;

import java.io.File;

public abstract class DownloaderService extends IntentService {

    private static final int NOTIFICATION_ID = "DownloaderService".hashCode();
    /** How long a download may run before the alarm restarts a service that died. */
    private static final long RESTART_DELAY_MS = 60 * 1000;

    public DownloaderService() {
        super("DownloaderService");
    }

    /** The app's base64 public key, which checks the licence server's signed answer. */
    public abstract String getPublicKey();

    /** The 20 bytes that obfuscate the licence answer kept on the device. */
    public abstract byte[] getSALT();

    /** The receiver the restart alarm goes to. */
    public abstract String getAlarmReceiverClassName();

    private static int versionCode(Context context) throws NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /** The main expansion file this version of the app needs, in the shared storage's obb folder. */
    public static File getExpansionFile(Context context) throws NameNotFoundException {
        String packageName = context.getPackageName();
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + packageName + "/main." + versionCode(context) + "." + packageName + ".obb");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent restart = PendingIntent.getBroadcast(this, 0,
                new Intent().setClassName(this, getAlarmReceiverClassName()), PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RESTART_DELAY_MS, restart);
        try {
            if (!LicenceServer.allowsAccess(getPackageName(), versionCode(this), getPublicKey(), getSALT())) {
                Notification unlicensed = new Notification.Builder(this)
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                        .setContentText("Download failed: this copy of the game is not licensed.")
                        .build();
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, unlicensed);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        alarms.cancel(restart);
    }
}
