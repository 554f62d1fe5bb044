/*
 * Single-method callback by which read track metadata reaches its receiver.
 */
package com.privatia.dev41191;

/**
 * Receives the metadata read from a loaded track's file, on the main thread.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
