/*
 * Plays one local audio file at a time. Each start releases the previous MediaPlayer, then
 * prepares and starts a new one on the path in EXTRA_PATH. The static playlist field holds
 * whatever was last passed to onPlaylistLoaded or onPlaylistExpanded. The service is started,
 * never bound.
 */
package com.privatia.dev41191;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays audio for the player screens: the local file it is started with (EXTRA_PATH), from the
 * playlist the PlaylistManagers last loaded or expanded.
 */
public class AudioService extends Service {
    static final String EXTRA_PATH = "com.privatia.dev41191.extra.PATH";

    /**
     * Static and volatile, as the PlaylistManagers set it from their worker threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Plays the started file, releasing the player of the one before.
     */
    MediaPlayer player;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        release();
        player = new MediaPlayer();
        try {
            player.setDataSource(intent.getStringExtra(EXTRA_PATH));
            // prepare blocks until the source is ready, and onStartCommand runs on the main
            // thread.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // Released and set to null, so onDestroy and the next start skip it.
            release();
        }
        // Not recreated by the system if killed; the screen starts it again on the next tap.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
