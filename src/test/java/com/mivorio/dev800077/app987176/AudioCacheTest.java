/*
 * Robolectric tests of AudioCacheService, its saver, FileDownloader, Downloader and the screens
 * that use them. Each test gets a fresh AppHost, a local HTTP server on a free port whose
 * responses depend on the path, and a local-broadcast receiver that records each cache broadcast
 * in seen. Tests act through intents, bound calls or context-menu items. They then settle the host
 * until an expected broadcast or state appears, and fail if it never does. The server holds /slow
 * responses part-way until release opens, which lets a test cancel a download that is still
 * running.
 */
package com.mivorio.dev800077.app987176;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev800077.app987176.CacheItem.DownloadState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the app's action and extra names, which the tests build as strings.
     */
    private static final String P = "com.mivorio.dev800077.app987176.";
    private final AppHost host = new AppHost();
    /**
     * Filled by the receiver on the main thread; each entry is the action's last segment, a space,
     * then the URI extra, or the file-name extra when there is no URI.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Opened in tearDown at the latest, so a held /slow response never keeps a server thread
     * blocked after the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted, because cached files are expected under the
        // public Music folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source the media player opens reports a 60000 ms duration and no preparation
        // delay, so playback can start in tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a held /slow response block one thread while other requests are still
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path picks the body size: 2200000 bytes for /slow, 100000 for /big and 3000
            // otherwise; tests check only lengths.
            byte[] body = new byte[path.startsWith("/slow") ? 2200000 : path.startsWith("/big") ? 100000 : 3000];
            // A .html path is served as an HTML page, so tests can check that such a download is
            // refused.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the full body, so a transfer that stops early falls short of
            // it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // All but the last 1000 bytes are sent and flushed first. For /slow the rest waits
                // for release, so the client can see 2199000 bytes while the download stays open.
                out.write(body, 0, body.length - 1000);
                out.flush();
                if (path.startsWith("/slow"))
                    release.await();
                out.write(body, body.length - 1000, 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // With DEFAULT added, the filter matches broadcasts that carry that category as well as
        // those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                String what = intent.getStringExtra(P + "extra.FROM_URI");
                seen.add(a.substring(a.lastIndexOf('.') + 1) + " " + (what != null ? what : intent.getStringExtra(P + "extra.FILENAME")));
            }
        }, filter);
        // The same instance the host binds to the app, so direct calls and intents act on one
        // cache.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // The latch is opened first, so a held /slow handler can finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    private void until(BooleanSupplier done) throws Exception {
        // settleUntil returns the final value of done, so a timeout fails here instead of hanging.
        assertTrue(host.settleUntil(done));
    }

    private void untilSeen(String event) throws Exception {
        until(() -> seen.contains(event));
    }

    private Intent cacheIntent(String action, String uri) {
        // One string goes into both the URI and the file-name extras, so a single helper serves
        // actions that read either extra.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.FILENAME", uri);
    }

    private File file(String url) {
        // The cache decides the path from the URL; tests only read it back.
        return new File(cache.getFilePath(url));
    }

    @Test
    public void downloadByIntentAndByBoundCallThenAlreadyInCache() throws Exception {
        String a = base + "a.mp3", b = base + "b.mp3";
        // A download started by intent alone, with no bound call, ends as a 3000-byte file in the
        // AudioCache folder.
        host.app.startService(cacheIntent("DOWNLOAD", a));
        untilSeen("DOWNLOADED " + a);
        assertEquals(DownloadState.DOWNLOADED, cache.getCacheItem(a).state);
        assertTrue(cache.isDownloaded(a));
        assertEquals(3000, file(a).length());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache"),
                file(a).getParentFile());

        List<String> played = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getAction());
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // The bound call takes a PendingIntent; its broadcast, counted in played, must arrive
        // exactly once after the download.
        assertTrue(cache.download(b, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0)));
        untilSeen("DOWNLOADED " + b);
        until(() -> played.size() == 1);
        assertTrue(file(b).exists());

        // Asking again for a downloaded URL broadcasts ALREADY_IN_CACHE and leaves the item READY
        // instead of DOWNLOADED.
        host.app.startService(cacheIntent("DOWNLOAD", a));
        untilSeen("ALREADY_IN_CACHE " + a);
        assertEquals(DownloadState.READY, cache.getCacheItem(a).state);
    }

    @Test
    public void onlyADownloadHandedOnHoldsTheForeground() throws Exception {
        String a = base + "a.mp3", b = base + "b.mp3";
        // Once a current file is set, the end of a download saves the cache to it, announced as
        // SAVED.
        cache.setCurrentFile("f.dat");
        cache.downloadAudio(a);
        untilSeen("SAVED f.dat");
        seen.clear();
        // A repeat request for a cached URL returns true and only broadcasts ALREADY_IN_CACHE; an
        // empty URL returns false and broadcasts nothing, so seen ends with exactly one entry.
        assertTrue(cache.downloadAudio(a));
        assertFalse(cache.downloadAudio(""));
        host.settle();
        assertEquals(Collections.singletonList("ALREADY_IN_CACHE " + a), seen);
        // The last download that ends saves the cache and leaves the foreground
        cache.downloadAudio(b);
        untilSeen("SAVED f.dat");
        // The service has left the foreground once its last download ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reading the file back shows that the save included b.
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("f.dat"), 10).isDownloaded(b));
    }

    @Test
    public void downloadEndsInErrorOrCancelled() throws Exception {
        // Three failures: an HTML page, a /slow file that is cancelled later, and a URL on port 1
        // that the test expects to fail.
        String html = base + "page.html", slow = base + "slow.mp3", closed = "http://127.0.0.1:1/x.mp3";
        cache.downloadAudio(html);
        cache.downloadAudio(closed);
        until(() -> cache.getCacheItem(html).state == DownloadState.ERROR && cache.getCacheItem(closed).state == DownloadState.ERROR);
        // Neither failed download leaves a file or a downloaded mark.
        assertFalse(file(html).exists() || cache.isDownloaded(html) || cache.isDownloaded(closed));

        cache.downloadAudio(slow);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting for the notification to report more than 2000000 bytes makes sure the transfer
        // is held part-way, not finished, when it is cancelled.
        until(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt("android.progress") > 2000000);
        assertEquals(DownloadState.DOWNLOADING, cache.getCacheItem(slow).state);
        cache.cancelDownload(slow);
        until(() -> cache.getCacheItem(slow).state == DownloadState.CANCELLED);
        // The cancel stops the downloader (stopSelf), and the system destroys it; the host does not.
        host.service(FileDownloader.class).onDestroy();
        // Only now is the held response released, so the cancelled transfer can end; the test then
        // waits until its temporary part file is gone.
        release.countDown();
        File part = new File(file(slow) + Downloader.TEMP_SUFFIX);
        until(() -> !part.exists());
        // The state stays CANCELLED after the connection ends, and no final file appears.
        assertEquals(DownloadState.CANCELLED, cache.getCacheItem(slow).state);
        assertFalse(file(slow).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String a = base + "a.mp3";
        cache.downloadAudio(a);
        untilSeen("DOWNLOADED " + a);
        // Deleting by intent broadcasts DELETED and removes both the file and the downloaded mark.
        host.app.startService(cacheIntent("DELETE", a));
        untilSeen("DELETED " + a);
        assertFalse(file(a).exists() || cache.isDownloaded(a));
    }

    /**
     * Writes a cache file that holds only key, with progress 7, which the tests later expect to
     * read back.
     */
    private void writeCache(String name, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setProgress(key, 7);
        map.write(host.app.getFileStreamPath(name));
    }

    @Test
    public void cacheFileSavedLoadedSwitchedAndMergedOnce() throws Exception {
        // What is gathered before the cache has a file name is carried into its first file.
        cache.setProgress("j", 3);
        cache.setCurrentFile("c.dat");
        cache.setProgress("k", 5);
        // ONLY_IF_CHANGED still writes here, because j and k were never saved.
        host.app.startService(cacheIntent("SAVE_CACHE", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        untilSeen("SAVED c.dat");
        assertEquals(5, AudioCacheMap.read(host.app.getFileStreamPath("c.dat"), 10).getItem("k").progress);
        assertEquals(3, AudioCacheMap.read(host.app.getFileStreamPath("c.dat"), 10).getItem("j").progress);

        writeCache("c.dat", "x");
        // c.dat now holds only x. After the load, x is present and k is still in memory, which
        // shows that loading merges instead of replacing.
        host.app.startService(cacheIntent("LOAD_CACHE", "c.dat"));
        untilSeen("LOADED c.dat");
        assertEquals(7, cache.getCacheItem("x").progress);
        assertEquals(5, cache.getCacheItem("k").progress);

        writeCache("d.dat", "y");
        // Switching the current file replaces the in-memory items with d.dat's items: y is
        // tracked, k is gone, and c.dat still holds x.
        cache.setCurrentFile("d.dat");
        untilSeen("LOADED d.dat");
        assertTrue(cache.isTracked("y") && !cache.isTracked("k"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("c.dat"), 10).isTracked("x"));

        writeCache("old.dat", "z");
        // mergeAndDelete adds the file's items and deletes the file; a second file of the same
        // name is ignored, so each name merges only once.
        cache.mergeAndDelete("old.dat");
        untilSeen("LOADED old.dat");
        assertTrue(cache.isTracked("z") && cache.isTracked("y"));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        writeCache("old.dat", "z2");
        cache.mergeAndDelete("old.dat");
        host.settle();
        assertFalse(cache.isTracked("z2"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        cache.setCurrentFile("c.dat");
        host.settle();
        cache.setProgress("k", 5);
        Intent onlyIfChanged = cacheIntent("SAVE_CACHE", "").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Calling onStartCommand directly queues the save for the saver service without settling,
        // so the next started intent is the saver's.
        cache.onStartCommand(onlyIfChanged, 0, 1);
        // The saver writes the file, then the change comes before the cache service hears of it.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5);
        cache.setProgress("k", 6);
        untilSeen("SAVED c.dat");
        // A second ONLY_IF_CHANGED save must still write, because the change to 6 came after the
        // first write.
        host.app.startService(onlyIfChanged);
        until(() -> Collections.frequency(seen, "SAVED c.dat") == 2);
        assertEquals(6, AudioCacheMap.read(host.app.getFileStreamPath("c.dat"), 10).getItem("k").progress);
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterItsUrlAndTakesCancelsOnlyAsCancels() throws Exception {
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The target is a folder, so the downloader names the file after the URL's last segment,
        // a.mp3.
        File folder = new File(host.app.getFilesDir(), "downloads");
        assertTrue(folder.mkdirs());
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "a.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        until(() -> answers.contains("DOWNLOADED"));
        assertEquals(3000, new File(folder, "a.mp3").length());
        // A cancel for a download that is not running, and a cancel with no extras at all
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "b.mp3"));
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        host.settle();
        assertFalse(answers.contains("ERROR"));
    }

    @Test
    public void downloadStampedWithAnotherCacheFileIsRecordedThere() throws Exception {
        String a = base + "a.mp3";
        cache.setCurrentFile("first.dat");
        host.settle();
        cache.downloadAudio(a);
        // The current file changes while the download runs; the result is recorded in first.dat,
        // where the download began, and is not tracked in memory under second.dat.
        cache.setCurrentFile("second.dat");
        untilSeen("DOWNLOADED " + a);
        AudioCacheMap first = AudioCacheMap.read(host.app.getFileStreamPath("first.dat"), 10);
        assertTrue(first.isDownloaded(a));
        assertEquals(DownloadState.DOWNLOADED, first.getState(a));
        assertFalse(cache.isTracked(a));
    }

    private static final String URL = "https://audio.example.invalid/x.mp3";

    /**
     * When a screen binds, its old cache file, named after the screen class, must be merged into
     * audio_cache.dat and deleted. After a restart, a stale downloaded mark and a PLAYING state
     * must be corrected.
     */
    private void bindMergeAndSync(Class<? extends MivorioActivity> screen, String asset) throws Exception {
        String old = screen.getSimpleName() + "_cache.dat";
        // The file's only key is its own name, so tracking that key proves the merge.
        writeCache(old, old);
        ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screen).setup();
        untilSeen("LOADED " + old);
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isTracked(old));
        assertFalse(host.app.getFileStreamPath(old).exists());
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A URL is marked downloaded and the screen's asset PLAYING while nothing plays; after the
        // restart the sync must clear the mark and set STOPPED.
        cache.setDownloaded(URL, true);
        cache.setState(asset, DownloadState.PLAYING);
        // Stopping and restarting reconnects the screen, which runs the sync checked below.
        controller.stop().restart().start();
        until(() -> !cache.isDownloaded(URL) && cache.getCacheItem(asset).state == DownloadState.STOPPED);
        controller.stop();
    }

    @Test
    public void screensBindCacheMergeTheirOldFileAndSync() throws Exception {
        bindMergeAndSync(Audioplayer_1597287614_a026abd672.class, "chime_c.ogg");
        bindMergeAndSync(Audioplayer_1597288746_386101ed0a.class, "bell_a.ogg");
    }

    private void select(MivorioActivity screen, int group, int row) {
        // The menu item's id is the row and its group selects the action; the screen must report
        // the item as handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    @Test
    public void contextMenuGroups11To19() throws Exception {
        ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(Audioplayer_1597288746_386101ed0a.class).setup();
        MivorioActivity screen = controller.get();
        host.settle();
        // Row 2's item comes from the adapter and its url is replaced, so the menu actions work
        // against the local server.
        AudioItem item = ((TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        String a = item.url = base + "a.mp3";
        // Group 12 downloads the row and 19 deletes it, as the awaited broadcasts show.
        select(screen, 12, 2);
        untilSeen("DOWNLOADED " + a);
        select(screen, 19, 2);
        untilSeen("DELETED " + a);
        assertFalse(file(a).exists());
        // Group 11 plays the row, and after play the URL counts as downloaded again even though
        // its file was deleted.
        select(screen, 11, 2);
        AudioService player = host.service(AudioService.class);
        until(() -> player.isPlaying() && a.equals(player.getCurrentItem().url));
        assertTrue(cache.isDownloaded(a));
        // Group 16 pauses, 18 resets the saved progress to 0, and 17 stops.
        select(screen, 16, 2);
        until(() -> player.getPlaybackState() == AudioService.PlaybackState.Paused);
        cache.setProgress(a, 5000);
        select(screen, 18, 2);
        assertEquals(0, cache.getCacheItem(a).progress);
        select(screen, 17, 2);
        until(() -> player.getPlaybackState() == AudioService.PlaybackState.Stopped);
        select(screen, 15, 2); // 14 and 15 both play the row
        until(player::isPlaying);
        // Clearing the state shows that it is the sync on restart, not the earlier play, that sets
        // PLAYING.
        cache.setState(a, DownloadState.NONE);
        controller.stop().restart().start(); // the sync on connecting marks the track that plays
        until(() -> cache.getCacheItem(a).state == DownloadState.PLAYING);
        // With the row pointed at /slow, the download stays running long enough for group 13 to
        // cancel it.
        String slow = item.url = base + "slow.mp3";
        select(screen, 12, 2);
        until(() -> cache.getCacheItem(slow).state == DownloadState.DOWNLOADING);
        select(screen, 13, 2);
        until(() -> cache.getCacheItem(slow).state == DownloadState.CANCELLED);
    }

    @Test
    public void downloaderRules() throws Exception {
        File target = new File(host.app.getFilesDir(), "d.mp3");
        try {
            // An HTML response with these arguments throws IOException and leaves no target file.
            Downloader.download(base + "page.html", target, "audio/*", Collections.singletonList("Text/HTML"), null);
            fail();
        } catch (IOException expected) {
            assertFalse(target.exists());
        }
        List<Long> reports = new ArrayList<>();
        long[] total = new long[1];
        boolean[] cancel = new boolean[1];
        // A report is due each time getBufferSize more bytes have arrived; returning true from
        // onProgress cancels the download.
        Downloader.ProgressListener listener = new Downloader.ProgressListener() {
            public int getBufferSize() { return 30000; }
            public boolean onProgress(long bytes) { reports.add(bytes); return cancel[0]; }
            public void setTotalBytes(long bytes) { total[0] = bytes; }
        };
        Downloader.download(base + "big.mp3", target, null, null, listener);
        assertEquals(100000, target.length());
        assertEquals(100000L, total[0]);
        assertEquals(100000L, (long) reports.get(reports.size() - 1));
        // At a 30000-byte step, 100000 bytes give reports just past 30000, 60000 and 90000, then
        // the final 100000: four in all.
        assertEquals(4, reports.size());
        for (int i = 0; i < 3; i++) {
            long step = reports.get(i) - (i == 0 ? 0 : reports.get(i - 1));
            // Each step may pass 30000 only by less than 8192 bytes.
            assertTrue(step >= 30000 && step < 30000 + 8192);
        }
        cancel[0] = true;
        File other = new File(host.app.getFilesDir(), "e.mp3");
        Downloader.download(base + "big.mp3", other, null, null, listener);
        // A cancelled download leaves neither the target nor its temporary file.
        assertFalse(other.exists() || new File(other + Downloader.TEMP_SUFFIX).exists());
    }
}
