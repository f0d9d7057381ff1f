/*
 * Checks the playlist manager service's file loading, expansion from resource arrays, saving and
 * cancelling. Each request is sent to one service instance created in setUp. run() drives its
 * worker looper and then the main looper, so the manager's local broadcasts reach a receiver that
 * records them in order. run() then returns the status the manager stored. The static current
 * playlist is reset before each test and set by hand where a test needs one. Two other manager
 * classes, each with its own extras prefix, must also hand their expanded playlist to
 * AudioService.
 */
package com.renverix.Taylor.Swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_Service_PlaylistManager.getActionPrefix();
    /**
     * The extras prefix is written out here rather than read from the service, so a rename of the
     * service's extras makes these tests fail.
     */
    private static final String EXTRA = "com.example.Taylor.Swift.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcasts are kept in arrival order. lastBroadcast and the next-to-last check rely on
     * that order.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<Audioplayer_Service_PlaylistManager> controller;

    @Before
    public void setUp() {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter matches an intent only if it holds every category the intent carries. Adding
        // CATEGORY_DEFAULT keeps broadcasts with that category from being missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // One instance is created per test and reused by every run() call. The cancel test relies
        // on this to see the cancel persist.
        controller = Robolectric.buildService(Audioplayer_Service_PlaylistManager.class).create();
    }

    /** Starts the service with the intent and waits until its worker has handled it. */
    private PlaylistStatus run(Intent intent) {
        // startCommand only queues the intent. The worker looper, read by reflection, is idled so
        // onHandleIntent runs. The main looper is then idled so LocalBroadcastManager delivers to
        // the recording receiver.
        controller.withIntent(intent).startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return Audioplayer_Service_PlaylistManager.readStatus(app);
    }

    private Intent intent(String action, String filename) {
        // A null filename is stored as a null extra. The cancel test passes one.
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Names the track arrays of res/values/audioplayer.xml with the extras' prefix. */
    private static Intent arrays(Intent expand, String extra) {
        // The prefix is a parameter because the other manager classes read the same four extras
        // under other prefixes.
        return expand.putExtra(extra + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
    }

    private static Playlist playerPlaylist() {
        // AudioService keeps the player's playlist in a static field, which is read by reflection
        // to see what the manager handed over.
        return ReflectionHelpers.getStaticField(AudioService.class, "playlist");
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // This keeps the text after the last dot: "...broadcast.PLAYLIST_LOADED" gives
        // "PLAYLIST_LOADED". It throws if no broadcast has arrived.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        Playlist playlist = new Playlist("p1", "Mine");
        playlist.tracks.add(new AudioItem("Tone A", "file:///a.wav", "first", "audio"));
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
        // Saving writes the current playlist to list.json and reports SAVED.
        assertEquals(PlaylistStatus.SAVED, run(intent("SAVE", "list.json")));

        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
        // The playlist is cleared, so the load must rebuild it from the file.
        assertEquals(PlaylistStatus.FRESH,
                run(Audioplayer_Service_PlaylistManager.createLoadIntent(app, "list.json")));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        Playlist loaded = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("file:///a.wav", loaded.tracks.get(0).url);
        // The loading flag stored by the manager is cleared once a load ends.
        assertFalse(Audioplayer_Service_PlaylistManager.isLoading(app));
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        FileOutputStream out = app.openFileOutput("old.json", Context.MODE_PRIVATE);
        // A saved time of 0 makes the file as old as possible.
        out.write("{\"id\":\"p\",\"tracks\":[],\"savedTimeMillis\":0}".getBytes("UTF-8"));
        out.close();
        // without a maximum age, a day is the limit
        assertEquals(PlaylistStatus.STALE, run(intent("LOAD", "old.json")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // The same file loads as FRESH through the intent createLoadIntent builds, so that intent
        // must accept an age the bare LOAD intent refuses.
        assertEquals(PlaylistStatus.FRESH,
                run(Audioplayer_Service_PlaylistManager.createLoadIntent(app, "old.json")));

        assertEquals(PlaylistStatus.NOT_FOUND,
                run(Audioplayer_Service_PlaylistManager.createLoadIntent(app, "none.json")));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());

        out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        // Unparsable content and an empty filename both end in ERROR_LOADING. Only the empty name
        // is checked for the ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_LOADING,
                run(Audioplayer_Service_PlaylistManager.createLoadIntent(app, "bad.json")));

        assertEquals(PlaylistStatus.ERROR_LOADING,
                run(Audioplayer_Service_PlaylistManager.createLoadIntent(app, "")));
        assertEquals("ERROR", lastBroadcast());
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromArraysAndSavesIt() {
        Intent expand = arrays(intent("EXPAND", "expanded.json"), EXTRA)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // No current playlist is set yet, so the expansion fails and broadcasts ERROR.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(expand));
        assertEquals("ERROR", lastBroadcast());

        Playlist playlist = new Playlist("p2", "Tones");
        playlist.category = "tones";
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(PlaylistStatus.SAVED, run(expand));
        // EXPANDED is the next-to-last broadcast, because the save that SAVE_AFTER_EXPANDING
        // triggers sends one more after it.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED",
                broadcasts.get(broadcasts.size() - 2).getAction());
        Playlist expanded = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
        // Expansion fills the tracks in place and keeps the playlist's own fields, such as
        // category.
        assertEquals("tones", expanded.category);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Tone B", expanded.tracks.get(1).title);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        // The same object, not a copy, is handed to the player.
        assertSame(expanded, playerPlaylist());
    }

    @Test
    public void olderManagersHandThePlayerTheExpandedPlaylist() {
        Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.setCurrentPlaylist(new Playlist("p4", "Old"));
        // onHandleIntent is called directly on the main thread, so no looper needs idling here.
        Robolectric.buildService(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.class).create().get()
                .onHandleIntent(arrays(new Intent(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.ACTION_EXPAND),
                        "example.musicapp.Taylor.Swift.PlaylistManager.extra."));
        assertSame(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.getCurrentPlaylist(), playerPlaylist());
        assertEquals(2, playerPlaylist().tracks.size());

        Audioplayer_1611746111_d6aa9d212d_PlaylistManager.setCurrentPlaylist(new Playlist("p5", "Older"));
        Robolectric.buildService(Audioplayer_1611746111_d6aa9d212d_PlaylistManager.class).create().get()
                .onHandleIntent(arrays(new Intent(Audioplayer_1611746111_d6aa9d212d_PlaylistManager.getActionPrefix()
                        + "action.EXPAND"), "com.sampleapps.Taylor.Swift.PlaylistManager.extra."));
        assertSame(Audioplayer_1611746111_d6aa9d212d_PlaylistManager.getCurrentPlaylist(), playerPlaylist());
        assertEquals(2, playerPlaylist().tracks.size());
    }

    @Test
    public void cancelStopsTheServiceAndLaterRequestsEndCancelled() {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(new Playlist("p3", "Any"));
        // A null filename is fine for CANCEL, and the service stops itself.
        run(intent("CANCEL", null));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Later requests on the same instance are not carried out and end in the cancelled status
        // of their kind.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, run(intent("EXPAND", "")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                run(Audioplayer_Service_PlaylistManager.createLoadIntent(app, "none.json")));
    }
}
