/*
 * Receives the expansion downloader's alarm broadcast and passes it to the download library, which
 * starts WHSDownloaderService only when a download is still required.
 */
package com.lanlevik.android.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class WHSAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
			        WHSDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
}
