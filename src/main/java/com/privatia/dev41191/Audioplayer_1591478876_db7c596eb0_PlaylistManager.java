package com.privatia.dev41191;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Status
 * lives in a volatile field and is also persisted to shared preferences, which the static queries
 * read from any component. currentPlaylist is static, so it outlives a single service instance.
 */
public class Audioplayer_1591478876_db7c596eb0_PlaylistManager extends IntentService {
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audioplayer_1591478876_db7c596eb0_PlaylistManager() {
        super("Audioplayer_1591478876_db7c596eb0_PlaylistManager");
    }

    /**
     * Builds a LOAD intent. The max age of 0 turns off the age check in loadPlaylist, so a file
     * with any timestamp is accepted.
     */
    static Intent createLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1591478876_db7c596eb0_PlaylistManager.class);
        localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the store ends cancelled
     * or failed. A cancel leaves the status as the caller set it, LOADING; a failure is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String paramString, long paramLong) {
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist localPlaylist = null;
        if (this.playlistStore != null) {
            PlaylistStatus localPlaylistStatus;
            try {
                long l1 = System.currentTimeMillis();
                this.playlistStore.load(this, paramString);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    // Age of the file in milliseconds. For example, now 10,000 and timestamp 4,000
                    // give 6,000: STALE with a max age of 5,000, accepted with 0.
                    long l2 = l1 - this.playlistStore.timestamp;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (paramLong > 0L && (l2 < 0L || l2 > paramLong)) {
                        setStatus(PlaylistStatus.STALE);
                        return localPlaylist;
                    }
                    localPlaylist = this.playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent publishes
                    // currentPlaylist and the LOADED broadcast.
                    AudioService.onPlaylistLoaded(localPlaylist);
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return localPlaylist;
            } catch (FileNotFoundException localFileNotFoundException) {
                localPlaylistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localPlaylistStatus);
        }
        return localPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance. A stored
     * string that is not an enum constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager", 0);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
            return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * The trailing dot lets callers append names such as "broadcast.ERROR" to form the full
     * action.
     */
    public static String getPackagePrefix() {
        return "com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }

    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        // A null playlist, or a null or empty filename, fails at once. A null filename is left out
        // of the error broadcast.
        if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(paramPlaylist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, paramString);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", paramString);
            this.broadcastManager.sendBroadcast(localIntent);
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(paramString, null);
        }
    }

    /**
     * broadcastError reads this field, so the status must be set before any error broadcast.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        this.status = paramPlaylistStatus;
        storeStatus("STATUS", paramPlaylistStatus);
    }

    private void broadcastError(String paramString1, String paramString2) {
        Intent localIntent = new Intent();
        localIntent.setAction(getPackagePrefix() + "broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.STATUS", this.status.name());
        if (paramString1 != null)
            localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", paramString1);
        if (paramString2 != null)
            localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", paramString2);
        this.broadcastManager.sendBroadcast(localIntent);
    }

    private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager", 0);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                localEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here. Only a store loading or saving outside SAVING
        // gets a requested cancel reason, while a running or pending expansion is always
        // cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isLoading()) || (this.playlistStore.isSaving()))) {
            this.playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = paramIntent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME");
                // The one-day default (24 × 60 × 60 × 1000 = 86,400,000 ms) applies only when the
                // extra is absent. createLoadIntent always sets 0.
                long loadAge = paramIntent.getLongExtra("com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, loadAge);
                // Cancellation wins over the result. A playlist read just before a cancel is
                // dropped, and currentPlaylist stays as it was.
                if ((this.cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status left by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) tells
                // receivers why nothing loaded.
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.STATUS", this.status.name());
                    localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced before the broadcast, so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
                    localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion always works on the static current playlist. With none, the error
                    // broadcast carries neither filename nor id.
                    Playlist localPlaylist1 = currentPlaylist;
                    if (localPlaylist1 == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // Kept so that later error broadcasts name the playlist that was being
                    // expanded.
                    String loadBackup = localPlaylist1.id;
                    // Each resource id is required. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = paramIntent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = paramIntent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = paramIntent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = paramIntent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = paramIntent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here. A null filename with the flag set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveFile = !"".equals(filename) && paramIntent.getBooleanExtra("com.privatia.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Object expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist1.id);
                        return;
                    } else if (localPlaylist1 != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                // The expander starts from the current playlist's fields; the
                                // resource arrays are passed separately through expand.
                                playlistExpander.author = localPlaylist1.author;
                                playlistExpander.description = localPlaylist1.description;
                                playlistExpander.imageUri = localPlaylist1.imageUri;
                                playlistExpander.category = localPlaylist1.category;
                                expanded = playlistExpander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if expand returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadBackup);
                        return;
                    }
                    Playlist localPlaylist2 = (Playlist) expanded;
                    if (localPlaylist2 == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadBackup);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(localPlaylist2);
                    if (localPlaylist2 != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = localPlaylist2;
                        localIntent.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so the persisted status moves on to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveFile) {
                        savePlaylist(localPlaylist2, filename);
                    }
                    return;
                }
                if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.SAVE".equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    // currentPlaylist may be null here, and savePlaylist reports that as
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME"));
                } else if ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.CANCEL".equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
        // IntentService runs queued intents in turn, so CANCEL is acted on here, on the main
        // thread, to reach work already running. cancelled is never cleared in this class, so
        // later LOAD or EXPAND intents on this instance report cancellation.
        if ((paramIntent != null) && ("com.privatia.dev41191.Audioplayer_1591478876_db7c596eb0.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(paramIntent, paramInt1, paramInt2);
    }
}
