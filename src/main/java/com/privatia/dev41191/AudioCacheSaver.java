/*
 * Saves the cache map registered under the FILENAME extra to the app file of that name. It then
 * sends SAVED, or ERROR when no map is registered or the write throws, as a local broadcast
 * carrying the file name. The service enters the foreground in onStartCommand, before the intent
 * is queued for the worker thread. It leaves the foreground, removing its notification, after each
 * intent.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered with {@link AudioCacheService} under a file name to that
 * file. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Apart from the download notification's id, so leaving the foreground here does not remove
     * that notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification shown while a cache file is written.
     */
    static Notification foregroundNotification(Context context) {
        // Built on the channel id "audio_cache"; AudioCacheUpdater shows the same notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, ahead of super, which queues the intent for
        // onHandleIntent.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.privatia.dev41191.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                // write holds the map's lock, so no setter changes it mid-write.
                map.write(this, filename);
                action = "com.privatia.dev41191.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignore) { }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
