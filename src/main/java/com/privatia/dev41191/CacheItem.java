/*
 * Mutable record of one cached file, with its status, progress, path and downloaded flag, starting
 * as READY, zero, an empty path and false.
 */
package com.privatia.dev41191;

/**
 * State of one cached audio file.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public int progress;
    /**
     * Path of the file on disk, empty when none was chosen yet.
     */
    public String path = "";
    public boolean downloaded;

    /**
     * @return a new item with no path, not downloaded and READY
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
