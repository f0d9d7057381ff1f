/*
 * Exercises the audio player screen end to end under Robolectric. The screen is opened by clicking
 * the dashboard's first section, then the test checks what the screen starts or shows after a tap
 * or a long press. A local HTTP server answers on a free port with a one-entry M3U list. Services
 * the app starts are only queued, so the helpers take their intents and run them: runManager runs
 * the playlist manager and nextStarted picks one class. Playlists are also injected straight into
 * the manager's static current playlist. await keeps idling the main looper so that results posted
 * by worker threads arrive. The static playlist is reset before each test, and the activity is
 * destroyed after each one.
 */
package com.renverix.Taylor.Swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is made for each test. base() reads the port it actually got, so the URLs
     * inside the served list and the URLs the tests expect always agree.
     */
    private HttpServer server;
    private ActivityController<Audioplayer_Activity> controller;
    private Audioplayer_Activity activity;

    @Before
    public void setUp() throws IOException {
        // The manager's current playlist is static and outlives a test, so a playlist left by an
        // earlier test would otherwise be shown or expanded here.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Every request gets this same body, whose single entry points back at /live on
                // this server. Only the status code changes from path to path.
                byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\n" + base() + "/live\n").getBytes("UTF-8");
                // Only /radio.m3u and paths ending in .mp3 get 200. For example, /gone.m3u gets
                // 404 with the same body, which is what makes the activity report a failed fetch.
                exchange.sendResponseHeaders(path.equals("/radio.m3u") || path.endsWith(".mp3")
                        ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        controller.destroy(); // its receiver leaves the app-wide LocalBroadcastManager
        // The server stops without waiting for open exchanges. Every test calls open() or
        // openWith(), so controller is set before tearDown runs.
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Runs the playlist manager on the intent the activity started, as the system would. */
    private void runManager() {
        // This consumes the oldest queued start. The activity or the previous manager run must
        // have started the manager most recently, or a service of the wrong class is built from
        // this intent.
        Intent intent = shadowOf(app).getNextStartedService();
        IntentService service = Robolectric.buildService(Audioplayer_Service_PlaylistManager.class,
                intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads post to the main thread until the check holds. */
    private boolean await(java.util.concurrent.Callable<Boolean> check) throws Exception {
        // There are at most 200 rounds of 10 ms, about two seconds. The final call's result is
        // returned, so the caller's assert fails once time runs out.
        for (int i = 0; i < 200 && !check.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return check.call();
    }

    /** The next service the app started of the class; the others are left out. */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Intents of other classes are thrown away. If none matches, the queue runs empty,
        // getNextStartedService returns null and intent.getComponent() throws a
        // NullPointerException.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private ListView open() {
        // The screen is reached as a user would reach it, so its intent carries whatever the
        // dashboard puts in it.
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.support.v7.widget.RecyclerView) dashboard.findViewById(R.id.recycler))
                .getChildAt(0).performClick();
        // The controller is kept so that tearDown can destroy the activity and its broadcast
        // receiver.
        controller = Robolectric.buildActivity(Audioplayer_Activity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        activity = controller.get();
        return activity.findViewById(android.R.id.list);
    }

    private ListView openWith(AudioItem... items) {
        ListView list = open();
        Playlist playlist = new Playlist("test", "Test");
        for (AudioItem item : items) {
            playlist.tracks.add(item);
        }
        // The manager is bypassed. The static playlist is set, and the broadcast the manager would
        // send is imitated, so the activity refreshes its list from it.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                Audioplayer_Service_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        // This drops the manager starts the activity made on opening, so later
        // getNextStartedService calls see only what the test itself triggers.
        shadowOf(app).clearStartedServices();
        return list;
    }

    private void longPress(ListView list, int position) {
        // The long-click listener is called directly with the child at that position. The list
        // must already have laid out that child, and the id passed is always 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
    }

    private String dialogText() {
        // This reads the message view of the latest dialog and throws if no dialog was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString();
    }

    @Test
    public void listsExpandedTracksPlaysOneAndShowsItsInfo() throws Exception {
        final ListView list = open();
        runManager(); // LOAD: nothing saved yet
        runManager(); // EXPAND from the arrays, then saved
        // Two entries come from the resource arrays, and the second has the title "Tone B".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Tone B", list.getAdapter().getItem(1));
        assertTrue(app.getFileStreamPath(Audioplayer_Activity.PLAYLIST_FILE).exists());

        // Tapping a plain track starts the playback service directly, with the first URI of the
        // files array.
        shadowOf(list).performItemClick(0);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals("com.example.Taylor.Swift.soundboard.action.PLAY", play.getAction());
        String tone = app.getResources().getStringArray(R.array.audioplayer_files)[0];
        assertEquals(tone, play.getStringExtra(AudioService.EXTRA_URI));

        // Metadata is registered for that URI, so the info dialog built off the main thread has a
        // genre to show. The description comes from the arrays.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(tone)),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tones");
        longPress(list, 0);
        // The info is gathered on a worker thread, and infoReady is polled until the dialog can be
        // checked.
        assertTrue(await(() -> activity.infoReady));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(dialogText(), dialogText().contains("Genre: Test tones"));
        assertTrue(dialogText().contains("A one second tone at 440 Hz"));
    }

    @Test
    public void streamPlaylistPlaysItsFirstEntryOrShowsWhyNot() throws Exception {
        // Both entries are of the playlist type, so a tap fetches the list over HTTP rather than
        // playing the URL itself.
        ListView list = openWith(
                new AudioItem("Radio", base() + "/radio.m3u", "", AudioItem.TYPE_PLAYLIST),
                new AudioItem("Gone", base() + "/gone.m3u", "", AudioItem.TYPE_PLAYLIST));
        shadowOf(list).performItemClick(0);
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(Audioplayer_Activity.URL_ACTION, play.getAction());
        // The first entry of the fetched list is started as a URL: base() + "/live".
        assertEquals(base() + "/live", play.getDataString());

        // gone.m3u gets a 404, so nothing is started and a formatted toast names the failed URL.
        shadowOf(list).performItemClick(1);
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.playlist_fetch_failed, base() + "/gone.m3u"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackPlaysFromTheAudioCache() throws Exception {
        ServiceController<AudioCacheService> cache =
                Robolectric.buildService(AudioCacheService.class).create();
        // Binding to the cache service hands back this instance's binder, so the activity and the
        // test share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        String url = base() + "/song.mp3";
        shadowOf(openWith(new AudioItem("Remote", url, "", "audio"))).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        // The download service is run by hand like the manager. It fetches /song.mp3, which gets a
        // 200, into the cache's file for that URL.
        IntentService downloader = Robolectric.buildService(FileDownloader.class,
                nextStarted(FileDownloader.class)).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = nextStarted(SoundboardService.class);
        File cached = new File(cache.get().getFilePath(url));
        // Playback is started from the cached file, not from the remote URL.
        assertEquals(Uri.fromFile(cached).toString(), play.getStringExtra(AudioService.EXTRA_URI));
        assertTrue(cached.exists());
        cache.destroy();
    }

    @Test
    public void trackInfoFallsBackForStreamsAndReportsFailures() throws Exception {
        String broken = "file:///nowhere.mp3";
        ListView list = openWith(
                new AudioItem("Radio", base() + "/radio.m3u", "", AudioItem.TYPE_PLAYLIST),
                new AudioItem("Broken", broken, "", "audio"));
        // For an entry of the playlist type, the info falls back to the item's title, and the
        // message ends with its URL.
        longPress(list, 0);
        assertTrue(await(() -> activity.infoReady));
        assertEquals("Radio", activity.infoTitle);
        assertTrue(dialogText().endsWith(base() + "/radio.m3u"));

        // The retriever is made to throw for this URI, so the long press ends in a toast instead
        // of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(broken)),
                new IllegalArgumentException("unreadable"));
        longPress(list, 1);
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        assertEquals(app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }
}
