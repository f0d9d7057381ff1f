/*
 * On creation the activity registers for the playlist manager's broadcasts and asks it to load
 * PLAYLIST_FILE; when nothing was saved the playlist is expanded from resource arrays, and a
 * loaded or expanded playlist fills the list. A tap sends a stream playlist to PlaylistFetcher, a
 * remote track through AudioCacheService (started and bound while not connected, the track held in
 * downloadItem until it connects), and any other track to SoundboardService as PLAY. A long press
 * shows dialog 3, reads the tags on a worker thread and posts the outcome back to fill the info
 * fields and show dialog 2.
 */
package com.renverix.Taylor.Swift;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player section: lists the tracks of its playlist, plays a tapped track through
 * SoundboardService and shows a track's info (dialog 2) on a long press, with dialog 3 as the
 * progress while the info is read.
 */
public class Audioplayer_Activity extends AppCompatActivity {
    /** The file its playlist is saved to, and the audio cache file of its remote tracks. */
    static final String PLAYLIST_FILE = "Audioplayer_Activity.playlist";
    static final String CACHE_FILE = "Audioplayer_Activity.cache";

    static final String PLAY_ACTION = "com.example.Taylor.Swift.soundboard.action.PLAY";
    static final String URL_ACTION = "com.example.Taylor.Swift.soundboard.action.URL";
    /**
     * The action AudioCacheService is started with just before play binds it.
     */
    static final String CACHE_START_ACTION = "com.appmaker.Taylor.Swift.AudioCache.action.START";
    /**
     * Each extra key of the EXPAND request is this prefix, then "extra." and a name.
     */
    private static final String EXTRA_PREFIX = "com.example.Taylor.Swift.PlaylistManager.";

    /** The last message of a failed stream playlist fetch. */
    String loadMessage;

    /**
     * Fields of dialog 2, filled on the main thread by TrackInfoFiller or TrackInfoFallback; the
     * message takes artist, album, genre, details and URL in that order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDetails;
    String infoUrl;
    /** Set once every info field is assigned; dialog 2 is built only then. */
    boolean infoReady;
    /**
     * The track whose info was last asked for; fillInfoDetails reads its description.
     */
    AudioItem infoItem;

    /**
     * Kept in list order so that a list position indexes it; showTracks replaces it.
     */
    List<AudioItem> tracks = new ArrayList<AudioItem>();
    ArrayAdapter<String> adapter;
    /**
     * Null until the cache service connects and again after it disconnects; play downloads through
     * it when set and binds otherwise.
     */
    AudioCacheService cache;
    /**
     * The result of bindService; onDestroy unbinds only when it is true.
     */
    boolean cacheBound;
    /**
     * The remote track tapped while the cache service was not connected; a later tap before the
     * connection replaces it.
     */
    AudioItem downloadItem;

