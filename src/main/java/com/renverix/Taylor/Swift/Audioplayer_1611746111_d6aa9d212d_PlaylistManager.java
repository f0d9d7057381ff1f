/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and the
 * intent's action picks the branch in onHandleIntent. A successful load or expand stores its
 * result in a static current playlist. Later expand and save requests read that playlist, so a
 * load (or a call to setCurrentPlaylist) has to come first. Each step records its progress through
 * setStatus, which keeps it in a field and also writes it to private shared preferences, where the
 * static readStatus helpers read it back. Outcomes go out as local broadcasts carrying the file
 * name, the playlist id or the status name.
 */
package com.renverix.Taylor.Swift;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611746111_d6aa9d212d_PlaylistManager extends IntentService {
    /**
     * Action, extra and broadcast names are built from these prefixes, so receivers filtering on
     * the broadcasts must match the full composed strings.
     */
    private static final String ACTION_PREFIX
            = "com.sampleapps.Taylor.Swift.Audioplayer_1611746111_d6aa9d212d.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.sampleapps.Taylor.Swift.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Name of the preferences file where the status is kept under the key "STATUS".
     */
    private static final String STATUS_SHARED_PREFERENCES
            = "com.sampleapps.Taylor.Swift.Audioplayer_1611746111_d6aa9d212d.PlaylistManager";
    // one day
    private static final long LOAD_MAX_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with package code through the
     * accessors. Here only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read these fields to cancel work in progress. The loader
     * field also holds the writer that savePlaylist creates.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand. The load branch checks it after its work and the
     * expand branch checks it before.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Starts as UNKNOWN in memory only; nothing is written to preferences until the first
     * setStatus.
     */
    public Audioplayer_1611746111_d6aa9d212d_PlaylistManager() {
        super("Audioplayer_1611746111_d6aa9d212d_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns a playlist only when the loader finishes without cancel or error and the saved copy
     * is young enough. Every other path returns null and leaves the reason in status. A
     * maxPlaylistAgeMS of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(
            String file, long maxPlaylistAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                // If the loader is cancelled without throwing, the status stays LOADING and null
                // is returned; if it failed, the status is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    long playlistAgeMS = now - loader.savedTimeMillis;

                    // Example: with the one-day default of 86400000 ms and a file saved 90000000
                    // ms ago, the age is over the limit and the status becomes STALE. A saved time
                    // later than now gives a negative age and is also stale.
                    if (maxPlaylistAgeMS > 0
                            && (0 > playlistAgeMS
                            || maxPlaylistAgeMS < playlistAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast goes through it; local
        // broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save writer, so it is not marked cancelled.
        // Otherwise, pending or running loads and expansions are stopped when the service is torn
        // down.
        if (this.status != PlaylistStatus.SAVING && null != loader
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // Runs on the IntentService worker thread, one intent at a time, in the order the intents
        // were started.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day limit applies only when the extra is absent; createLoadIntent passes
                // 0, which disables the age check.
                final long maxPlaylistAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        LOAD_MAX_PLAYLIST_AGE_MS);

                // A null or empty file name skips loading and is reported as ERROR_LOADING, with
                // no file extra.
                if (null != file && !"".equals(file)) {
                    playlist = loadPlaylist(file, maxPlaylistAgeMS);
                    // The result is discarded if any of three cancel signals is set: the service
                    // flag, the loader's own state, or an expander left over from an earlier
                    // request.
                    if (false == this.cancelled && false == (null != loader && loader.isCancelled())
                            && false == (null != expander && expander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                // AudioService is told first; then the playlist becomes current
                                // and the loaded broadcast goes out with the file name and
                                // playlist id.
                                AudioService.onPlaylistLoaded(playlist);
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                i.putExtra(EXTRA_FILENAME, file);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers learn why nothing loaded from the status name, for example
                            // NOT_FOUND or STALE.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, file);

                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // The cancelled outcome goes out through the error broadcast, with status
                        // CANCELLED_LOADING and the file name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist made current by an earlier load or expand.
                // Without one, the request ends in ERROR_EXPANDING and the broadcast carries
                // neither a file nor an id.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                final String playlistId;
                if (null != sourcePlaylist) {
                    playlistId = sourcePlaylist.id;
                    playlist = null;

                    // Absent extras give 0, which is not a valid resource id, so the caller must
                    // supply all four arrays; Resources.getStringArray throws NotFoundException
                    // for an unknown id.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when it is requested and the name is not empty. A null
                    // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylist
                            = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here, without
                    // touching the current playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null != sourcePlaylist) {
                        Resources res = getResources();

                        if (null != res) {
                            // The new expander copies the source playlist's id, name, description,
                            // sort order, category and repeat mode, then appends the tracks from
                            // the four resource arrays.
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.name);

                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions
                                        = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                this.expander.description = sourcePlaylist.description;
                                this.expander.sortOrder = sourcePlaylist.sortOrder;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.repeatMode = sourcePlaylist.repeatMode;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // If the expander was cancelled, the result is discarded as
                    // CANCELLED_EXPANDING. Otherwise a null playlist, for example when resources
                    // were unavailable, becomes ERROR_EXPANDING.
                    if (false == (null != expander && expander.isCancelled())) {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if (null != playlist) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving runs after the expanded broadcast, so receivers may see
                            // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or an error for the
                            // same request.
                            if (savePlaylist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change is persisted so that other components can read progress through
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the value is stored before
                // the request's next step.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1611746111_d6aa9d212d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        // A zero age limit makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(
                STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);

        if (null != sharedPreferences && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These checks read the persisted value rather than the field, so any component with a context
     * can use them.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The loader field is reused for the write and wraps the given playlist. A null playlist, a
     * null or empty file, or an IOException all end in ERROR_SAVING with the error broadcast;
     * success ends in SAVED with the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (null != playlist && null != file && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(file);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    private void broadcastSaved(String file) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status name is always attached, but the file and playlist id only when known, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String file, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != file) {
            i.putExtra(EXTRA_FILENAME, file);
        }
        if (null != playlistId) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

}
