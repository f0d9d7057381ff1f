/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in a private preferences file through setStatus, so other components can poll it with
 * readStatus, isLoading, isExpanding and isSaving. A loaded or expanded playlist becomes the
 * static currentPlaylist just before its success broadcast, and EXPAND and SAVE requests work on
 * that shared playlist, so one must be loaded or set with setCurrentPlaylist first. CANCEL
 * requests are caught in onStartCommand, which flags the running loader or expander while an
 * earlier request is still being handled.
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

public class Audioplayer_Service_PlaylistManager
    extends IntentService {

    /**
     * Static, so the playlist stays available to getCurrentPlaylist callers after this service
     * stops; it is replaced by a successful LOAD or EXPAND or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand on the main thread marks it cancelled while onHandleIntent
     * on the worker thread is using it; the same field holds the loader for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Kept after an expansion ends, so its cancelled flag is still checked by later LOAD requests
     * on this service instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Copied into error and not-loaded broadcasts and checked by onDestroy to spare a save in
     * progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL and never reset, so once set every later LOAD on this instance reports
     * CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    // Use a local broadcast manager so that other applications
    // don't receive these broadcasts.
    private LocalBroadcastManager broadcastManager;

    /**
     * writeStatus and readStatus must use the same file name, or readers see UNKNOWN.
     */
    private static final String PREFS_NAME =
            "com.example.Taylor.Swift.Audioplayer_1611730566_ad30406695.PlaylistManager";

    // Do not rename the status key or values
    // - to preserve the state that is persisted in the preferences.
    private static final String STATUS_PREF = "STATUS";

    /**
     * Exposed through getActionPrefix; the request actions and broadcast actions are all built
     * from it.
     */
    private static final String ACTION_PREFIX = "com.example.Taylor.Swift.Audioplayer_1611730566_ad30406695.PlaylistManager.";

    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";

    // Intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast intent actions
    private static final String ACTION_BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_PREFIX =
            "com.example.Taylor.Swift.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID =
                    EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
                    EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
                    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
                    EXTRA_PREFIX + "extra.FILENAME";

    // Error details
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
                                       EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * A LOAD intent without this extra uses DEFAULT_MAX_AGE_MILLISECS; a value of zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
                            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Create an intent that requests loading the playlist
     * saved in the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent naming this class, so it is delivered to this service; the zero max
        // age makes loadPlaylist accept a saved file however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                                   Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the prefix for internal actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Get the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Read the playlist status from the preferences file
     * where it was stored by the PlaylistManager.
     *
     * @param context the current context (e.g., the UI)
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the file has no status yet; PlaylistStatus.valueOf throws
        // IllegalArgumentException for a stored name that is not a constant, which is why stored
        // names must not change.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null)  &&  (prefs.contains(STATUS_PREF))) {
            String statusString = prefs.getString(STATUS_PREF,
                                                status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Is the playlist currently being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist currently loading or expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
        // methods return true.
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING)  ||
            (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    /**
     * Is the playlist currently saving or expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING)  ||
            (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    /**
     * An intent service used to manage loading/expanding/saving playlists
     * without keeping the UI thread busy.
     *
     * An intent service processes one request (intent) at a time,
     * so only one load/expand/save will be active at a time.
     */
    public Audioplayer_Service_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1611730566_ad30406695_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a request that
        // is still running; the CANCEL is then queued by super and ignored by onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileTask != null) {
                    this.fileTask.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load the playlist with the given (saved) filename.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A fresh loader per request, stored in the field so a CANCEL or onDestroy can mark it.
        this.fileTask = new Playlist.PlaylistLoader();
        if (this.fileTask == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so age is measured from the start of the request.
            long now = System.currentTimeMillis();
            this.fileTask.load(this, filename);
            if (!this.fileTask.isCancelled()  &&  !this.fileTask.hasError()) {
                // For example, with the one-day default of 86400000 and a file saved two days ago,
                // age is 172800000, which exceeds the maximum, so the status becomes STALE and
                // null is returned; a negative age, from a saved time later than now, is also
                // STALE.
                long age = now - this.fileTask.savedTimeMillis;
                // A maximum age of zero or less accepts a playlist of any age
                if (maxAgeMillisecs > 0  &&
                    (age < 0  ||  age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = fileTask.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            } else if (this.fileTask.hasError()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException ex) {
            playlist = null;
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            playlist = null;
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           DEFAULT_MAX_AGE_MILLISECS);

                // Rejected before any loader is made, so the error broadcast carries ERROR_LOADING
                // and no playlist is touched.
                if ((filename == null)  ||  "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading even when a playlist was read, so a load cancelled partway
                // discards its result.
                if (this.cancelled  ||
                    (this.fileTask != null  &&  this.fileTask.isCancelled())  ||
                    (this.expander != null  &&  this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // AudioService is told before the broadcast; broadcastPlaylistLoaded makes the
                // playlist current.
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    this.broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result here means the status is STALE, NOT_FOUND or ERROR_LOADING,
                    // and the broadcast carries it.
                    this.broadcastPlaylistNotLoaded(filename);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, and fails at once if none is
                // set.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for the default of 0 or any other missing id, and
                // nothing here catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs both the extra and a non-empty filename; a null
                // filename still passes this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (("").equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander is built from the original's id and name and given its
                        // description, sort order, category and repeat mode, so the expanded
                        // playlist keeps these settings; its tracks come from the four resource
                        // arrays.
                        this.expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.description = playlist.description;
                            this.expander.sortOrder = playlist.sortOrder;
                            this.expander.category = playlist.category;
                            this.expander.repeatMode = playlist.repeatMode;
                            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A CANCEL arriving during addTracks or build is seen here and the result, if any,
                // is dropped.
                if ((this.expander != null)  &&  this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // EXPANDED is set before any save; savePlaylist then moves the status on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, so that it plays its tracks. The
                    // broadcast below makes it current.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        broadcastPlaylistExpanded(expanded);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; with none set, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Save the given playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any file is opened.
        if ((playlist == null)  ||  (filename == null)  ||
                ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The saving loader is stored in the field so onDestroy can see it; the SAVING status
        // keeps onDestroy from cancelling it.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and the preferences file together, so the in-process status and the
     * persisted one agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_PREF, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and the next step runs.
                editor.commit();
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they work only after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any unfinished work - except a SAVE of the playlist,
        // which should run to completion (if possible)
        if ((this.status != PlaylistStatus.SAVING)  &&
                (this.fileTask != null)  &&
                (this.fileTask.isPending()  ||  this.fileTask.isRunning())) {
            this.fileTask.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion in progress is always cancelled, even when it was going to save afterwards.
        if ((this.expander != null)  &&
                (this.expander.isPending()  ||  this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Send a broadcast describing an error in processing a request,
     * with the current status.
     *
     * @param filename (for loading/saving errors) the filename of the playlist
     * @param expandingId (for expanding errors) the ID of the playlist that was
     * not expanded.
     */
    private void sendErrorBroadcast(String filename, String expandingId) {
        // Receivers tell failures apart by the status name; load and save errors add the filename
        // and expand errors add the playlist id.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, expandingId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an intent that a playlist has been loaded from a local file.
     *
     * @param playlist the loaded playlist
     * @param filename the file it was loaded from
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist before broadcasting
            currentPlaylist = playlist;
            // Receivers can look up the loaded playlist with getCurrentPlaylist and compare its id
            // with this extra.
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an intent that no playlist was loaded from the file,
     * with the current status.
     *
     * @param filename the file that was not loaded
     */
    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an intent that the current playlist has been expanded.
     *
     * @param playlist the expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set the current playlist before broadcasting
            currentPlaylist = playlist;
            // Only the id is sent; receivers read the expanded playlist with getCurrentPlaylist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcast an intent that a playlist has been saved.
     *
     * @param filename the file it was saved to
     */
    private void sendSavedBroadcast(String filename) {

        // Sent only after save returns without an IOException and the status is SAVED.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
