package com.lanlevik.android.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.lanlevik.ravenmarkmercs.R;
import com.lanlevik.ravenmarkmercs.RavenmarkMercs;

/**
 * The launcher: starts the game, with the extras it was opened with, once the expansion file for
 * this version is present; until then the downloader fetches it.
 */
public class WHSDownloaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(),
                    WHSDownloaderService.class) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                startActivity(new Intent(this, RavenmarkMercs.class).putExtras(getIntent()));
                finish();
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView status = new TextView(this);
        status.setText(R.string.downloading_game_data);
        setContentView(status);
    }
}
