/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in SharedPreferences, so other components can query progress through the static is...
 * helpers without binding to the service. A load reads a file through a PlaylistLoader, rejects it
 * if too old, and publishes the result as the process-wide current playlist. An expand takes that
 * current playlist, fills it from four string-array resources, replaces it, and can then save it.
 * Cancel requests are acted on in onStartCommand on the main thread, and onHandleIntent checks the
 * cancel flags after each long step returns.
 */
package com.privatia.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591481421_43a4380a31_PlaylistManager extends IntentService {
    // IntentService action prefix and actions
    public static final String ACTION_PREFIX = "com.privatia.dev41191.Audioplayer_1591481421_43a4380a31.PlaylistManager.";
    /**
     * Each action is compared with the request intent's action in onHandleIntent; ACTION_CANCEL is
     * instead acted on in onStartCommand, before the intent reaches the queue.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // IntentService action extras
    private static final String EXTRA_FILES_RES_ID = "com.privatia.dev41191.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.privatia.dev41191.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privatia.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.privatia.dev41191.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privatia.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privatia.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // IntentService broadcasts
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Outcome actions are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them; every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // IntentService broadcast extras
    public static final String EXTRA_STATUS = "com.privatia.dev41191.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID";
    // Handle to global current playlist
    private static Playlist currentPlaylist;
    // Set once a cancel request has been received
    private volatile boolean cancelled;
    // Current status; also persisted to SharedPreferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reference to service class broadcaster
    private LocalBroadcastManager broadcaster;
    // A handle to the currently executing playlist expander, in case we need to interrupt it
    private volatile Playlist.PlaylistExpander expander;
    // A handle to the currently executing playlist loader or saver, in case we need to interrupt it
    private volatile Playlist.PlaylistLoader store;

    /**
     * The string passed to super names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1591481421_43a4380a31_PlaylistManager() {
        super("Audioplayer_1591481421_43a4380a31_PlaylistManager");
    }

    /**
     * Get current playlist status from SharedPreferences
     *
     * @param ctx Caller's Context object.
     * @return Current playlist loading status or UNKNOWN if the value can't be retrieved.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Uses the same preference file name and STATUS key that putStatus writes, so the last
        // status committed by the service is returned here, even from an earlier run; UNKNOWN if
        // the key was never written.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences("com.privatia.dev41191.Audioplayer_1591481421_43a4380a31.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called; onHandleIntent
     * replaces it before sending the matching broadcast.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started with this intent
     * never ends STALE; without the extra, onHandleIntent would apply 86,400,000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591481421_43a4380a31_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Test whether a playlist is currently expanding or saving.
     *
     * @param ctx Caller's Context object.
     * @return True if a playlist is currently expanding or being saved.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // Reads the persisted status rather than the field, so callers outside the service see the
        // last committed value.
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Test whether a playlist is expanding.
     *
     * @param ctx Caller's Context object.
     * @return True if a playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Test whether a playlist is loading or expanding.
     *
     * @param ctx Caller's Context object.
     * @return True if a playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the store reports
     * a cancel or failure. A cancel leaves the status unchanged here; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread while load blocks the worker.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.timestamp;
                    // Example: with a max age of 86,400,000 and a stored timestamp 90,000,000 ms
                    // before now, the age exceeds the limit, so the status is STALE and null is
                    // returned; a timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told first; onHandleIntent publishes the playlist as
                        // current only if it sees no cancel afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field feeds the status extra of broadcasts, and the persisted copy feeds readStatus, so
     * both must change together.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        putStatus("STATUS", s);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.privatia.dev41191.Audioplayer_1591481421_43a4380a31.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, which is fine here because putStatus runs on the
                // worker thread for queued requests.
                ed.commit();
            }
        }
    }

    /**
     * Broadcast result of playlist save
     */
    private void broadcastSaved(String savedFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast an error
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so each caller must call setStatus before
        // broadcastError or receivers get the previous state.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        // IntentService calls onCreate before any onHandleIntent, so broadcaster is always set by
        // the time results are sent.
        super.onCreate();
        // Get handle to broadcast reporter
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load or expansion still in progress
        if (status != PlaylistStatus.SAVING && (store != null) && (store.isLoading() || store.isSaving()))
            store.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param intent the Intent service was started with, for example one created by {@link #createLoadIntent(android.content.Context, String)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an invalid request passes
                // through LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int
                // before widening to long.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel overrides even a successful load, so the playlist is then neither
                // published nor announced; the expander field keeps its value from any earlier
                // expand handled by this instance, so its cancelled state also counts here.
                if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only STALE, NOT_FOUND or ERROR_LOADING can reach here, because a cancelled
                    // load has already returned above.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpanded = getCurrentPlaylist();
                if (unexpanded != null) {
                    final String expandedPlaylistId = unexpanded.id;
                    // All four ids must be supplied; 0 is not a valid resource id and
                    // Resources.getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off silently, while a missing (null) filename
                    // with the flag set reaches savePlaylist and ends as ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources res = null;
                    // Checked before the resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (unexpanded != null) {
                        res = getResources();
                    }
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, copies its
                        // remaining metadata, and builds a new playlist from the arrays passed in
                        // the order files, titles, descriptions, track types.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = unexpanded.author;
                            expander.description = unexpanded.description;
                            expander.imageUri = unexpanded.imageUri;
                            expander.category = unexpanded.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // expander.cancel can be called from onStartCommand while expand runs; the
                    // result is discarded in that case and the current playlist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order: status becomes EXPANDED, AudioService is told, the current
                        // playlist is replaced and announced, then an optional save moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING with its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the checks in savePlaylist; a null current playlist or a
                // missing filename still ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; each other case, including
     * an IOException from save, falls through to ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store with a saver lets a cancel that arrives during the save mark this
            // object instead of an earlier loader.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a request
        // already running on the worker; stopSelf leads to onDestroy, which signals the loader and
        // expander again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null)
                store.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
