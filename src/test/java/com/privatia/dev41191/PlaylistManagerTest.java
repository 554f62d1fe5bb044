/*
 * Runs each playlist manager through the same scenarios and checks one string per run: the
 * manager's stored status, then every broadcast it sent. The M records hold the three entry points
 * whose names differ between managers. Everything else is found by reflection on the class that
 * the manager's load intent targets. The intents are started on the Robolectric application and
 * the host runs it until idle. One receiver, registered in setUp, hears every manager, while run
 * resets the shared prefix and list so each assertion sees only its own batch.
 */
package com.privatia.dev41191;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.*;
import java.util.function.*;

/** LOAD, EXPAND, SAVE, CANCEL and the status queries, each run through all four PlaylistManagers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * All four managers read and write extras under this one key prefix, while actions use each
     * manager's own prefix.
     */
    private static final String X = "com.privatia.dev41191.PlaylistManager.extra.";

    /** The API each manager names its own way; call reaches the names they share. */
    private record M(BiFunction<Context, String, Intent> load, String prefix, Function<ContextWrapper, PlaylistStatus> status) {
    }

    /**
     * Each prefix is read once when the class loads. The loop order of every test follows this
     * array, and the prefix is the assertion message, so a failure names the manager.
     */
    private static final M[] MANAGERS = {
        new M(Audioplayer_1591478875_f4736ecefd_PlaylistManager::createLoadIntent,
            Audioplayer_1591478875_f4736ecefd_PlaylistManager.getActionPrefix(),
            Audioplayer_1591478875_f4736ecefd_PlaylistManager::getStatus),
        new M(Audioplayer_1591478876_db7c596eb0_PlaylistManager::createLoadIntent,
            Audioplayer_1591478876_db7c596eb0_PlaylistManager.getActionPrefix(),
            Audioplayer_1591478876_db7c596eb0_PlaylistManager::getStatus),
        new M(Audioplayer_1591481421_43a4380a31_PlaylistManager::createLoadIntent,
            Audioplayer_1591481421_43a4380a31_PlaylistManager.getActionPrefix(),
            Audioplayer_1591481421_43a4380a31_PlaylistManager::readStatus),
        new M(Audioplayer_1597575932_d8efb34203_PlaylistManager::buildLoadIntent,
            Audioplayer_1597575932_d8efb34203_PlaylistManager.getActionPrefix(),
            Audioplayer_1597575932_d8efb34203_PlaylistManager::readStatus),
    };

    private final AppHost host = new AppHost();
    private final Application app = host.app;
    /**
     * Set by run so the receiver strips the prefix of the manager under test.
     */
    private String prefix;
    /**
     * Filled by the receiver and cleared by run before each batch.
     */
    private final List<String> got = new ArrayList<>();
    /** Records each broadcast as "NAME STATUS FILENAME PLAYLIST_ID". */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Absent extras print as "null". For example, PLAYLIST_SAVED carrying only FILENAME
            // "a.json" becomes "PLAYLIST_SAVED null a.json null".
            got.add(i.getAction().replace(prefix + "broadcast.", "") + " " + i.getStringExtra(X + "STATUS") + " "
                    + i.getStringExtra(X + "FILENAME") + " " + i.getStringExtra(X + "PLAYLIST_ID"));
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Without this category in the filter, a broadcast that carries CATEGORY_DEFAULT would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (M m : MANAGERS) {
            // Every manager's five broadcast actions are accepted. A broadcast under another
            // manager's prefix would then arrive unstripped and fail the comparison.
            for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                filter.addAction(m.prefix() + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the receiver from outliving the test that registered it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Starts the intents and runs the app until idle; gives the manager's status, then its broadcasts. */
    private String run(M m, Intent... intents) throws InterruptedException {
        prefix = m.prefix();
        got.clear();
        // The intents start in order and the status is read only after all of them finish, so it
        // reflects the last job.
        Arrays.stream(intents).forEach(app::startService);
        host.run();
        return m.status().apply(app) + " " + got;
    }

    private Intent load(M m, String filename) {
        return m.load().apply(app, filename);
    }

    private Intent intent(M m, String action, String filename) {
        // The factory's intent is reused so its target component and filename extra stay, and only
        // the action changes.
        return load(m, filename).setAction(m.prefix() + "action." + action);
    }

    private Intent expand(M m, String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expand also write the file, which is why it
        // sends two broadcasts.
        return intent(m, "EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files).putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void loadIsFreshStaleNotFoundBrokenOrError() throws Exception {
        // These are a valid file with timestamp 1, text that does not parse, and JSON with no
        // playlist in it.
        PlaylistTest.write(app, "old.json", PlaylistTest.OLD);
        PlaylistTest.write(app, "bad.json", "not json");
        PlaylistTest.write(app, "empty.json", "{}");
        for (M m : MANAGERS) {
            set(m, null);
            // Without MAX_AGE_MILLISECS the old file loads as FRESH, and the broadcast carries its
            // id "old".
            assertEquals(m.prefix(), "FRESH [PLAYLIST_LOADED null old.json old]", run(m, load(m, "old.json")));
            Playlist loaded = get(m);
            assertSame(loaded, AudioService.playlist);
            // Timestamp 1 is far older than 60000 ms, so the same file is now STALE and nothing is
            // loaded.
            assertEquals("STALE [PLAYLIST_NOT_LOADED STALE old.json null]",
                    run(m, load(m, "old.json").putExtra(X + "MAX_AGE_MILLISECS", 60_000L)));
            assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED NOT_FOUND none.json null]", run(m, load(m, "none.json")));
            assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED ERROR_LOADING bad.json null]", run(m, load(m, "bad.json")));
            assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED ERROR_LOADING empty.json null]", run(m, load(m, "empty.json")));
            // An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and the
            // empty FILENAME leaves two spaces.
            assertEquals("ERROR_LOADING [ERROR ERROR_LOADING  null]", run(m, load(m, "")));
            // None of the failed loads replaced the playlist from the first load.
            assertSame(loaded, get(m));
        }
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSavesThemForALaterLoad() throws Exception {
        for (M m : MANAGERS) {
            // The file name is built from the prefix so each manager saves to its own file.
            String file = m.prefix() + "json";
            set(m, null);
            // Expanding needs a current playlist; with none the job fails.
            assertEquals(m.prefix(), "ERROR_EXPANDING [ERROR ERROR_EXPANDING null null]", run(m, expand(m, file)));
            Playlist p = new Playlist("pl", "Title");
            p.author = "A";
            set(m, p);
            // The expand broadcast carries the current playlist's id, and the save broadcast
            // carries the filename.
            assertEquals("SAVED [PLAYLIST_EXPANDED null null pl, PLAYLIST_SAVED null " + file + " null]", run(m, expand(m, file)));
            String expanded = PlaylistTest.text(get(m));
            assertSame(get(m), AudioService.playlist);
            // The id, title and author come from the current playlist. The rest stay null because
            // the intent carries none, and the tracks come from the resource arrays.
            assertEquals("pl,Title,A,null,null,null|Track 1,First track,http://localhost:8080/track1.mp3,audio"
                    + "|Track 2,Second track,http://localhost:8080/track2.mp3,audio"
                    + "|Track 3,Third track,http://localhost:8080/track3.mp3,audio", expanded);
            set(m, null);
            // With a 60000 ms limit this load is FRESH only because the save stamped the file with
            // the current time.
            assertEquals("FRESH [PLAYLIST_LOADED null " + file + " pl]",
                    run(m, load(m, file).putExtra(X + "MAX_AGE_MILLISECS", 60_000L)));
            assertEquals(expanded, PlaylistTest.text(get(m)));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        for (M m : MANAGERS) {
            String file = m.prefix() + "json";
            set(m, null);
            // A save with no current playlist is reported as ERROR, still carrying the filename.
            assertEquals(m.prefix(), "ERROR_SAVING [ERROR ERROR_SAVING " + file + " null]", run(m, intent(m, "SAVE", file)));
            Playlist p = new Playlist(file, "T");
            p.tracks.add(new AudioItem("t", "d", "u", "audio"));
            set(m, p);
            assertEquals("SAVED [PLAYLIST_SAVED null " + file + " null]", run(m, intent(m, "SAVE", file)));
            // Reading the file back with a bare PlaylistLoader shows the manager wrote the
            // playlist itself.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, file);
            assertEquals(PlaylistTest.text(p), PlaylistTest.text(loader.createPlaylist(app)));
        }
    }

    @Test
    public void cancelTurnsWaitingLoadAndExpandIntoErrors() throws Exception {
        PlaylistTest.write(app, "old.json", PlaylistTest.OLD);
        for (M m : MANAGERS) {
            Playlist p = new Playlist("pl", "T");
            set(m, p);
            // CANCEL runs first, so the queued load and expand each end as ERROR with their own
            // cancelled status. The status string then comes from the last job, the expand.
            String sent = run(m, intent(m, "CANCEL", ""), load(m, "old.json"), expand(m, "e.json"));
            assertEquals(m.prefix(), "CANCELLED_EXPANDING [ERROR CANCELLED_LOADING old.json null, ERROR CANCELLED_EXPANDING null pl]", sent);
            // The cancelled jobs left the current playlist untouched.
            assertSame(p, get(m));
        }
    }

    @Test
    public void statusQueriesAnswerFromTheLastJob() throws Exception {
        for (M m : MANAGERS) {
            // With no status stored, every query answers false.
            assertEquals(m.prefix(), "UNKNOWN [false, false, false]", queries(m));
            set(m, new Playlist("pl", "T"));
            run(m, intent(m, "SAVE", "s.json"));
            assertEquals("SAVED [false, false, false]", queries(m));
            // the steps a running job persists
            String prefs = m.prefix().substring(0, m.prefix().length() - 1);
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "LOADING").commit();
            // LOADING sets only the first query, EXPANDING sets all three, and SAVING sets only
            // the second.
            assertEquals("LOADING [true, false, false]", queries(m));
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
            assertEquals("EXPANDING [true, true, true]", queries(m));
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "SAVING").commit();
            assertEquals("SAVING [false, true, false]", queries(m));
        }
    }

    private Object call(M m, String name, Object... args) throws Exception {
        // The manager class is taken from the load intent's component. The first declared method
        // with a matching name is invoked statically, and overloads are not told apart.
        for (Method method : Class.forName(load(m, "").getComponent().getClassName()).getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        // Reached only when no declared method has that name.
        throw new NoSuchMethodException(name);
    }

    private void set(M m, Playlist playlist) throws Exception {
        call(m, "setCurrentPlaylist", playlist);
    }

    private Playlist get(M m) throws Exception {
        return (Playlist) call(m, "getCurrentPlaylist");
    }

    private String queries(M m) throws Exception {
        // The list order is isLoadingOrExpanding, isSavingOrExpanding, isExpanding, matching the
        // three booleans in the asserted strings.
        return m.status().apply(app) + " "
                + List.of(call(m, "isLoadingOrExpanding", app), call(m, "isSavingOrExpanding", app), call(m, "isExpanding", app));
    }
}
