/*
 * Loads a saved cache index on the IntentService worker thread and reports the result by local
 * broadcast. When the app file named by the FILENAME extra exists, its lines are read into a new
 * map of the default size. That map has no delete listener and is registered with
 * AudioCacheService under the same name. The broadcast echoes the file name and the caller's
 * MERGE_AND_DELETE flag.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a saved cache index and registers it with {@link AudioCacheService} under its file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
        // Stays FILE_NOT_FOUND unless the file exists in the app's private files directory.
        String action = "com.privatia.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                map.read(this, filename);
                // Registration comes only after a full read, so a read that throws sends ERROR and
                // registers nothing.
                AudioCacheService.registerCache(filename, map);
                action = "com.privatia.dev41191.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.privatia.dev41191.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
        broadcast.putExtra("com.privatia.dev41191.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.privatia.dev41191.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
