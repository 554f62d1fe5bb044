package com.privatia.dev41191;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link android.app.Service} to handle downloads and cache them on the filesystem.
 */
public class AudioCacheService extends Service
        implements CacheController {

    /**
     * Receiver class to handle broadcasts from {@link com.privatia.dev41191.AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // For a merge, the loaded map takes in the current map and then becomes current, so
            // entries from both survive under the current file name.
            if ("com.privatia.dev41191.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                boolean markedNotFound = false;
                if ((fileName != null) && (fileName.length() > 0)) {
                    if (intent.getBooleanExtra("com.privatia.dev41191.extra.MERGE_AND_DELETE", false)) {
                        // The current file is never merged into itself, because the steps below
                        // delete the source file and drop its registry entry.
                        if (!fileName.equals(currentFilename)) {
                            AudioCacheMap ac = getCache(fileName);
                            if (ac != null) {
                                ac.deleteListener = deleteListener;
                                ac.statusListener = cacheStatusListener;
                                if ((ac != cache) && (cache != null)) {
                                    // The current map is merged into the loaded one, not the other
                                    // way round, so the loaded object is the one kept from here
                                    // on.
                                    ac.merge(cache);
                                }
                                cache = ac;
                                // The merged map is registered under the current name, not under
                                // fileName. fileName's entry is removed a few lines down, so only
                                // one registry slot points at the merged data.
                                AudioCacheService.registerCache(currentFilename, cache);
                                File file = getFileStreamPath(fileName);
                                // Set before the delete so LOADED is broadcast whether or not a
                                // file still existed on disk.
                                markedNotFound = true;
                                final String fullPath = file.getAbsolutePath();
                                boolean exists = file.exists();
                                if (exists) {
                                    // Deletion runs asynchronously and its result is ignored. The
                                    // not-found mark below is written either way.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Result is ignored
                                        }
                                    }).execute(fullPath);
                                }
                                // The mark makes mergeAndDeleteCache skip this name from now on,
                                // even if the file could not be deleted.
                                markFileNotFound(AudioCacheService.this, fileName);
                                AudioCacheService.removeCache(fileName);
                            }
                        }
                        // Nothing is broadcast when the merge was skipped, for example when
                        // fileName was current or nothing was registered for it.
                        if (markedNotFound) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastCacheLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFilename)) {
                        // merge is true, so anything recorded in the placeholder map while loading
                        // was in progress is folded into the loaded map.
                        activateFile(fileName, true);
                        if (fileName.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastCacheLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.privatia.dev41191.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                // Only the load this service is tracking is reported. Events for other names are
                // ignored.
                if ((fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            }
            else if ("com.privatia.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                // A merge source that is missing is marked so later merge requests skip it. No
                // error is shown to clients.
                if (intent.getBooleanExtra("com.privatia.dev41191.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if ((fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.privatia.dev41191.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                if (intent.getBooleanExtra("com.privatia.dev41191.extra.MERGE_AND_DELETE", false)) {
                    // Ignore...
                    return;
                }
                if ((fileName != null) && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receiver class to handle broadcasts from {@link com.privatia.dev41191.AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.privatia.dev41191.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                // A SAVED event for any other name leaves lastSaveTime unchanged, so the current
                // cache still counts as changed.
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastCacheSaved(fileName);
                    savingFilename = "";
                    // Start loading the queued file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        // loadCache already clears queuedFilename when the names match. The
                        // assignment below also clears it when loadCache skipped the name because
                        // it was already loading.
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.privatia.dev41191.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    broadcastCancelled(fileName);
                    savingFilename = "";
                    // Loading the queued file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.privatia.dev41191.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Loading the queued file
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver class to handle broadcasts from {@link com.privatia.dev41191.AudioCacheUpdater}.
     *
     * @see AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.privatia.dev41191.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.privatia.dev41191.extra.PATH");

                    // The autoplay PendingIntent is forwarded unchanged in the extras. A
                    // CanceledException only means the sender withdrew it, so playback is simply
                    // skipped.
                    if (intent.getBooleanExtra("com.privatia.dev41191.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.privatia.dev41191.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) { }
                        }
                    }
                    // Only downloads this service tracked count toward the foreground counter.
                    // Untracked keys are still reported as downloaded.
                    if (isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // decrement foreground counter
                        foregroundCount--;
                        // The counter is clamped at zero so extra completion events cannot push it
                        // negative. The last download to finish saves the cache and leaves the
                        // foreground state.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            // Stop being "foreground" and remove the "Downloading" notification
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.privatia.dev41191.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // decrement foreground counter
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentCache();
                        // Stop being "foreground" and remove the "Downloading" notification
                        stopForeground(true);
                    }
                }
            }
            else if ("com.privatia.dev41191.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isDownloading(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // decrement foreground counter
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        // Save the existing cache
                        saveCurrentCache();
                        // Stop being "foreground" and remove the "Downloading" notification
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receiver component for broadcasts received from {@link com.privatia.dev41191.FileDownloader}.
     *
     * @see FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME");
            // Events without AUDIO_CACHE_FILENAME, or for a different file, only count as current
            // when cache.contains matches.
            final boolean isCurrentCache = ((fileName != null) && fileName.equals(currentFilename));

            if ("com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
                // The downloader reports DOWNLOADING after startDownload has already tracked the
                // URI. Tracking it again is harmless because pendingDownloads is a set.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.privatia.dev41191.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Status is set to DOWNLOADED after the downloaded flag, so a status listener reacting
            // to the change sees the flag already set.
            if ("com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.privatia.dev41191.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.privatia.dev41191.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privatia.dev41191.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // Computed before the key is removed from pendingDownloads, because
                        // isDownloading would be false afterwards. Downloads for the current file
                        // decrement even when they are not tracked.
                        boolean decrement = isCurrentCache || isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            // decrement foreground counter
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Save the updated cache
                                saveCurrentCache();
                                // Stop being "foreground" and remove the "Downloading" notification
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started under another cache file is forwarded to
                    // AudioCacheUpdater to be recorded in that file. If the active map also holds
                    // the URI, both the block above and this one run.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.privatia.dev41191.extra.TO_PATH");
                        if (((fileName != null) && (fileName.length() > 0))
                                && ((fromUri != null) && (fromUri.length() > 0))
                                && ((toPath != null) && (toPath.length() > 0))
                        ) {
                            Intent udIntent = new Intent("com.privatia.dev41191.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // All original extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The three extras below are then set explicitly.
                            if (intent != null) {
                                udIntent.putExtras(intent.getExtras());
                            }
                            udIntent.putExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME", fileName);
                            udIntent.putExtra("com.privatia.dev41191.extra.KEY", fromUri);
                            udIntent.putExtra("com.privatia.dev41191.extra.PATH", toPath);
                            // AudioCacheUpdater is started as a foreground service, so it can
                            // still start when this service is in the background on newer Android
                            // versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, udIntent);
                        }
                    }
                }
            }
            else if ("com.privatia.dev41191.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
                // Missing byte counts default to 0.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.privatia.dev41191.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.privatia.dev41191.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.privatia.dev41191.extra.TO_PATH");
                    // Only the file name is shown. For example, "/data/cache/a/track.mp3" becomes
                    // "track.mp3". A backslash is tried when there is no forward slash.
                    if (toPath != null) {
                        // Get the filename portion from the path
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            toPath = toPath.substring(index+1);
                        }
                    }
                    else {
                        toPath = "";
                    }
                    // setProgress takes int, so the long byte counts are narrowed here.
                    Notification notify = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int)max, (int)progress, false)
                            .build();
                    // The same id as the foreground notification, so progress updates replace the
                    // "Downloading" notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notify);
                }
            }
            else if ("com.privatia.dev41191.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || cache.contains(fromUri))) {
                    // The status is recorded even for untracked keys. The counter and pending set
                    // change only for current-file or tracked downloads.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement foreground counter
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.privatia.dev41191.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentCache || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.privatia.dev41191.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded when present. Otherwise a generic
                    // error with an empty file goes out.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // decrement foreground counter
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Listener notified of item status changes.
     */
    private CacheStatusListener clientListener = null;

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static registry of cache maps keyed by file name. It is shared by all instances and outlives
     * any single service instance.
     */
    private static Map<String, AudioCacheMap> caches;
    private static final String INFO_NAME = "AudioCacheService";
    /**
     * Preference key prefix. "song.dat" is stored as "notfound_song.dat".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Empty means no file is selected yet. The active map then holds entries not tied to any file.
     */
    private String currentFilename =  ""; // Name of the current cache
    private String queuedFilename = ""; // File to load next
    /**
     * Both are null until onCreate and reset to "" there and in onDestroy. They work as
     * single-slot locks: one load and one save at a time.
     */
    private String loadingFilename; // Name of cache currently being loaded
    private String savingFilename; // Name of cache currently being saved
    /**
     * Change and save times are compared in hasUnsavedChanges. Any status change moves
     * lastChangeTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads holding the service in the foreground. Raised per download that
     * startDownload starts and lowered on each finished, cancelled or failed download.
     */
    private int foregroundCount;
    /**
     * Null when empty rather than an empty set. isDownloading treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Local broadcast manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * File deletion callback.
     *
     * @see com.privatia.dev41191.AudioCacheMap.FileDeleteListener
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        // Turns asynchronous deletion results from AudioCacheMap into local broadcasts.
        @Override
        public void onFileDeleted(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Status change callback.
     *
     * @see com.privatia.dev41191.CacheController.CacheStatusListener
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change marks the cache as changed, so the next saveCurrentCache writes
            // it.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Created with a delete listener only. The status listener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;


    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call raises the counter once. The matching decrement comes from the receivers when the
     * download ends.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Finds the registered AudioCacheMap for the given filename.
     *
     * @param filename Name of cache to find
     * @return Registered AudioCacheMap or null if none registered for requested filename
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }


    /**
     * Registers the specified AudioCacheMap for use by the cache service until unregistered.
     * A null cache removes the registration.
     *
     * @param filename Name of cache
     * @param cache    AudioCacheMap object
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Marks the file as not found in the service's shared preferences.
     *
     * @param context   {@link Context} used to access the preferences
     * @param filename  Name of file to mark
     */
    private static void markFileNotFound(Context context, String filename) {
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(INFO_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Removes a registered AudioCacheMap from the registry.
     *
     * @param filename Name of registered cache to be removed
     */
    public static void removeCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                caches.remove(filename);
            }
        }
    }

    /**
     * Starts {@link AudioCacheLoader} for the requested cache unless it is already being loaded.
     *
     * @param filename Name of requested cache filename
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(loadIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = ""; // Clear the queued file name
            }
        }
    }

    /**
     * Saves the current cache under the given file name.
     *
     * @param filename Name of the cache file
     */
    private void saveFile(String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Sets the flag for corresponding {@code AudioCacheMap} cache item.
     *
     * @param key   Logical Uri of audio file
     * @param flags Flag to set
     */
    public final void setItemFlag(String key, boolean flags) {
        if (cache != null) {
            cache.setDownloaded(key, flags);
        }
    }

    /**
     * Sets status for corresponding {@code AudioCacheMap} cache item.
     *
     * @param key    Logical Uri of audio file
     * @param status Status to set
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sets progress for corresponding {@code AudioCacheMap} cache item.
     *
     * @param key      Logical Uri of audio file
     * @param progress Progress to set
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * Sets progress and status for corresponding {@code AudioCacheMap} cache item.
     *
     * @param key      Logical Uri of audio file
     * @param progress Progress to set
     * @param status   Status to set
     */
    public final void setItemProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void setCacheStatusListener(CacheStatusListener listener) {
        clientListener = listener;
    }

    /**
     * Checks the current cache for the specified key.
     *
     * @param key Logical Uri of audio file
     * @return result of the cache check, {@code false} if there is no cache
     */
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Checks whether the current cache tracks the specified key.
     *
     * @param key Logical Uri of audio file
     * @return {@code true} if the key is tracked, {@code false} if otherwise
     */
    public final boolean isTracked(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Get item for requested key.
     *
     * @param key Logical Uri of audio file
     * @return Cache item if found, empty item otherwise
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns the directory of the current cache.
     * @see com.privatia.dev41191.AudioCacheMap
     *
     * @return Directory, or an empty string if there is no cache
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Get path for a cached file with the specified key.
     *
     * @param key Logical Uri of audio file
     * @return Path on disk of file
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    /**
     * Get path for a partially downloaded cached file with the specified key.
     *
     * @param key Logical Uri of audio file
     * @return Path on disk of partial download
     */
    public final String getPartialPath(String key) {
        if (cache != null) {
            return cache.getPartialPath(key);
        }
        return  "";
    }

    /**
     * Activates the file identified by filename.
     * If no cache is registered for it, an empty one is used and the file is loaded.
     *
     * @param filename Name of file to activate
     * @param merge    If true, merge the current cache into the requested cache
     */

    private void activateFile(String filename, boolean merge) {
        AudioCacheMap ac = getCache(filename);
        if (ac == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        }
        else {
            ac.deleteListener = deleteListener;
            ac.statusListener = cacheStatusListener;
            // The merge goes into the registered map. The previous map object is then dropped as
            // current.
            if (merge && (cache != null) && (ac != cache)) {
                ac.merge(cache);
            }
            cache = ac;
        }
        // Updated in both branches, so the LOADED receiver matches on the new name.
        currentFilename = filename;
    }

    /**
     * Makes the requested cache current, saving the previous one first.
     *
     * @param filename Name of requested cache
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                // With no file selected yet, the anonymous map is merged into the target so
                // entries made before selection are kept.
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    activateFile(filename, true);
                    return;
                }
                // The outgoing map is registered and saved under its own name before switching. It
                // is not merged into the new one.
                registerCache(currentFilename, cache);
                saveFile(currentFilename);
            }
            activateFile(filename, false);
        }
    }

    private void saveCurrentCache()
    {
        // Starts a save only when a change happened after the last recorded save.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Ignored for null or empty names, for a null map, or while a save of the same name is in
     * progress. A save of a different name replaces savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0) || (cache == null)) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so the name is in the
        // registry when the saver runs.
        registerCache(filename, cache);
        saveIntent.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
        savingFilename = filename;
        // Started as a foreground service so the save can also begin while the app is in the
        // background.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    private void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts status change for the requested file name.
     *
     * @param fromUri Logical uri for requested file
     * @param status  Status to broadcast
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.STATUS", status.name());
        intent.putExtra("com.privatia.dev41191.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message for the requested file name.
     *
     * @param fromUri      File name, if any, to which the message corresponds
     * @param errorMessage Error message to send
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privatia.dev41191.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that download has begun for requested item.
     *
     * @param fromUri URI of downloaded file.
     * @param toPath  Destination path for downloaded file.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FROM_URI", fromUri);
        intent.putExtra("com.privatia.dev41191.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the specified error message to the broadcast channel.
     *
     * @param errorMessage description to transmit
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so receivers cannot tie this error to a specific item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the requested file URI was downloaded to the requested path.
     *
     * @param fromUri     Logical uri for downloaded file
     * @param toPath As known to cache
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FROM_URI", fromUri);
        intent.putExtra("com.privatia.dev41191.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FROM_URI", fromUri);
        intent.putExtra("com.privatia.dev41191.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts as deleted a file corresponding to the requested file name.
     *
     * @param fromUri Logical uri for deleted file
     * @param toPath  Deleted path
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.privatia.dev41191.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privatia.dev41191.extra.FROM_URI", fromUri);
        intent.putExtra("com.privatia.dev41191.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the requested cache file so that it is merged into the current cache and then deleted.
     * Nothing happens if the file was marked as not found or is the current cache.
     *
     * @param filename The cache file to merge
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(INFO_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.privatia.dev41191.extra.FILENAME", filename);
                loadIntent.putExtra("com.privatia.dev41191.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms give true. Equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. setContentText on later calls changes the same builder, so the last
     * text stays until it is overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // "audio_cache" must match the channel created in onCreate for API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A null URI is never reported as downloading.
     */
    final boolean isDownloading(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration, because progress updates arrive often.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Initialize default cache if necessary
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Each receiver is registered once. The null checks pair with onDestroy, which nulls them
        // after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.privatia.dev41191.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.privatia.dev41191.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.privatia.dev41191.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.privatia.dev41191.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privatia.dev41191.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privatia.dev41191.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The loading and saving slots are cleared only when their receiver is registered,
                // so no stale name blocks the first request.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.privatia.dev41191.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.privatia.dev41191.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result broadcasts reach a service that is shutting down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save is started for the current file if there are unsaved changes.
        saveCurrentCache();
        if (cache != null) {
            // The map may stay in the static registry, so its listeners are detached to stop
            // callbacks into this destroyed instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // The same goes for the other files' maps that selectFile left registered.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        cache = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the service's actions.
     *
     * @return start mode of {@code START_NOT_STICKY}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. Unknown actions fall through and only return the
        // start mode.
        String action = intent.getAction();
        if (action.equals("com.privatia.dev41191.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.privatia.dev41191.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If there is no current
            // file either, saveFile ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.privatia.dev41191.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.privatia.dev41191.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.privatia.dev41191.extra.FILENAME");
            // Fall back to the current cache
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        }
        else if (action.equals("com.privatia.dev41191.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.privatia.dev41191.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privatia.dev41191.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privatia.dev41191.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.privatia.dev41191.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.privatia.dev41191.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privatia.dev41191.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The result comes back as a FileDownloader
     * CANCELLED broadcast, which updates the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) {
            return;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        CacheItem.Status status = cache.getStatus(fromUri);
        if ((status == CacheItem.Status.QUEUED)
                || (status == CacheItem.Status.DOWNLOADING)) {
            Intent intent = new Intent("com.privatia.dev41191.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra("com.privatia.dev41191.extra.FROM_URI", fromUri);
            intent.putExtra("com.privatia.dev41191.extra.TIMESTAMP", System.currentTimeMillis());
            // The current file name is sent so the CANCELLED broadcast is matched to the active
            // map.
            intent.putExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Download the requested file with the specified options.
     *
     * @param fromUri       Resource Uri for file
     * @param overwrite     {@code true} to overwrite any cached file with the requested one, {@code false} if otherwise
     * @param autoplay      {@code true} to play after download completes, {@code false} if otherwise
     * @param autoplayIntent   {@code PendingIntent} with playback parameters
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight is not started twice, and the foreground counter is not raised
        // again.
        if (isDownloading(fromUri)) { // Already down/ing
            return true;
        }
        if (cache == null) {
            return false;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        // Broadcast existing cached file if not overwriting
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if ((new File(toPath)).exists()) {
                cache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Otherwise download
        if (NetworkChecker.isAvailable()) {
            // The counter is raised only for a download that is started, as only its end lowers
            // it again.
            Notification notify = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notify);
            // QUEUED is set before the path so the status listener reports the item before the
            // downloader starts.
            cache.setStatus(fromUri, CacheItem.Status.QUEUED);
            File directory = new File(cache.getDirectory());
            directory.mkdirs();
            String toPath = cache.createFilePath(fromUri);
            // The path is stored in the map before it is read back for TO_PATH, so the downloader
            // and the map agree on the destination.
            cache.setPath(fromUri, toPath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.privatia.dev41191.extra.FROM_URI", fromUri);
            intent.putExtra("com.privatia.dev41191.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.privatia.dev41191.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.privatia.dev41191.extra.AUTOPLAY", autoplay);
            // Lets the downloader's broadcasts name the cache file, which decides current-file
            // handling or forwarding to AudioCacheUpdater.
            intent.putExtra("com.privatia.dev41191.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.privatia.dev41191.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.privatia.dev41191.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // Always false toward the downloader. This method's overwrite only controls the
            // already-in-cache shortcut above.
            intent.putExtra("com.privatia.dev41191.extra.OVERWRITE", false);
            ArrayList<String> uaMimeTypes = new ArrayList<>();
            // Reject HTML responses
            uaMimeTypes.add("text/html");
            // The Accept header asks for audio, and text/html responses are listed as
            // unacceptable.
            intent.putStringArrayListExtra("com.privatia.dev41191.extra.UNACCEPTABLE_MIME_TYPES", uaMimeTypes);
            startService(intent);
            // Tracked after the start request. Completion broadcasts are delivered later on the
            // main thread, so they still find the key.
            trackDownload(fromUri);
            return true;
        }

        return false;
    }

    /**
     * Download the requested file without overwriting and without autoplay.
     *
     * @param fromUri Resource Uri for file
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Delete cached file corresponding to {@code fromUri}.
     *
     * @param fromUri Logical uri of file to delete
     * @return {@code true} if file was requested to be deleted, {@code false} if otherwise
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null) {
            return false;
        }
        if ((fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (cache.isDownloaded(fromUri)) {
            final String toPath = cache.getFilePath(fromUri);
            if ((toPath != null) && (toPath.length() > 0)) {
                final File file = new File(toPath);
                if (file.exists()) {

                    // The map is updated in the callback only after a successful delete. A failed
                    // delete leaves the flag set and reports an error. The map is the one current
                    // now, as the field may change or be cleared before the delete ends.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so only the map entry is reset, synchronously, and
                    // no DELETED broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

}
