/*
 * Base player screen: shows the current playlist's tracks in a two-column grid and reacts to the
 * playlist manager's local broadcasts. onCreate registers for the manager's broadcast actions,
 * then asks it to load this screen's playlist file. A tap loads a track through TrackLoader and
 * plays it via AudioService. A long tap reads the track's info on a worker thread and posts the
 * subclass's Runnable to the UI thread.
 */
package com.privatia.dev41191;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens of every build share: the playlist's tracks in a grid, built from
 * resources on the first start and loaded from the saved file on later ones; a tap loads and
 * plays a track, a long tap shows its info. Each build's screen pairs it with its own
 * PlaylistManager and its own callbacks.
 */
abstract class AudioplayerActivity extends Activity {

    /**
     * Names of the extras the manager reads from an expand request.
     */
    private static final String EXTRA_PREFIX = "com.privatia.dev41191.PlaylistManager.extra.";

    /**
     * Info text composed by the screen's updateTrackInfo, shown on dialog 2.
     */
    String infoText = "";
    /**
     * Last track given to trackLoaded; readTrackInfo reads its file only when its URI matches the
     * long-tapped item.
     */
    LoadedTrack loadedTrack;
    /**
     * Marks the current info read: a worker posts its result only while this still refers to it.
     */
    volatile Thread infoReader;
    private final List<AudioItem> tracks = new ArrayList<>();
    private TextView statusLine;
    private TextView trackInfoView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the suffix is checked, as the filter already fixed the prefix.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandFromResources();
            } else {
                showTracks();
            }
        }
    };

    /**
     * Prefix for every action name sent to or received from this screen's manager.
     */
    abstract String managerPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The screen's track-load callback for the item. */
    abstract TrackLoader.LoaderCallback loaderCallback(AudioItem item);

    /** The screen's callback for the item's info read from its file. */
    abstract TrackInfoCallback infoCallback(AudioItem item);

    /** Shows the item's info when it has no loaded file. */
    abstract Runnable noFileInfo(AudioItem item);

    /** Reports that the info couldn't be read. */
    abstract Runnable infoFailure();

    /**
     * Message put on the status line after each load outcome and in refreshControls.
     */
    abstract String keptErrorMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusLine = findViewById(R.id.status_line);
        trackInfoView = findViewById(R.id.track_info);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AudioItem item = tracks.get(position);
                TextView cell = (TextView) holder.itemView;
                cell.setText(item.title);
                // The lambdas capture this position's item, so a recycled cell gets new ones for
                // its new item.
                cell.setOnClickListener(view -> loadTrack(item));
                cell.setOnLongClickListener(view -> {
                    readTrackInfo(item);
                    return true;
                });
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        grid.setAdapter(adapter);

        // Because of the prefix, each build's screen hears only its own manager.
        String prefix = managerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts so a quick reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Balances the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private String playlistFilename() {
        // getLocalClassName is relative to the package, so each screen class has its own file;
        // class X gives "X.playlist".
        return getLocalClassName() + ".playlist";
    }

    /**
     * First start: the playlist is built from the resource arrays and saved for the next start.
     */
    private void expandFromResources() {
        setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        String filename = playlistFilename();
        // Takes the component of the load intent, so the request goes to the same manager service.
        Intent intent = new Intent(managerPrefix() + "action.EXPAND")
                .setComponent(createLoadIntent(filename).getComponent())
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA_PREFIX + "FILENAME", filename)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks() {
        // Rebuilt from scratch each time; a null playlist leaves the grid empty.
        tracks.clear();
        Playlist playlist = currentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    void loadTrack(AudioItem item) {
        // The wrapper adds a status-line refresh after either outcome, so a kept error message
        // shows at once.
        final TrackLoader.LoaderCallback callback = loaderCallback(item);
        new TrackLoader(this, item, new TrackLoader.LoaderCallback() {
            @Override
            public void onLoaded(LoadedTrack loadedTrack) {
                callback.onLoaded(loadedTrack);
                refreshStatus();
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                callback.onError(errorMessage, errorCode);
                refreshStatus();
            }
        }).load();
    }

    /**
     * Keeps the loaded track and has {@link AudioService} play its file.
     */
    void trackLoaded(LoadedTrack track) {
        loadedTrack = track;
        // AudioService releases any file it is playing before starting this one.
        startService(new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_PATH, track.path));
    }

    /**
     * Shows the progress dialog and reads the item's info on a worker thread. An item without a
     * loaded file shows what the playlist knows of it.
     */
    void readTrackInfo(final AudioItem item) {
        showDialog(3);
        // Read once on the UI thread; the worker uses this copy, so a later load does not change
        // which file it reads.
        final LoadedTrack track = loadedTrack;
        // A newer long tap replaces infoReader before this thread ends, so only the latest read
        // posts its result.
        infoReader = new Thread(() -> {
            Runnable result;
            if ((track == null) || !track.item.uri.equals(item.uri)) {
                result = noFileInfo(item);
            } else {
                try {
                    // Parsed off the UI thread; the callback is built here but runs only through
                    // runOnUiThread.
                    final TrackInfo info = TrackInfo.read(track.path);
                    final TrackInfoCallback callback = infoCallback(item);
                    result = () -> callback.onTrackInfo(info);
                } catch (IOException | RuntimeException e) {
                    result = infoFailure();
                }
            }
            // A read ended by cancelInfoRead shows nothing.
            if (infoReader == Thread.currentThread()) {
                runOnUiThread(result);
            }
        });
        infoReader.start();
    }

    void cancelInfoRead() {
        // The worker checks this field after its read, so clearing it drops the pending result;
        // the thread itself still runs to its end.
        infoReader = null;
    }

    /**
     * Info lines joined, leaving out empty ones.
     */
    static String composeInfo(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            // Example: ("Song", "", null, "Live") gives "Song\nLive"; a newline goes only between
            // kept lines.
            if ((line != null) && (line.length() > 0)) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }

    /**
     * Puts the info and the kept error message on the screen's controls.
     */
    void refreshControls(String info) {
        trackInfoView.setText(info);
        refreshStatus();
    }

    private void refreshStatus() {
        // Always shows the subclass's current kept message, so an old message stays until the
        // subclass changes it.
        statusLine.setText(keptErrorMessage());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // showDialog creates this once per id and reuses it, so infoText here is only the text
            // at first creation.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText).create();
        }
        if (id == 3) {
            // Progress dialog shown by readTrackInfo; the subclass's callbacks remove it, so each
            // read gets a fresh one.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Sets the message on every show, as the reused dialog would otherwise keep its first
        // text.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(infoText);
        }
    }
}
