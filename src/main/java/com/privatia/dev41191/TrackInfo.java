/*
 * Reads the artist, album, genre and title of one audio file with MediaMetadataRetriever into a
 * plain holder of four nullable strings.
 */
package com.privatia.dev41191;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Metadata of an audio file.
 */
final class TrackInfo {
    String artist;
    String album;
    String genre;
    String title;

    /**
     * Reads the metadata of a local file. A file that can't be read throws a RuntimeException.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path fails here, before any field is set, so a half-filled info is
            // never returned.
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for a key the file lacks, so any field may be null.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return info;
        } finally {
            // Released in finally so the native retriever is freed whether reading succeeded or
            // threw.
            retriever.release();
        }
    }
}
