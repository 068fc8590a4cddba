/*
 * Stand-in for the APK expansion downloader library's DownloaderClientMarshaller, which no registry
 * here serves: only the member WHSAlarmReceiver and WHSDownloaderActivity call.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Starts serviceClass unless the main expansion file for this version is already on the device.
     * This stand-in's notifications don't open notificationClient.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        if (DownloaderService.getExpansionFile(context).exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
