/*
 * Tests Playlist.PlaylistLoader and Playlist.PlaylistExpander directly against the application's
 * private files, with no manager involved. It also supplies two helpers that PlaylistManagerTest
 * reuses: text flattens a playlist into a comparable string, and write plants raw file content.
 */
package com.privatia.dev41191;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/** The rules of PlaylistLoader and PlaylistExpander. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * With timestamp 1 this file is older than any practical max age; its playlist has id "old"
     * and no tracks.
     */
    static final String OLD = "{\"timestamp\":1,\"playlist\":{\"id\":\"old\",\"tracks\":[]}}";
    private final Context app = RuntimeEnvironment.getApplication();

    /** The playlist's fields, then each track's. */
    static String text(Playlist p) {
        // String.join prints null fields as "null", so a playlist with only an id and title gives
        // "id,T,null,null,null,null".
        String s = String.join(",", p.id, p.title, p.author, p.description, p.imageUri, p.category);
        for (AudioItem t : p.tracks) {
            s += "|" + String.join(",", t.title, t.description, t.uri, t.type);
        }
        return s;
    }

    static void write(Context context, String name, String text) throws IOException {
        // MODE_PRIVATE replaces any existing content, so tests can reuse a file name.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void savedPlaylistLoadsBackWithTheTimeItWasSaved() throws IOException {
        Playlist p = new Playlist("id", "Title");
        p.author = "A";
        p.category = "C";
        p.tracks.add(new AudioItem("T", "D", "u.mp3", "audio"));
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(app, "p.json");
        // Saving stamps the loader with the current time, checked here to within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() - saver.timestamp) < 60_000);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        assertEquals(text(p), text(loader.createPlaylist(app)));
        // The timestamp read back equals the one written, not the time of loading.
        assertEquals(saver.timestamp, loader.timestamp);
    }

    @Test
    public void missingBrokenOrPlaylistlessFileFails() throws IOException {
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(app, "none.json"));
        write(app, "bad.json", "not json");
        // Text that does not parse throws a plain IOException, unlike a missing file.
        IOException e = assertThrows(IOException.class, () -> new Playlist.PlaylistLoader().load(app, "bad.json"));
        assertFalse(e instanceof FileNotFoundException);
        write(app, "empty.json", "{}");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // "{}" parses, so no exception is thrown, but with no playlist the loader reports failure
        // and creates nothing.
        loader.load(app, "empty.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.createPlaylist(app));
    }

    @Test
    public void cancelledLoaderNeitherSavesNorLoads() throws IOException {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist("id", "T"));
        saver.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        // A cancel reason set before saving means no file is written.
        saver.save(app, "c.json");
        assertFalse(app.getFileStreamPath("c.json").exists());
        write(app, "old.json", OLD);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        loader.load(app, "old.json");
        // A cancelled load counts as cancelled, not failed, and yields no playlist.
        assertTrue(loader.isCancelled());
        assertFalse(loader.hasFailed());
        assertNull(loader.createPlaylist(app));
    }

    @Test
    public void expanderBuildsOneTrackPerFileOrNullOnceCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "T");
        expander.author = "A";
        expander.description = "D";
        expander.imageUri = "i";
        expander.category = "C";
        String[] files = {"f1", "f2", "f3"};
        // A new expander is pending until expand runs.
        assertTrue(expander.isPending());
        Playlist p = expander.expand(files, new String[] {"t1", "t2"}, new String[] {"d1"}, new String[0]).build();
        // The arrays shorter than files leave missing titles and descriptions empty rather than
        // null. With no types, every track's type is empty too.
        assertEquals("id,T,A,D,i,C|t1,d1,f1,|t2,,f2,|,,f3,", text(p));
        // After expand finishes the expander is neither pending nor running.
        assertFalse(expander.isPending() || expander.isRunning());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "T");
        cancelled.cancel();
        // Cancelling before expand makes build return null even when every array is full.
        assertNull(cancelled.expand(files, files, files, files).build());
        assertTrue(cancelled.isCancelled());
    }
}
