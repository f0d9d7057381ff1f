/*
 * Tests AudioCacheService against a local HTTP server, recording every cache broadcast sent
 * through LocalBroadcastManager. A test calls the service, then settle plays Android's part: it
 * delivers the started intents, runs the services' queued work, the pending file deletions and the
 * main thread, and the test then checks broadcasts, files and item states. Services started by
 * intent are kept in services, one per class; those built directly are kept in caches, and
 * tearDown destroys both and stops the server.
 */
package com.renverix.Taylor.Swift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixed to every broadcast action and extra name this test reads.
     */
    private static final String A = "com.appmaker.Taylor.Swift.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = "not quite an mp3, but audio/mpeg".getBytes();
    /**
     * Holds the responses to /slow paths after their first four bytes until a test or tearDown
     * counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so a second start intent reaches the same instance.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<ServiceController<?>> caches = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // *.html is answered as text/html; /slow* holds the rest of its body until release
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is sent up front, and the first four bytes are flushed so the client
            // already has the headers and part of the body while a slow response waits.
            exchange.sendResponseHeaders(200, song.length);
            OutputStream body = exchange.getResponseBody();
            body.write(song, 0, 4);
            body.flush();
            try {
                if (path.startsWith("/slow")) release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            body.write(song, 4, song.length - 4);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver hears exactly these four results.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(A + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: what a test registered there goes with it. */
    @After
    public void tearDown() {
        // Releasing first lets a handler stuck on a slow path finish, so stop doesn't wait on it.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Merged so that one loop destroys every service, whether created directly or by intent.
        caches.addAll(services.values());
        for (ServiceController<?> service : caches) {
            service.destroy();
        }
    }

    private ServiceController<AudioCacheService> create() {
        ServiceController<AudioCacheService> service =
                Robolectric.buildService(AudioCacheService.class).create();
        caches.add(service);
        return service;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(A + "AudioCache.broadcast." + action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    /** Delivers a start intent to the one instance of its service, as Android keeps it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class) Class.forName(name), intent).create();
            services.put(name, service);
        }
        // onStartCommand with flags 0 and start id 0.
        service.withIntent(intent).startCommand(0, 0);
    }

    /** Runs the services the app started, their workers, file deletions and broadcasts. */
    private void settle() throws Exception {
        // Each round can start further services, which the next round then delivers and runs.
        for (int round = 0; round < 5; round++) { // longer than any chain of starts here
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            for (ServiceController<?> service : services.values()) {
                // Reads the service's own looper from its mServiceLooper field and idles it,
                // running the work queued there on the test thread.
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
            CountDownLatch deleted = new CountDownLatch(1);
            // The serial executor runs tasks in order, so this no-op counts down only after every
            // task queued before it, such as file deletions, has ended.
            AsyncTask.SERIAL_EXECUTOR.execute(deleted::countDown);
            deleted.await();
            // Delivers the local broadcasts and other callbacks posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private PendingIntent playIntent() {
        return PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void downloadsIntoTheCacheAndPlays() throws Exception {
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) create().get()
                .onBind(new Intent())).getService();
        service.setCurrentFile("audio_cache");
        String uri = url("song.mp3");
        // true means the download was accepted; the play intent passed here is what starts
        // MainActivity after the download, as the final assertion checks.
        assertTrue(service.download(uri, false, true, playIntent()));
        settle();

        Intent downloaded = last("DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(A + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(A + "extra.TO_PATH");
        // The path in the broadcast is the one the service computes for the URL.
        assertEquals(service.getFilePath(uri), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keepsOrDeletesACachedFileButNotWithoutNetwork() throws Exception {
        ServiceController<AudioCacheService> controller = create();
        AudioCacheService service = controller.get();
        String uri = url("kept.mp3");
        // A file at the service's own path, plus the flag set below, makes the download find it
        // already cached.
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        service.setItemFlag(uri, true);
        assertTrue(service.download(uri, false, false, null));
        settle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(A + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        // No intent was started, so the cached case completed without any service being delivered.
        assertTrue(services.isEmpty());
        // nothing to download: no download notification stays
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network: download and deletion are refused and start nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(url("other.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.deleteCachedFile(uri));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, the same deletion is accepted.
        assertTrue(service.deleteCachedFile(uri));
        settle();
        assertEquals(file.getPath(), last("DELETED").getStringExtra(A + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));

        // a deletion that ends after the service is gone still reports it
        Files.write(file.toPath(), song);
        service.setItemFlag(uri, true);
        assertTrue(service.deleteCachedFile(uri));
        // Cleared so that last can find only the DELETED broadcast from this second deletion.
        broadcasts.clear();
        controller.destroy();
        // Already destroyed here, so tearDown must not destroy it again.
        caches.remove(controller);
        settle();
        assertEquals(file.getPath(), last("DELETED").getStringExtra(A + "extra.TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void refusesHtmlAndCancels() throws Exception {
        AudioCacheService service = create().get();
        String page = url("page.html");
        service.download(page, false, false, null);
        settle();
        // The rejected content type is reported in the FILE extra.
        assertEquals("Unacceptable content type: text/html; charset=utf-8",
                last("ERROR").getStringExtra(A + "extra.FILE"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);

        String slow = url("slow.mp3");
        service.download(slow, false, false, null);
        // The download intent and then the cancel are delivered without settle, so both are queued
        // before the blocked response is released.
        start(shadowOf(app).getNextStartedService());
        service.cancelDownload(slow);
        start(shadowOf(app).getNextStartedService());
        release.countDown();
        settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        // neither a file nor a partial one is left
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void savesLoadsBackAndMergesCacheFiles() throws Exception {
        String one = url("one.mp3");
        String two = url("two.mp3");
        ServiceController<AudioCacheService> first =
                Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        service.setCurrentFile("merged");
        settle();
        service.setItemFlag(one, true);
        service.setCurrentFile("kept"); // saves "merged"
        settle();
        service.setItemFlag(two, true);
        // The save action is delivered to the first service directly, before it is destroyed.
        first.withIntent(new Intent(A + "AudioCache.action.SAVE_CACHE")).startCommand(0, 0);
        first.destroy();
        settle();
        // as after a restart: nothing registered
        AudioCacheService.registerMap("merged", null);
        AudioCacheService.registerMap("kept", null);

        service = create().get();
        service.setCurrentFile("kept");
        settle();
        assertTrue(service.isCached(two));
        assertFalse(service.isCached(one));

        service.mergeAndDeleteFile("merged");
        settle();
        assertTrue(service.isCached(one));
        assertTrue(service.isCached(two));
        assertFalse(app.getFileStreamPath("merged").exists());
        service.mergeAndDeleteFile("merged"); // marked not found: not loaded again
        // No service intent was started, so the second merge didn't try to load the file again.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterRecordsADownloadOfAnotherCacheFile() throws Exception {
        AudioCacheService service = create().get();
        String uri = url("later.mp3");
        service.setCurrentFile("earlier");
        service.download(uri, false, true, playIntent());
        service.setCurrentFile("now");
        settle();

        // Loads the earlier cache file on its own to show the download was recorded there and not
        // in the current map.
        AudioCacheMap earlier = new AudioCacheMap(1, null);
        earlier.load(app, "earlier");
        assertTrue(earlier.isCached(uri));
        assertFalse(service.isCached(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(A + "extra.FROM_URI"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
