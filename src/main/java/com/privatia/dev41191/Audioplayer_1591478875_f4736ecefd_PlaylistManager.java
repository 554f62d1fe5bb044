/*
 * Runs playlist loading, expansion and saving one request at a time on the worker thread of an
 * Android IntentService, and reports each outcome to the rest of the app through local broadcasts.
 * LOAD reads a playlist file and stores the result in the static currentPlaylist. EXPAND builds a
 * fuller playlist from four string-array resources and replaces currentPlaylist with it. SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field
 * and in shared preferences, so the static query methods can read it without a running instance.
 * CANCEL is taken on the main thread so that it can interrupt the request already running.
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
import java.util.concurrent.TimeUnit;

/**
 * Because IntentService queues intents, LOAD, EXPAND and SAVE run strictly in arrival order, so an
 * EXPAND sent after a LOAD sees the playlist that LOAD stored.
 */
public class Audioplayer_1591478875_f4736ecefd_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the last loader created by loadPlaylist or savePlaylist, so cancel and destroy can
     * flag whichever operation is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared afterwards, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so that it outlives a service instance and is shared with AudioService and other
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591478875_f4736ecefd_PlaylistManager()
    {
        super("Audioplayer_1591478875_f4736ecefd_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save is allowed to finish: while status is SAVING the loader is not flagged, so
        // destroying the service cannot leave a half-written file through this path.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isLoading() || loader.isSaving())
                {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * loaded; an intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        long age = 0L;

        Intent ret = new Intent("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1591478875_f4736ecefd_PlaylistManager.class);

        ret.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
        ret.putExtra("com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        return ret;
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can set the flags while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent reaches it later and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME");
                long age = intent.getLongExtra("com.privatia.dev41191.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TimeUnit.DAYS.toMillis(1));

                // Both null and an empty name end with ERROR_LOADING and no load attempt; the
                // broadcast has no FILENAME extra when the name is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, age);

                    // Checked after the load returns because cancellation is cooperative: the
                    // loader or expander only stops early, and the status set during loading is
                    // replaced here by CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // STATUS reports why: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null)
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();

                                broadcast.setAction("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            }
            else if ("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local so that a later change to the static field cannot affect
                // this expansion.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename;
                boolean saveAfter;

                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                    playlistId = playlist.id;

                    // The four ids default to 0, which names no resource, so callers must supply
                    // all of them or getStringArray fails.
                    filesResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.privatia.dev41191.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME");
                    // A null filename still gives true here, because only the empty string is
                    // tested; savePlaylist then rejects it and reports ERROR_SAVING.
                    saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra("com.privatia.dev41191.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL received before this point stops the work before any resources are
                    // read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null)
                                {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The playlist-level fields are copied from the loaded
                                    // playlist, so the expanded playlist keeps them along with the
                                    // new tracks.
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.imageUri = playlist.imageUri;
                                    expander.category = playlist.category;

                                    expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }

                // The expander's own cancel flag is checked after expand returns, so a cancel that
                // arrives during expansion discards the result even if one was built.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the new playlist before the broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null)
                        {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist here means a later SAVE writes the
                            // expanded playlist, not the one that was loaded.
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfter)
                        {
                            // The save runs on the same worker thread, so the next queued intent
                            // waits until the file is written.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loaded = null;

        // Stored in the field before loading starts, so a CANCEL arriving on the main thread can
        // flag this exact loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is read before the load, so the age is measured from the request and
                // not from the end of a slow read.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel, status is left at LOADING for the caller, and a failure without an
                // exception is ERROR_LOADING; both return null.
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long age = now - loader.timestamp;
                    // A negative age, where the file's timestamp is later than now, counts as not
                    // fresh. Example: with a one-day limit of 86,400,000 ms, an age of 90,000,000
                    // ms gives STALE and null.
                    boolean fresh = age >= 0 && age <= maxAgeMillis;

                    // When maxAgeMillis is 0 or less, the freshness result is ignored and the
                    // playlist is always built, which is what createLoadIntent relies on.
                    if (!fresh && maxAgeMillis > 0)
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        loaded = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends its
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Every path through this method ends with exactly one broadcast: PLAYLIST_SAVED on
        // success, or ERROR with ERROR_SAVING otherwise, including a null playlist or a null or
        // empty filename.
        boolean savedOk = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist for writing and is kept in the field, so a CANCEL can
            // still set its cancelReason during the save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    savedOk = true;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        if (savedOk)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the persisted value matches the field; callers set
     * the status before they broadcast, because broadcastError reads it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // commit writes synchronously, so the new status is stored before the next step starts; a
        // caller on another thread that reads it through getStatus sees it at once.
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcast = new Intent();

        broadcast.setAction("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers can tell which operation failed from STATUS, while FILENAME and PLAYLIST_ID are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();

        broadcast.setAction("com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra("com.privatia.dev41191.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted value, so it works without a running service; a status left from an
     * earlier run is returned as it stands. A stored string that is not an enum name makes valueOf
     * throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Here SAVING or EXPANDING both count as busy; the two similar helpers below test other sets
     * of states against the same stored value.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of every action and broadcast name used here, but not the extra keys,
     * which begin with a shorter prefix.
     */
    public static String getActionPrefix()
    {
        return "com.privatia.dev41191.Audioplayer_1591478875_f4736ecefd.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on without going
     * through a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
