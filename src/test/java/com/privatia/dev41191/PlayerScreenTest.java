/*
 * Runs the three AudioplayerActivity subclasses end to end on a shared AppHost: first and later
 * starts, tap to download and play, long tap for track info, and the grid's span count. setUp
 * empties the audio_cache directory under java.io.tmpdir, so every test downloads again, and
 * serves one fixed small body on port 8080 for every path. Stopping that server partway through
 * makes the next downloads fail. Screens are checked through their visible texts or by exact text
 * match, and through the manager status kept in shared preferences.
 */
package com.privatia.dev41191;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The three player screens, each run as the start runs it, against a server on localhost:8080,
 * where the playlist's track files point.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1591478876_db7c596eb0.class,
            Audioplayer_1591481421_43a4380a31.class,
            Audioplayer_1597575932_d8efb34203.class);
    /**
     * Body of every served track. A tapped track's cached file must equal it.
     */
    private static final byte[] AUDIO = "audio bytes".getBytes();

    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // listFiles returns null when the directory doesn't exist, which the loop treats as empty.
        File[] cached = new File(System.getProperty("java.io.tmpdir"), "audio_cache").listFiles();
        for (File file : (cached != null) ? cached : new File[0]) {
            file.delete();
        }
        // Fixed port 8080, where the playlist's URLs point. setUp fails if the port is taken.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String managerStatus(AudioplayerActivity activity) {
        String prefix = activity.managerPrefix();
        // The preferences file is named by the manager prefix minus its last character. STATUS
        // holds a PlaylistStatus name, or an empty string if it is unset.
        return activity.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", "");
    }

    private static View cell(Activity activity, String title) {
        return find(activity.getWindow().getDecorView(), title);
    }

    private static View find(View view, String text) {
        // Returns the first TextView, depth-first, whose text matches exactly, or null. Unlike
        // texts(), it does not check visibility.
        if ((view instanceof TextView) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The info is read on a worker thread that the host can't see: it is waited for here.
     */
    private void longTap(AudioplayerActivity activity, String title) throws InterruptedException {
        cell(activity, title).performLongClick();
        // Waits for the reader thread to end. host.run then lets its main-thread callback show the
        // result.
        activity.infoReader.join();
        host.run();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The AlertDialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartBuildsThePlaylistAndLaterStartsLoadIt() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            // The first launch builds and saves the playlist, leaving SAVED. The second launch on
            // the same host loads it, leaving FRESH.
            AudioplayerActivity first = host.launch(screen);
            assertTrue(AppHost.texts(first.getWindow().getDecorView()).containsAll(Arrays.asList("Track 1", "Track 2", "Track 3")));
            assertEquals("SAVED", managerStatus(first));
            AudioplayerActivity second = host.launch(screen);
            assertEquals("FRESH", managerStatus(second));
            assertTrue(AppHost.texts(second.getWindow().getDecorView()).containsAll(Arrays.asList("Track 1", "Track 2", "Track 3")));
        }
    }

    @Test
    public void tapDownloadsAndPlaysTheTrackOrKeepsTheDownloadError() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = host.launch(screen);
            // The tap downloads through the cache service. host.run delivers the start and waits
            // until playback begins.
            cell(activity, "Track 1").performClick();
            host.run();
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(activity.loadedTrack.path).toPath()));
            assertTrue(host.service(AudioService.class).player.isPlaying());
        }
        // Track 2 was never downloaded, so its tap must reach the stopped server.
        server.stop(0);
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = host.launch(screen);
            cell(activity, "Track 2").performClick();
            host.run();
            // The kept message starts with the track URL and ": ", and the screen shows it.
            assertTrue(activity.keptErrorMessage(), activity.keptErrorMessage().startsWith("http://localhost:8080/track2.mp3: "));
            assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains(activity.keptErrorMessage()));
        }
    }

    @Test
    public void longTapShowsTheTrackInfo() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = host.launch(screen);
            longTap(activity, "Track 1");
            assertTrue(dialogText().contains("Track 1"));
            // Before any download, the first screen shows the track's description text and the
            // others show its URL.
            assertTrue(dialogText().contains(screen == Audioplayer_1591478876_db7c596eb0.class
                    ? "First track" : "http://localhost:8080/track1.mp3"));

            cell(activity, "Track 1").performClick();
            host.run();
            String path = activity.loadedTrack.path;
            // Registered for the cached path, so the next long tap reads it from the file.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
            longTap(activity, "Track 1");
            // Robolectric prepares a managed dialog only when it creates it: the screen's info
            // control shows what dialog 2 shows.
            assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
            TextView info = activity.findViewById(R.id.track_info);
            assertTrue(info.getText().toString().contains("The Artist\nThe Album"));

            // Makes the next metadata read of this path fail, which the screen reports in a toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
            longTap(activity, "Track 1");
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // Cleared so these registrations don't carry into the next screen's loop.
            ShadowMediaMetadataRetriever.reset();
        }
    }

    @Test
    public void gridSpanCountFollowsTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int target = DisplayUtils.getTargetGridWidth(activity);
        // One and three target widths expect 2 and 6 spans: twice the number of target widths that
        // fit.
        int[][] widthsAndSpans = {{target, 2}, {3 * target, 6}};
        for (int[] widthAndSpan : widthsAndSpans) {
            RecyclerView grid = new RecyclerView(activity);
            // Starts at 2 spans. The layout pass at the frame's width sets the real count.
            GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
            grid.setLayoutManager(layoutManager);
            FrameLayout frame = new FrameLayout(activity);
            frame.addView(grid, new FrameLayout.LayoutParams(widthAndSpan[0], 100));
            activity.setContentView(frame);
            // Idling runs the layout pass that sets the span count.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(widthAndSpan[1], layoutManager.getSpanCount());
            // re-attached after that pass, it starts again from the minimum
            frame.removeView(grid);
            frame.addView(grid);
            assertEquals(widthAndSpan[1], layoutManager.getSpanCount());
        }
    }
}
