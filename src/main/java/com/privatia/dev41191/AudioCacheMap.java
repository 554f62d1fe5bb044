/*
 * Keeps per-URI cache records (status, progress, file path, downloaded flag) in an access-ordered
 * LinkedHashMap. Once the count passes capacity, the least recently used record is evicted, and a
 * FileDeleteTask is started for its file if it was downloaded. Every public accessor is
 * synchronized on the map, and setters create records on demand through obtain, so any setter can
 * cause an eviction. Records persist as tab-separated lines through write and read, merge copies
 * another map's records in, and status changes are pushed to statusListener.
 */
package com.privatia.dev41191;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key (the audio's URI), holding at most {@code capacity} of them: past it the
 * least recently used item leaves the map, and its downloaded file is deleted.
 */
public class AudioCacheMap {

    /**
     * Told when an evicted record's file deletion finishes, with the key, the path and the
     * deletion's result.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean status);
    }

    /**
     * A map that keeps nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Appended to a file path while FileDownloader writes the file.
     */
    static final String PARTIAL_SUFFIX = ".partial";

    /**
     * May be null; an evicted downloaded record's file is deleted either way, only the report is
     * skipped.
     */
    FileDeleteListener deleteListener;
    /**
     * Called from setStatus while this map's lock is held; null means no one is told.
     */
    CacheController.CacheStatusListener statusListener;
    /**
     * With 0 every insertion evicts the record just added, which is why EMPTY's setters leave
     * nothing and its getters return CacheItem.empty().
     */
    private final int capacity;
    /**
     * In access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each insertion, and one insertion adds at most one record, so dropping
            // one eldest keeps the size within capacity. Example: with capacity 2 and a then b
            // present, putting c gives size 3 and a is dropped, unless a was read after b was
            // added.
            if (size() <= capacity) {
                return false;
            }
            final String key = eldest.getKey();
            final String path = eldest.getValue().path;
            // Key and path are copied out first because the entry is already gone when the task
            // reports back.
            if (eldest.getValue().downloaded) {
                new FileDeleteTask(success -> {
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey is not an access, so unlike getItem it leaves the recency order unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the item for the key, or {@link CacheItem#empty()} when there is none
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the key to the most recently used end, so reads alone
        // protect a record from eviction.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The item for the key, added when absent.
     */
    private CacheItem obtain(String key) {
        // Not synchronized itself: every caller is a synchronized method, so the lock is held
        // here. Adding a record can evict the eldest one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the status and tells {@code statusListener}.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        // A listener that waits on another thread using this map would stall here, as the lock is
        // still held.
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set first so a listener told of the new status already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * @return the path of the key's file, or "" when unknown
     */
    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * @return the path FileDownloader writes the key's file to until it is complete, or "" when
     * the file path is unknown
     */
    public synchronized String getPartialPath(String key) {
        String path = getFilePath(key);
        // Example: "dir/x.mp3" gives "dir/x.mp3.partial".
        return path.isEmpty() ? "" : path + PARTIAL_SUFFIX;
    }

    /**
     * @return a path in {@link #getDirectory()} named from the key, with the URI's extension
     */
    public String createFilePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        // getLastPathSegment can return null, and a dot at index 0 counts as no extension, so a
        // segment like ".ogg" yields none.
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        // Example: "my.song-1.ogg" has its last dot at 9, giving ".ogg"; characters other than
        // dots and word characters are stripped, so ".m4a~" becomes ".m4a".
        String extension = (dot > 0) ? segment.substring(dot).replaceAll("[^.\\w]", "") : "";
        // nameUUIDFromBytes is name-based, so the same key always maps to the same file name.
        // Nothing here creates the directory.
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /**
     * @return the folder audio_cache in java.io.tmpdir, which Android sets to the app's cache
     * directory
     */
    public String getDirectory() {
        return System.getProperty("java.io.tmpdir") + "/audio_cache";
    }

    /**
     * Puts the other map's items over this one's.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so the other's records become the most recently used,
            // replace records with the same key and may evict this map's eldest ones. Both maps
            // then share the same CacheItem objects, so later changes through one show in the
            // other.
            items.putAll(other.items);
        }
    }

    /**
     * Adds the items saved in the app file: one line per item with key, path and downloaded flag,
     * separated by tabs.
     */
    synchronized void read(Context context, String filename) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // The limit -1 keeps trailing empty fields, so a line with an empty path still
                // splits into three.
                String[] fields = line.split("\t", -1);
                if (fields.length != 3) {
                    throw new IOException("Bad line in " + filename + ": " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                // parseBoolean gives true only for "true" in any letter case; any other text reads
                // as false.
                item.downloaded = Boolean.parseBoolean(fields[2]);
                // Lines go in file order, so the last line ends up most recently used. More lines
                // than capacity evict the earliest ones during the read, deleting files of those
                // marked downloaded. A bad line throws after the lines before it were already
                // added.
                items.put(fields[0], item);
            }
        }
    }

    /**
     * Saves the items to the app file in the form {@link #read} takes, least recently used first.
     */
    synchronized void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
            // Iterating is not an access, so the recency order is kept and read rebuilds it. The
            // format holds only while keys and paths contain no tab or line break.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.write(entry.getKey() + "\t" + entry.getValue().path + "\t" + entry.getValue().downloaded + "\n");
            }
        }
    }
}
