/*
 * Holds a playlist and two helpers that produce one. PlaylistLoader reads or writes the JSON file
 * among the Context's private app files and records the saved time in timestamp; createPlaylist
 * then hands back the result. PlaylistExpander copies its descriptive fields and zips the file,
 * title, description and type arrays into tracks. Both helpers have volatile flags, so another
 * thread can cancel them and poll whether they are loading, saving, pending or running.
 */
package com.privatia.dev41191;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, descriptive fields and tracks. {@link PlaylistLoader} saves it to and
 * loads it from an app file; {@link PlaylistExpander} builds it from the track arrays.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String author;
    public String description;
    public String imageUri;
    public String category;
    /**
     * Final, so loaders add tracks to this list instead of replacing it; list order is play order.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist from, or saves one to, an app file holding
     * {"timestamp": saved millis, "playlist": {id, title, author, description, imageUri, category,
     * "tracks": [{title, description, uri, type}, ...]}}. A null field is left out of the file.
     */
    public static class PlaylistLoader {
        public enum CancelReason { NONE, REQUESTED }

        /**
         * Set from another thread; load and save check it between their steps and stop early.
         */
        public volatile CancelReason cancelReason = CancelReason.NONE;
        /**
         * When the loaded or saved playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by load or by the constructor; null until one of them supplies it.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Written only by load, and left unchanged when load returns before parsing.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a file that is not JSON an IOException.
         * A JSON file without a playlist sets hasFailed instead.
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            // The whole file is read into memory before parsing, so a cancel during the read is
            // noticed only after it ends.
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // Returning here leaves playlist and timestamp as they were.
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONObject saved = json.optJSONObject("playlist");
                // Example: a JSON file holding only a timestamp has no playlist object, so failed
                // becomes true and timestamp and playlist keep their old values.
                failed = saved == null;
                if (failed) {
                    return;
                }
                // A missing timestamp or tracks array throws JSONException, which is rethrown
                // below as IOException.
                timestamp = json.getLong("timestamp");
                // A null fallback makes a missing field null rather than an empty string.
                playlist = new Playlist(saved.optString("id", null), saved.optString("title", null));
                playlist.author = saved.optString("author", null);
                playlist.description = saved.optString("description", null);
                playlist.imageUri = saved.optString("imageUri", null);
                playlist.category = saved.optString("category", null);
                final JSONArray tracks = saved.getJSONArray("tracks");
                // A cancel during this loop keeps the tracks read so far and raises no error.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("uri", null),
                            track.optString("type", null)));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Cleared on every exit, including early returns and exceptions.
                loading = false;
            }
        }

        /**
         * The playlist that load read, or the one given to be saved.
         */
        public Playlist createPlaylist(Context context) {
            // The context is not used; the result is null if neither load nor the constructor
            // supplied a playlist.
            return playlist;
        }

        /**
         * Writes the playlist with the time of saving, unless cancelled before the file is opened.
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type));
                }
                // Taken before the cancel check, so timestamp changes even when nothing is
                // written.
                timestamp = System.currentTimeMillis();
                final String text = new JSONObject().put("timestamp", timestamp).put("playlist", new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imageUri", playlist.imageUri)
                        .put("category", playlist.category).put("tracks", tracks)).toString();
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return cancelReason != CancelReason.NONE;
        }

        /**
         * True when the last load read a file that holds no playlist.
         */
        public boolean hasFailed() {
            return failed;
        }
    }

    /**
     * Builds a playlist with one track per file from the four track arrays. The caller sets the
     * descriptive fields, then calls expand(...).build(); cancel() from another thread stops the
     * build between tracks.
     */
    public static class PlaylistExpander {
        public String author;
        public String description;
        public String imageUri;
        public String category;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile boolean cancelled;
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns the new playlist, or null once cancelled. A track takes its title, description and
         * type from the same index as its file, or "" where that array is shorter.
         */
        public Playlist build() {
            // Cleared once build starts and never set again, so an expander reads as pending only
            // before its first build.
            pending = false;
            running = true;
            try {
                final Playlist playlist = new Playlist(id, title);
                playlist.author = author;
                playlist.description = description;
                playlist.imageUri = imageUri;
                playlist.category = category;
                // The files array sets the track count; extra entries in the other arrays are
                // ignored.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    playlist.tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(trackTypes, i)));
                }
                // A cancel that lands after the last track was added still gives null.
                return cancelled ? null : playlist;
            } finally {
                running = false;
            }
        }

        private static String at(String[] values, int index) {
            // Example: with three files and two titles, the third track gets an empty title.
            return index < values.length ? values[index] : "";
        }

        /**
         * Only sets the flag; build checks it before each track and once more at the end.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * True from construction until build starts.
         */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
