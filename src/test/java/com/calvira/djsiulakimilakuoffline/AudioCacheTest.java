/*
 * Tests of AudioCacheService together with FileDownloader, AudioCacheSaver and AudioCacheLoader,
 * run under Robolectric against tracks served by a local HTTP server. setUp serves an audio file
 * and an HTML page and names the broadcast actions whose last intent the tests read back. Each
 * test then delivers intents or calls the service, runs the services this started, and checks
 * broadcasts, files on disk and the maps saved in the app's files. Saving, deleting and merging
 * are followed through to the files they leave, and downloads through to their error and cancel
 * broadcasts.
 */
package com.calvira.djsiulakimilakuoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with FileDownloader and its saver, loader and updater, against tracks served
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the extra and action names the cache code uses; tests build intents and match
     * broadcasts with them.
     */
    private static final String EXTRA = "com.example.audioplayer.extra.";
    private static final String CACHE = "com.example.audioplayer.AudioCache.";

    private final Host host = new Host();
    private String base;

    @Before
    public void setUp() throws Exception {
        // base ends with a slash, since paths are appended to it as in base + "song.mp3" while the
        // served key is "/song.mp3".
        base = host.serve();
        // Each served entry is a content type and a body; the HTML page is there to be refused by
        // the text/html entry in download().
        host.served.put("/song.mp3", new String[] { "audio/mpeg", "song bytes" });
        host.served.put("/page.html", new String[] { "text/html", "<html/>" });
        host.listen(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.DELETED", FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED,
                FileDownloader.BROADCAST_DOWNLOADED);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Downloads the song into the current cache file as a player's long press does. */
    private AudioCacheService downloadSong(String cacheFile) {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrent(cacheFile);
        host.runStartedServices();
        // downloadItem returns true here because the network is up, unlike the offline test where
        // it returns false; the next run carries out the download.
        assertTrue(cache.downloadItem(base + "song.mp3"));
        host.runStartedServices();
        return cache;
    }

    private AudioCacheMap savedMap(String name) throws Exception {
        return AudioCacheLoader.loadMap(host.app, name);
    }

    /** Saves a cache file with one cached item, as AudioCacheSaver does, and forgets its map. */
    private void saveCacheFile(String name, String key) {
        // Capacity 10 and no delete listener; the one item gets a path under /music that need not
        // exist, and is flagged as cached.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, "/music/" + key);
        map.setFlag(key, true);
        // The map is registered under the name only long enough for the saver to write it, then
        // cleared so that a later load has to read the file.
        AudioCacheService.putCacheMap(name, map);
        host.deliver(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", name));
        AudioCacheService.putCacheMap(name, null);
    }

    private Intent download(String url, String toPath) {
        // text/html is listed as unacceptable so an HTML reply is refused instead of being kept as
        // audio.
        return new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
    }

    @Test
    public void downloadReachesTheCacheAndIsSaved() throws Exception {
        AudioCacheService cache = downloadSong("songs.cache");

        String path = cache.getItemPath(base + "song.mp3");
        // The file at the cache path holds exactly the served body.
        assertEquals("song bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertTrue(cache.isCached(base + "song.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(base + "song.mp3").status);
        assertEquals(path, host.lastBroadcast(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("songs.cache", host.lastBroadcast(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The map read back from songs.cache agrees with the live service on both the cached flag
        // and the path.
        assertTrue(savedMap("songs.cache").isCached(base + "song.mp3"));
        assertEquals(path, savedMap("songs.cache").getPath(base + "song.mp3"));

        // A status that changes while a save is on its way is saved when the service ends.
        host.deliver(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        // Delivering SAVE_CACHE queues a saver start, which is taken here so the test decides when
        // it runs.
        Intent save = shadowOf(host.app).getNextStartedService();
        Thread.sleep(5);
        // The saver runs before the status change below, so the file it writes still says
        // DOWNLOADED.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // READY is set after that save, so finding READY in the file shows that onDestroy and the
        // services it started saved again.
        cache.setItemStatus(base + "song.mp3", CacheItem.CacheStatus.READY);
        host.idle();
        cache.onDestroy();
        host.runStartedServices();
        assertEquals(CacheItem.CacheStatus.READY, savedMap("songs.cache").getStatus(base + "song.mp3"));
    }

    @Test
    public void downloadWhileOfflineLeavesNoNotification() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrent("offline.cache");
        host.runStartedServices();
        // Clearing the active network makes the device offline for the service.
        shadowOf((ConnectivityManager) cache.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(cache.downloadItem(base + "song.mp3"));
        // A refused download posts no foreground notification.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService cache = downloadSong("first.cache");
        cache.setCurrent("second.cache");
        host.runStartedServices();
        // The download was made for first.cache, and its answer comes after second.cache is current.
        host.deliver(download(base + "song.mp3", new File(cache.getDirectory(), "again.mp3").getPath())
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "first.cache"));
        host.runStartedServices();

        assertFalse(cache.isCached(base + "song.mp3"));
        // first.cache now records again.mp3, the target of this second download, as the song's
        // path.
        assertTrue(savedMap("first.cache").getPath(base + "song.mp3").endsWith("again.mp3"));
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        AudioCacheService cache = downloadSong("delete.cache");
        String path = cache.getItemPath(base + "song.mp3");

        host.deliver(new Intent(CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", base + "song.mp3"));
        // Deletion finishes off the test thread, so the test waits for the DELETED broadcast
        // before looking at the file.
        host.waitFor(() -> host.lastBroadcast(CACHE + "broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(base + "song.mp3"));
        assertEquals(path, host.lastBroadcast(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void savedCacheFileLoadsAndAnotherMergesIntoIt() throws Exception {
        // Two saved files with one cached key each, a in saved.cache and b in old.cache.
        saveCacheFile("saved.cache", "a");
        saveCacheFile("old.cache", "b");
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setCurrent("saved.cache");
        host.runStartedServices();
        assertEquals("saved.cache", host.lastBroadcast(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("a"));

        // Merging old.cache adds key b to the current map; the old file is then deleted off the
        // test thread, hence the waitFor.
        cache.queueCacheMerge("old.cache");
        host.runStartedServices();
        assertTrue(cache.isCached("a"));
        assertTrue(cache.isCached("b"));
        File old = host.app.getFileStreamPath("old.cache");
        host.waitFor(() -> !old.exists());
        // With old.cache gone, a second merge starts no service.
        cache.queueCacheMerge("old.cache");
        assertNull(shadowOf(host.app).getNextStartedService());

        // LOAD_CACHE without a name reloads the current file, keeping what was merged.
        host.deliver(new Intent(CACHE + "action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.runStartedServices();
        assertTrue(cache.isCached("b"));
    }

    @Test
    public void fileDownloaderReportsErrors() {
        File dir = host.app.getFilesDir();
        // Downloader's check of the status code gives a message of the form HTTP 404 followed by
        // the reason and the URL, so it starts with HTTP 404.
        host.deliver(download(base + "missing.mp3", dir.getPath()));
        assertTrue(host.lastBroadcast(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));

        host.deliver(download(base + "page.html", dir.getPath()));
        // Downloader compares the served Content-Type before it opens any output file, so no
        // page.html is created.
        assertTrue(host.lastBroadcast(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).startsWith("Unacceptable content type text/html"));
        assertFalse(new File(dir, "page.html").exists());

        // A null target path is refused with the invalid-parameters string.
        host.deliver(download(base + "song.mp3", null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.lastBroadcast(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Serves 6 MiB in two halves: the first 3 MiB is written and flushed, then the handler
        // waits for the cancel before writing the rest, so the download is mid-transfer when the
        // cancel arrives.
        host.server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announcing the full 6 MiB length makes the client expect more than the first half.
            exchange.sendResponseHeaders(200, 6 * 1024 * 1024);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[3 * 1024 * 1024]);
            body.flush();
            started.countDown();
            try {
                // The wait is bounded so a lost cancel cannot hang the test; a write that fails
                // once the client has disconnected is ignored.
                cancelled.await(5, TimeUnit.SECONDS);
                body.write(new byte[3 * 1024 * 1024]);
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        // The service is built directly and onHandleIntent runs on a separate thread, leaving the
        // test thread free to send the cancel while the transfer is running.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File file = new File(host.app.getFilesDir(), "long.mp3");
        Intent request = download(base + "long.mp3", file.getPath());
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // The cancel goes through onStartCommand on the test thread while the worker is still
        // inside onHandleIntent.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "long.mp3"), 0, 2);
        cancelled.countDown();
        // The join is bounded at 5 seconds.
        worker.join(5000);
        host.idle();

        assertEquals(base + "long.mp3", host.lastBroadcast(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // The partial file written before the cancel must be gone.
        assertFalse(file.exists());

        // The cancel intent then reaches the worker, which leaves it alone.
        downloader.onHandleIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, base + "long.mp3"));
        // The next download of the same service is not taken for cancelled.
        downloader.onHandleIntent(download(base + "song.mp3", new File(host.app.getFilesDir(), "song.mp3").getPath()));
        host.idle();
        // No error is broadcast, so the earlier cancel did not carry over to this download.
        assertNull(host.lastBroadcast(FileDownloader.BROADCAST_ERROR));
        assertEquals(base + "song.mp3", host.lastBroadcast(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_FROM_URI));

        // A cancel without extras stops whatever is running.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
        host.idle();
        assertEquals(base + "song.mp3", host.lastBroadcast(FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
    }

    @Test
    public void mapDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed key together with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, success) -> deleted.add(key + " " + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(host.app.getFilesDir(), "track" + i);
            new FileOutputStream(files[i]).close();
        }
        map.setPath("k0", files[0].getPath());
        map.setFlag("k0", true);
        map.setPath("k1", files[1].getPath());
        map.setFlag("k1", true);
        // Reading k0 marks it as recently used, so k1 becomes the least recently used entry.
        map.getItem("k0");
        // A third key exceeds the capacity of 2 and evicts k1, whose file is deleted, giving the
        // single record k1 true.
        map.setPath("k2", files[2].getPath());

        assertEquals(Arrays.asList("k1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(map.isCached("k0"));
        assertFalse(map.containsEntry("k1"));
        // getKey maps a file path back to its key, and still finds k0 after the eviction.
        assertEquals("k0", map.getKey(files[0].getPath()));
    }
}
