/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, records each
 * step as a status name in private SharedPreferences, and reports outcomes through local
 * broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. LOAD reads a file through a
 * PlaylistLoader into the static currentPlaylist, EXPAND builds a new playlist from that one plus
 * string-array resources, and SAVE writes currentPlaylist to a file. A CANCEL intent is acted on
 * in onStartCommand, which sets a volatile flag and cancels the active loader or expander for the
 * worker to notice. EXPAND and SAVE only succeed after currentPlaylist has been set by a LOAD or
 * by setCurrentPlaylist.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591478876_db7c596eb0_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors. LOAD and EXPAND replace it on success,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus, read for the STATUS extra of
     * broadcasts and by onDestroy. It holds UNKNOWN until the first setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it to
     * request a cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND on the worker
     * thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591478876_db7c596eb0_PlaylistManager() {
        super("Audioplayer_1591478876_db7c596eb0_PlaylistManager");
    }

    /**
     * The zero maximum age disables the staleness check in loadPlaylist. A LOAD intent that lacks
     * this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.LOAD", null, context, Audioplayer_1591478876_db7c596eb0_PlaylistManager.class);
        intent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the store ends cancelled
     * or failed. A cancel leaves the status as the caller set it, LOADING; a failure is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // Taken before the load starts, so age is measured from the moment loading began,
                // not from when it finished.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // Worked example: now = 10000, timestamp = 9000, maxAgeMillis = 500 gives age
                    // 1000, which is more than 500, so the result is STALE. With maxAgeMillis = 0
                    // the same file loads.
                    long age = now - this.playlistStore.timestamp;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled store reaches here with playlist still null and no status change,
                // and onHandleIntent then reports it as cancelled.
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be absorbed as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the same preferences file and key that storeStatus writes, so other components can
        // see progress without a reference to the service.
        SharedPreferences prefs = context.getSharedPreferences("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS")))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        // Every broadcast action is this prefix plus "broadcast." and a name such as
        // PLAYLIST_LOADED or ERROR, so receivers must register the full string.
        return "com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING without touching
        // any file.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            // Any IOException skips the SAVED status and the PLAYLIST_SAVED broadcast and goes to
            // the error path instead.
            this.playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the persisted copy are updated together, so broadcasts and the static
        // queries report the same status.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status first. Every caller
        // in this class does.
        intent.putExtra("com.privatia.dev41191.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus already sees the new value by the time
                // any later broadcast is sent.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // The static queries read only the persisted status, so after the service ends they go on
        // reporting the last status written.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any onStartCommand or onHandleIntent that
        // sends broadcasts.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here. Only a store loading or saving outside SAVING
        // gets a requested cancel reason, while a running or pending expansion is always
        // cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving()))) {
            this.playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        // This cancels the expander even when a SAVE is in progress.
        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so even an invalid request
                // leaves a trace in the stored status.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // playlistExpander keeps any expander from an earlier EXPAND on this instance, so
                // a cancelled expansion also makes this load report CANCELLED_LOADING.
                if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status left by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) tells
                // receivers why nothing loaded.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Snapshot of the static field, so a setCurrentPlaylist call during expansion
                    // does not change which playlist is expanded.
                    Playlist playlist = currentPlaylist;
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = playlist.id;
                    // The resource id extras default to 0, which Android never assigns to a
                    // resource, so getStringArray only succeeds when the caller supplies each one.
                    int filesResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename with the flag set still
                    // triggers a save, which savePlaylist then reports as ERROR_SAVING. Only an
                    // empty filename turns the save off.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.privatia.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // Checked before any resources are read, so a CANCEL that arrived earlier
                    // skips the expansion work entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // The expander starts from the current playlist's fields; the
                                // resource arrays are passed separately through expand.
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUri = playlist.imageUri;
                                playlistExpander.category = playlist.category;
                                expanded = playlistExpander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as CANCELLED_EXPANDING even when expand
                    // produced a result, so the cancel takes priority over success.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded == null) {
                        // Also reached when getResources returns null, since expanded then stays
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers reading getCurrentPlaylist
                        // get the expanded playlist, whose id matches the PLAYLIST_ID extra.
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist under the EXPAND intent's filename, and a
                        // failure there sets ERROR_SAVING after EXPANDED was already broadcast.
                        savePlaylist(expanded, filename);
                    }
                    return;
                }
                if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // If currentPlaylist is null, savePlaylist turns this SAVING status into
                    // ERROR_SAVING and sends an error broadcast.
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME"));
                } else if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.CANCEL".equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this flag and the cancel requests reach a
        // LOAD or EXPAND that is still running on the worker.
        if ((intent != null) && ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf is called before super.onStartCommand queues this CANCEL intent, and once
            // queued the intent does nothing in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