    final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not loaded means no saved playlist could be read, so one is built from the arrays;
            // loaded and expanded both just show the manager's current playlist.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_Service_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Makes this section's cache file current before the download, so isCached and
            // download work on its items.
            cache.setCurrentFile(CACHE_FILE);
            download(downloadItem);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cache null, the next remote track starts and binds the service again.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built in code; the adapter holds only titles, and a position maps onto the
        // same index of tracks.
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(tracks.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(tracks.get(position));
                return true;
            }
        });
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        // Broadcast actions are the manager's prefix plus "broadcast." and the event; the receiver
        // is registered before the load starts so its answer can be received.
        String broadcast = Audioplayer_Service_PlaylistManager.getActionPrefix() + "broadcast.";
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_Service_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    /** Nothing was saved yet: a new current playlist gets the tracks of the arrays, and is saved. */
    void expandPlaylist() {
        // The empty playlist is made current before EXPAND is sent; the extras name the arrays by
        // resource id, and ask for a save to PLAYLIST_FILE afterwards.
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_FILE, getTitle().toString()));
        Intent expand = new Intent(Audioplayer_Service_PlaylistManager.getActionPrefix()
                + "action.EXPAND", null, this, Audioplayer_Service_PlaylistManager.class);
        expand.putExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", R.array.audioplayer_files);
        expand.putExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", R.array.audioplayer_titles);
        expand.putExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions);
        expand.putExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
        expand.putExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", true);
        expand.putExtra(EXTRA_PREFIX + "extra.FILENAME", PLAYLIST_FILE);
        startService(expand);
    }

    void showTracks(Playlist playlist) {
        // Holds the playlist's own list, so positions match the titles added below in the same
        // order.
        tracks = playlist.tracks;
        adapter.clear();
        for (AudioItem item : tracks) {
            adapter.add(item.title);
        }
    }

    /**
     * The URI and title travel as AudioService's extras.
     */
    Intent playIntent(String uri, String title) {
        return new Intent(PLAY_ACTION, null, this, SoundboardService.class)
                .putExtra(AudioService.EXTRA_URI, uri)
                .putExtra(AudioService.EXTRA_TITLE, title);
    }

    /**
     * A stream playlist is fetched first and its first entry played; a remote track is played
     * from the audio cache; any other straight away.
     */
    void play(AudioItem item) {
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            // Cleared so that a message from an earlier fetch is not shown for this one.
            loadMessage = null;
            new PlaylistFetcher(this, item.url, new PlaylistFetchListener(this, item)).start();
        } else if (item.url.startsWith("http")) {
            if (cache != null) {
                download(item);
            } else {
                downloadItem = item;
                // started as well as bound, so that a download outlives this screen
                startService(new Intent(CACHE_START_ACTION, null, this, AudioCacheService.class));
                cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            }
        } else {
            startService(playIntent(item.url, item.title));
        }
    }

    /** Plays the cached file of the track, downloading it first when it isn't in the cache. */
    void download(AudioItem item) {
        // The playback URI is the file form of the cache path whether or not the file exists yet;
        // the download sends it through the pending intent.
        File file = new File(cache.getFilePath(item.url));
        Intent play = playIntent(Uri.fromFile(file).toString(), item.title);
        // Both the cache flag and the file are checked: a flagged item whose file is gone goes to
        // download as well.
        if (cache.isCached(item.url) && file.exists()) {
            startService(play);
        } else {
            // Request code 0 and the same action and component give one shared pending intent;
            // FLAG_UPDATE_CURRENT swaps in the extras of the latest track.
            cache.download(item.url, false, true, PendingIntent.getService(this, 0, play,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    static void playFetchedPlaylist(Audioplayer_Activity activity, AudioItem item, LoadedPlaylist playlist) {
        // Only the first entry is played, as the URL intent's data; an empty fetch shows the kept
        // message, or nothing when there is none.
        if (!playlist.entries.isEmpty()) {
            activity.startService(new Intent(URL_ACTION, Uri.parse(playlist.entries.get(0)), activity,
                    SoundboardService.class).putExtra(AudioService.EXTRA_TITLE, item.title));
        } else if (activity.loadMessage != null) {
            Toast.makeText(activity, activity.loadMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Reads the track's tags on a worker thread; a stream's tags can't be read. */
    void showTrackInfo(final AudioItem item) {
        infoItem = item;
        // The progress dialog goes up first; the filler, the fallback and the failure each remove
        // it.
        showDialog(3);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Stream playlists skip the read; the fallback is posted, so it runs on the main thread
        // after this method returns.
        if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
            handler.post(new TrackInfoFallback(this, item));
            return;
        }
        final TrackInfoListener listener = new TrackInfoFiller(this, item);
        // TrackInfo.read runs off the main thread, and the handler brings its outcome back to the
        // main looper, where dialogs are shown.
        final Context context = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(context, item.url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    handler.post(new TrackInfoFailure(Audioplayer_Activity.this));
                }
            }
        }.start();
    }

    /** The info fields are being replaced: dialog 2 waits until all are set. */
    static void resetInfoReady(Audioplayer_Activity activity) {
        activity.infoReady = false;
    }

    /** The details of dialog 2 are the track's description. */
    static void fillInfoDetails(Audioplayer_Activity activity) {
        // Without a description, infoDetails keeps what the caller set, which both callers set
        // empty first.
        if (activity.infoItem != null && activity.infoItem.description != null) {
            activity.infoDetails = activity.infoItem.description;
        }
    }

    /** Drops dialog 2 built for earlier fields, so that showDialog(2) builds it anew. */
    static void removeInfoDialog(Audioplayer_Activity activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Until infoReady is set, id 2 falls through to the superclass, which gives no dialog.
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre,
                            infoDetails, infoUrl))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands a fetch's outcome to the activity: loaded playlists to playFetchedPlaylist, and of the
     * messages only codes -3 and -1, for the toast when nothing loaded.
     */
    static final class PlaylistFetchListener
            implements PlaylistFetcher.PlaylistLoadListener
    {
        final Audioplayer_Activity activity;
        final AudioItem item;

        PlaylistFetchListener(Audioplayer_Activity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedPlaylist playlist)
        {
            Audioplayer_Activity.playFetchedPlaylist(this.activity, this.item, playlist);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            if ((code == -3) || (code == -1)) {
                this.activity.loadMessage = message;
            }
        }
    }

    /**
     * Runs on the main thread with the read result and replaces every info field, a null result
     * giving blank artist, album and genre, then rebuilds and shows dialog 2.
     */
    static final class TrackInfoFiller
            implements TrackInfoListener
    {
        final Audioplayer_Activity activity;
        final AudioItem item;

        TrackInfoFiller(Audioplayer_Activity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this.activity.removeDialog(3);
            // infoReady is cleared before the fields change and set only after the last one, so
            // dialog 2 is never built from a mix of two tracks.
            Audioplayer_Activity.resetInfoReady(this.activity);
            this.activity.infoTitle = this.item.title;
            if (trackInfo != null)
            {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoGenre = trackInfo.genre;
            }
            else
            {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoGenre = "";
            }
            // Emptied before fillInfoDetails, so a track without a description shows no details
            // left from the previous one.
            this.activity.infoDetails = "";
            this.activity.infoUrl = this.item.url;
            Audioplayer_Activity.fillInfoDetails(this.activity);
            this.activity.infoReady = true;
            Audioplayer_Activity.removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Fills the same fields as TrackInfoFiller with every tag blank, for stream playlists, whose
     * tags are not read.
     */
    static final class TrackInfoFallback
            implements Runnable
    {
        final Audioplayer_Activity activity;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_Activity activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Audioplayer_Activity.resetInfoReady(this.activity);
            Audioplayer_Activity.removeInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoDetails = "";
            this.activity.infoUrl = this.item.url;
            Audioplayer_Activity.fillInfoDetails(this.activity);
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows a toast; the info fields and any built dialog 2 stay as
     * they were.
     */
    static final class TrackInfoFailure
            implements Runnable
    {
        final Audioplayer_Activity activity;

        TrackInfoFailure(Audioplayer_Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
