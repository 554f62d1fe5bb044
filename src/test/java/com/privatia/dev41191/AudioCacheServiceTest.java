/*
 * Drives AudioCacheService against a local HttpServer on a free port and checks three things: the
 * service's local broadcasts, collected as text lines in got; its bound API through svc; and the
 * files on disk. Every URL path and index filename carries a per-run nanoTime segment, so runs
 * don't collide, and tearDown deletes the final and partial files for every URL made. The server
 * returns a known body per path, 404 for none.mp3, text/html for .html pages, and holds slow.mp3
 * after 100 bytes until release opens.
 */
package com.privatia.dev41191;

import static com.privatia.dev41191.CacheItem.Status.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

/** The audio cache through AudioCacheService and its binder, its error paths and AudioCacheMap's eviction. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name used below.
     */
    private static final String P = "com.privatia.dev41191.";
    /**
     * JUnit builds a new instance for each test, so each test gets its own AppHost with statics
     * reset.
     */
    private final AppHost host = new AppHost();
    private final Context app = host.app;
    @SuppressWarnings("unchecked")
    private final AudioCacheService svc =
            ((CacheBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(null)).getService();
    /**
     * Unique segment such as /123456789. It starts every URL path and, without its slash, every
     * index filename.
     */
    private final String run = "/" + System.nanoTime();
    private final List<String> got = new ArrayList<>(), urls = new ArrayList<>();
    /**
     * Request count per path. Concurrent because server threads update it.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Opened by the cancel test or by tearDown, letting a held slow.mp3 response finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ExecutorService pool;
    private HttpServer server;
    /**
     * The download notification as it stood at the last PROGRESS broadcast.
     */
    private Notification progress;

    /** Records each broadcast as "NAME FROM_URI|FILENAME|ERROR_MESSAGE", or "STATUS_CHANGE FILE STATUS". */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // The action's last segment: …AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED.
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            if (name.equals("PROGRESS")) {
                NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
                // Progress broadcasts are not added to got. Only the notification at that moment
                // is kept.
                progress = shadowOf(nm).getNotification(R.id.audio_download_notification);
                return;
            }
            String detail = i.hasExtra(P + "extra.STATUS") ? i.getStringExtra(P + "extra.FILE") : null;
            for (String extra : new String[] {"ERROR_MESSAGE", "FILENAME", "FROM_URI"}) {
                detail = i.hasExtra(P + "extra." + extra) ? i.getStringExtra(P + "extra." + extra) : detail;
            }
            got.add(name + " " + detail + (i.hasExtra(P + "extra.STATUS") ? " " + i.getStringExtra(P + "extra.STATUS") : ""));
        }
    };

    private static byte[] body(String path) {
        // 100 copies of a line naming the path, so each path has a distinct, known body well over
        // the 100 bytes slow.mp3 sends first.
        return ("audio of " + path + "\n").repeat(100).getBytes();
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a held slow.mp3 handler does not block other requests.
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            if (path.endsWith("none.mp3")) {
                // A length of -1 sends headers with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = body(path);
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The full body length is declared up front, even for slow.mp3, before it stalls.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.endsWith("slow.mp3")) { // first bytes, then wait for the test
                    out.write(body, 0, 100);
                    out.flush();
                    // Waits at most 5 s. tearDown opens the latch too, so a held response ends
                    // with the test.
                    release.await(5, SECONDS);
                    out.write(body, 100, body.length - 100);
                } else {
                    out.write(body);
                }
            } catch (IOException | InterruptedException ignore) { }
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every cache broadcast the tests look at, plus the downloader's progress broadcast.
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // Registered with the LocalBroadcastManager that AppHost has just reset, so receivers from
        // earlier tests are gone.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first so a held slow.mp3 handler returns before the server stops.
        release.countDown();
        server.stop(0);
        pool.shutdownNow();
        for (String u : urls) {
            // A throwaway map derives the same file path the service used for each URL, as the
            // other-index test confirms, so both the final and partial files are removed.
            String path = new AudioCacheMap(0, null).createFilePath(u);
            new File(path).delete();
            new File(path + AudioCacheMap.PARTIAL_SUFFIX).delete();
        }
    }

    private String url(String name) {
        String u = "http://127.0.0.1:" + server.getAddress().getPort() + run + name;
        urls.add(u);
        return u;
    }

    /**
     * Sends an intent such as AudioCache.action.DOWNLOAD with one extra. It reaches the service
     * only at the next host.run().
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    private List<String> only(String... names) {
        // Keeps, in arrival order, the entries whose first word is one of names.
        return got.stream().filter(s -> Arrays.asList(names).contains(s.split(" ")[0])).collect(Collectors.toList());
    }

    private String index(String filename) throws IOException {
        // Reads an index file the service wrote in the app's files directory.
        return new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()));
    }

    @Test
    public void downloadsThenFindsInCacheThenDeletes() throws Exception {
        String f = "f" + run.substring(1), a = url("/a.mp3"), b = url("/b.mp3");
        // Selecting f first makes the downloads below be recorded in f. Broadcasts from the
        // selection are cleared.
        svc.selectFile(f);
        host.run();
        got.clear();
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", b);
        // Both downloads are queued before one run, so together they lead to a single save.
        host.run();
        for (String u : new String[] {a, b}) {
            File file = new File(svc.getFilePath(u));
            assertEquals(new File(svc.getCachePath()), file.getParentFile());
            assertArrayEquals(body(URI.create(u).getPath()), Files.readAllBytes(file.toPath()));
            assertEquals(DOWNLOADED, svc.getCacheItem(u).status);
            assertTrue(got.contains("DOWNLOADING " + u));
            // Index lines are tab-separated: URL, file path, then a flag, here true.
            assertTrue(index(f).contains(u + "\t" + svc.getFilePath(u) + "\ttrue\n"));
        }
        // the index is saved once, after the last download
        assertEquals(List.of("DOWNLOADED " + a, "DOWNLOADED " + b, "SAVED " + f), only("DOWNLOADED", "SAVED"));
        // b finished last, so the final progress notification shows b's file name and b's full
        // byte count.
        assertEquals(new File(svc.getFilePath(b)).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(body(URI.create(b).getPath()).length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        got.clear();
        start("DOWNLOAD", "FROM_URI", a);
        host.run();
        // A second request for a cached URL only reports READY and then ALREADY_IN_CACHE.
        assertEquals(List.of("STATUS_CHANGE " + a + " READY", "ALREADY_IN_CACHE " + a), got);
        assertNull("no download, no foreground", shadowOf(svc).getLastForegroundNotification());
        // The server was asked for a only once across both requests.
        assertEquals(1, (int) hits.get(URI.create(a).getPath()));

        // Taken before deleting, while the item still exists.
        String path = svc.getFilePath(a);
        start("DELETE", "FROM_URI", a);
        host.run();
        assertFalse(new File(path).exists());
        assertTrue(got.contains("DELETED " + a));
        assertFalse(svc.hasItem(a));
        assertTrue(svc.hasItem(b));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String u = url("/slow.mp3");
        // downloadFile returns true and records a start of FileDownloader, which this test
        // delivers by hand as start 1.
        assertTrue(svc.downloadFile(u));
        // The downloader is started by hand, as host.run() would wait for it to finish.
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        File partial = new File(svc.getPartialPath(u));
        // Polls for up to 5 s until the partial file appears, showing that data is being written
        // while the server holds the response.
        for (long end = System.currentTimeMillis() + 5000; !partial.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        assertTrue("downloading into the partial path", partial.exists());
        // cancelDownload records another downloader start, delivered here as start 2 while the
        // first download is still held.
        svc.cancelDownload(u);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // The held response is released only after the cancel was delivered.
        release.countDown();
        host.run();
        assertEquals(CANCELLED, svc.getCacheItem(u).status);
        assertTrue(got.contains("STATUS_CHANGE " + u + " CANCELLED"));
        assertFalse(got.contains("DOWNLOADED " + u));
        // A cancelled download leaves neither the partial file nor the final file.
        assertFalse(partial.exists());
        assertFalse(new File(svc.getFilePath(u)).exists());
    }

    @Test
    public void savesLoadsAndSelectsFiles() throws Exception {
        String a = "a" + run.substring(1), s = "s" + run.substring(1), k = url("/k.mp3"), k2 = url("/k2.mp3");
        svc.selectFile(a);
        host.run();
        // With a selected, k becomes one of its items.
        svc.setItemFlag(k, true);
        // SAVE_CACHE writes the current items, k among them, to s.
        start("SAVE_CACHE", "FILENAME", s);
        host.run();
        assertTrue(got.contains("SAVED " + s));
        // After the save the items in memory change, with k off and k2 on, so they now differ from
        // s's file.
        svc.setItemFlag(k, false);
        svc.setItemFlag(k2, true);
        // Loading s and then selecting it makes its file's contents current.
        start("LOAD_CACHE", "FILENAME", s);
        host.run();
        svc.selectFile(s);
        host.run();
        // s's items are the ones read back from its file, not a's in memory
        assertTrue(svc.hasItem(k));
        assertFalse(svc.isTracked(k2));
        // Switching away wrote a's index. k2 appears there with an empty path field.
        assertTrue(index(a).contains(k2 + "\t\ttrue\n"));
        svc.selectFile(a);
        host.run();
        // Back on a, its own items return from its index: k2 but not k.
        assertFalse(svc.hasItem(k));
        assertTrue(svc.hasItem(k2));
        assertTrue(got.contains("SAVED " + s));
    }

    @Test
    public void mergesOtherFileAndDeletesItOnce() throws Exception {
        String a = "a" + run.substring(1), b = "b" + run.substring(1);
        String ka = url("/ka.mp3"), kb = url("/kb.mp3"), kx = url("/kx.mp3");
        // b gets kb and kx, and its index is written when a is selected, as the file check below
        // confirms.
        svc.selectFile(b);
        host.run();
        svc.setItemFlag(kb, true);
        svc.setItemFlag(kx, true);
        svc.selectFile(a);
        host.run();
        // a holds ka on and kx off, conflicting with kx in b.
        svc.setItemFlag(ka, true);
        svc.setItemFlag(kx, false);
        assertTrue(app.getFileStreamPath(b).exists());
        // Merges b's saved items into the current a, then deletes b's file. kx stays off, as a had
        // it.
        svc.mergeAndDeleteCache(b);
        host.run();
        assertTrue(svc.hasItem(ka));
        assertTrue(svc.hasItem(kb));
        assertFalse("the current map's items win", svc.hasItem(kx));
        assertFalse(app.getFileStreamPath(b).exists());
        assertTrue(got.contains("LOADED " + b));
        svc.mergeAndDeleteCache(b);
        // The second merge records no started intent at all.
        assertNull("marked not found, not loaded again", shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherFileGoesToItsIndex() throws Exception {
        String a = "a" + run.substring(1), b = "b" + run.substring(1), u = url("/u.mp3");
        svc.selectFile(a);
        host.run();
        // Requested while a is selected. b becomes current before the download runs.
        svc.downloadFile(u);
        svc.selectFile(b);
        host.run();
        String path = new AudioCacheMap(0, null).createFilePath(u);
        assertArrayEquals(body(URI.create(u).getPath()), Files.readAllBytes(new File(path).toPath()));
        // The finished download lands in a's index even though b is now selected.
        assertTrue(index(a).contains(u + "\t" + path + "\ttrue\n"));
        assertFalse(svc.isTracked(u));
        assertTrue(got.contains("DOWNLOADED " + u));
    }

    @Test
    public void boundClientQueriesSetsAndHearsStatus() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener hears status changes only, so of the four calls below just QUEUED and
        // DOWNLOADING reach it.
        svc.setCacheStatusListener((key, status) -> heard.add(key + " " + status));
        String k = url("/k.mp3"), other = url("/o.mp3");
        svc.setItemStatus(k, QUEUED);
        svc.setItemProgressAndStatus(k, 40, DOWNLOADING);
        // Changes progress from 40 to 55 with no status event or broadcast.
        svc.setItemProgress(k, 55);
        svc.setItemFlag(k, true);
        host.run();
        assertEquals(List.of(k + " QUEUED", k + " DOWNLOADING"), heard);
        assertEquals(List.of("STATUS_CHANGE " + k + " QUEUED", "STATUS_CHANGE " + k + " DOWNLOADING"), got);
        assertEquals(55, svc.getCacheItem(k).progress);
        assertEquals(DOWNLOADING, svc.getCacheItem(k).status);
        assertTrue(svc.hasItem(k));
        assertTrue(svc.isTracked(k));
        assertFalse(svc.isTracked(other));
        assertFalse(svc.hasItem(other));
        // A URL with no item gives an empty path, not null.
        assertEquals("", svc.getFilePath(other));
    }

    @Test
    public void reportsErrors() throws Exception {
        String missing = url("/none.mp3"), html = url("/page.html");
        // A 404 and an HTML page both end as ERROR, with the status code or content type in the
        // message and no files left behind.
        start("DOWNLOAD", "FROM_URI", missing);
        start("DOWNLOAD", "FROM_URI", html);
        host.run();
        for (String u : new String[] {missing, html}) {
            assertEquals(ERROR, svc.getCacheItem(u).status);
            assertFalse(new File(svc.getFilePath(u)).exists());
            assertFalse(new File(svc.getPartialPath(u)).exists());
        }
        assertTrue(got.stream().anyMatch(s -> s.startsWith("ERROR " + missing) && s.contains("404")));
        assertTrue(got.stream().anyMatch(s -> s.startsWith("ERROR " + html) && s.contains("text/html")));

        got.clear();
        // An empty URI and a load of an index that was never written together produce one
        // broadcast, an ERROR without any detail extra.
        start("DOWNLOAD", "FROM_URI", "");
        start("LOAD_CACHE", "FILENAME", "none" + run.substring(1));
        host.run();
        assertEquals(List.of("ERROR null"), got);
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndDeletesItsDownloadedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each evicted key, its path and its flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        String[] keys = {url("/1.mp3"), url("/2.mp3"), url("/3.mp3"), url("/4.mp3")};
        File[] files = new File[4];
        // Files are written straight into the map's directory, so it must exist.
        new File(map.getDirectory()).mkdirs();
        for (int i = 0; i < 3; i++) {
            files[i] = new File(map.createFilePath(keys[i]));
            Files.write(files[i].toPath(), body(keys[i]));
            map.setPath(keys[i], files[i].getPath());
            // keys 0 and 1 are marked downloaded, key 2 is not.
            map.setDownloaded(keys[i], i < 2);
            // Touching keys[0] after each insert keeps it most recent, so the order is 1 then 0
            // when keys[2] arrives, and keys[1] is evicted.
            map.getItem(keys[0]);
        }
        // Lets the eviction's listener call and file deletion finish before the checks.
        host.run();
        assertEquals(List.of(keys[1] + " " + files[1] + " true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(map.contains(keys[0]) && map.contains(keys[2]) && !map.contains(keys[1]));
        // The order becomes 2 then 0, making keys[2] the eldest when keys[3] arrives.
        map.getItem(keys[0]);
        map.setStatus(keys[3], READY); // evicts keys[2], which was not downloaded
        host.run();
        assertFalse(map.contains(keys[2]));
        // files[2] is not deleted and no listener call is added for it, since keys[2] was never
        // marked downloaded.
        assertTrue(files[2].exists());
        assertEquals(1, deleted.size());
    }
}
