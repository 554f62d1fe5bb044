/*
 * Handles SET_DOWNLOADED intents on the IntentService worker. It marks a key as downloaded at a
 * given path in the index of the cache file named by AUDIO_CACHE_FILENAME, writes that index back
 * and reports by local broadcast. Each start enters the foreground with the saver's notification,
 * and every intent leaves it, including intents of other actions, which do nothing else. The SAVED
 * broadcast passes on the path, the autoplay flag and the autoplay PendingIntent, so the receiver
 * can start playback.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the index of a cache file that is not the current one.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_KEY = "com.privatia.dev41191.extra.KEY";
    private static final String EXTRA_PATH = "com.privatia.dev41191.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.privatia.dev41191.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.privatia.dev41191.extra.AUTOPLAY_INTENT";
    /**
     * Apart from the download and saver notifications' ids.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the key's path and downloaded flag in the file's index (the registered map, else the
     * saved one, else a new one) and writes the index.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.privatia.dev41191.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            Intent broadcast = new Intent();
            try {
                // A registered map is changed in place, so memory and file agree. Otherwise the
                // saved index is read, or an empty one used when no file exists, and that map is
                // dropped after the write.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    if (getFileStreamPath(filename).exists()) {
                        map.read(this, filename);
                    }
                }
                // Both setters go through obtain, so a key missing from the index is added.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.write(this, filename);
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                broadcast.setAction("com.privatia.dev41191.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            } catch (IOException e) {
                // An IOException from read or write lands here; the key is sent with either
                // result.
                broadcast.setAction("com.privatia.dev41191.AudioCacheUpdater.broadcast.ERROR");
            }
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_KEY, key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
