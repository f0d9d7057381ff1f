/*
 * Keeps one in-memory audio cache map current and hands its downloads, saves and loads to separate
 * services. It then turns their local broadcast results back into map updates and into broadcasts
 * of its own. The saver and loader are given only a file name, so maps are kept in a static
 * registry under that name. That registry is also where a loaded map is found again. A counter of
 * active downloads keeps the service in the foreground with one progress notification; when the
 * counter drops to zero, the map is saved if it has changed since the last save started. Receivers
 * are registered in onCreate and removed in onDestroy, so results that arrive outside that window
 * are not seen.
 */
package com.renverix.Taylor.Swift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
  Service that manages the audio cache:
  * downloads audio files through FileDownloader and tracks their status in the current AudioCacheMap
  * saves caches through AudioCacheSaver and loads them through AudioCacheLoader
  * merges other cache files into the current one and deletes them afterwards
  * broadcasts status changes, downloads, deletions, loads and errors locally
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    // =================================================================================================
    // =================================================================================================
    // // default cache capacity is 1024 files

    static int getDefaultCapacity() {
        // Fixed capacity of 1024 entries for every map built here. It is static so the currentMap
        // field initializer can use it before onCreate runs.
        return 1024;
    }

    // =================================================================================================
    // =================================================================================================
    // // download progress notification

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress update replaces the content text and progress on
     * this same builder before a new notification is built from it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download scheduled here or reported as running. It is created on first add and
     * set back to null whenever its last entry is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls still holding the foreground notification. Example: two downloads
     * give 2; the first DOWNLOADED brings it to 1 and the notification stays; the second brings it
     * to 0, which saves the map if it changed and leaves the foreground state.
     */
    private int activeDownloads;

    /**
     * Repeated startForeground calls with the same notification id replace the shown notification,
     * so one notification covers any number of running downloads while the counter tracks how
     * many.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /** Lowers the counter again for a download() call that left nothing pending. */
    private void stopDownloadForeground() {
        // Clamping at zero absorbs an extra decrement. The save is requested before
        // stopForeground(true) removes the notification, so a batch of downloads ends with a
        // single save of the current map.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * Built lazily on the "audio_cache" channel that onCreate creates. It is ongoing and alerts
     * once, so progress updates do not alert again and the user cannot swipe it away while
     * downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * ArraySet keeps each URI once, so adding the same URI again, as a DOWNLOADING event after
     * download() does, leaves the set unchanged.
     */
    private void addPendingDownload(String audioURI) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(audioURI);
    }

    // =================================================================================================
    // =================================================================================================
    // // registry of AudioCacheMap instances by cache file name

    private static Map<String, AudioCacheMap> registry = null;

    /**
     * The registry is static, so maps outlive a single service instance and stay findable by name.
     * A null map removes the entry, because ConcurrentHashMap rejects null values; a null or empty
     * name is ignored.
     */
    static public void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (registry == null) registry = new ConcurrentHashMap<>();
            if (registry != null) {
                if (map != null) registry.put(filename, map);
                else registry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * stored under the name; switchCache treats null as "not loaded yet".
     */
    static public AudioCacheMap getMap(String filename) {
        return (filename != null && filename.length() > 0 && registry != null)
                ?
                registry.get(filename)
                :
                null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone, under
     * "notfound_" plus the file name. apply() writes in the background, and mergeAndDeleteFile
     * reads the same key so it does not request that file again.
     */
    static private void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // =================================================================================================
    // =================================================================================================
    // // tracking current file and pending actions

    private String currentFileName = "";
    /**
     * Name of the file a load was last started for, or empty. startLoader refuses a second start
     * for the same name, and plain load results other than LOADED are acted on only for this name.
     */
    private String loadingFileName;
    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save of the
     * same name, and the saver receiver acts only on results for this name.
     */
    private String savingFileName;
    /**
     * Name of a load waiting for the running save to end. The saver receiver starts it after any
     * matched SAVED, CANCELLED or ERROR result.
     */
    private String pendingLoadFileName = "";

    // =================================================================================================
    // =================================================================================================
    // // tracking changes to current file
    // // we will not save if there is nothing that has changed

    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED, not its end time. Like lastChangeTime it
     * starts at 0, so nothing counts as changed until a status change is stamped.
     */
    private long lastSaveTime;
    /**
     * Stamped when startSaver launches a save, and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;

    /**
     * Both times are milliseconds. A change stamped in the same millisecond as the save's start
     * counts as saved.
     */
    private boolean hasChanges() {
        // Example: a save starts at 1000, a status changes at 1005, and SAVED arrives at 1020.
        // lastSaveTime becomes 1000, and 1005 > 1000 keeps this true, so the next save writes the
        // change made while the file was being written.
        return (this.lastChangeTime > this.lastSaveTime);
    }

    // =================================================================================================
    // =================================================================================================
    // // binding and local broadcasts

    LocalBroadcastManager broadcastManager;

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients reach the
     * AudioCacheManager methods.
     */
    @Override // Service
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override // Service
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    // =================================================================================================
    // =================================================================================================
    // // listener interface to map objects
    // // listening is active while the service exists

    private AudioCacheMap.FileDeletionListener mapListener = new AudioCacheMap.FileDeletionListener() {
        // Java runs field initializers in order, and this one comes before currentMap, so it is
        // already set when the currentMap initializer passes it in.
        @Override
        public void onFileDeleted(String uri, String path, boolean deleted) {
            // A map's deletion result becomes a DELETED broadcast, or an ERROR broadcast whose
            // localized message names the path that could not be removed.
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created at construction without a status listener; onCreate attaches one. Until
     * setCurrentFile names a file, this map belongs to no name, and its entries are merged into
     * the first file's map if that map is already registered.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener);

    // =================================================================================================
    // =================================================================================================
    // // set the current file and make the cache available as currentMap

    @Override // AudioCacheManager
    public final void setCurrentFile(String filename) {
        // Precondition: filename is not null, because length() is called first. An empty name is
        // ignored, and switching to the file that is already current does nothing.
        if (filename.length() > 0) {
            if (this.currentMap != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                // First file for this instance: the unnamed map collected so far is merged into a
                // map already registered under the new name instead of being saved.
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    this.switchCache(filename, true);
                    return;
                }
                // register the current map
                AudioCacheService.registerMap(this.currentFileName, currentMap);
                // Before leaving a named file, its map stays in the registry and a save starts, so
                // switching back later reuses that map without a reload. No merge happens on this
                // path, so the two caches stay separate.
                this.saveCurrentMap(this.currentFileName);
            }
            this.switchCache(filename, false);
        }
    }

    private void saveCurrentMap(String filename) {
        this.startSaver(filename, this.currentMap );
    }

    /**
     * Status changes reported to this listener stamp lastChangeTime, which hasChanges compares
     * with the last save start. It then sends a local STATUS_CHANGE broadcast with the status name
     * and the key, and forwards the change to the optional listener field.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            // notify anyone listening
            Intent broadcast = new Intent();
            broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.appmaker.Taylor.Swift.extra.STATUS", status.name());
            broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILE", filename);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.listener != null) AudioCacheService.this.listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Makes the map registered under filename current, or creates an empty one and starts its
     * load. The merge flag only matters on the registered path; the LOADED result for a fresh map
     * later calls back in here with merge set.
     */
    private void switchCache(final String filename, boolean merge ) {
        // see if we have the map registered
        final AudioCacheMap registered = getMap(filename);
        if (registered == null) {
            // a cache under this filename was not yet loaded
            this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener );
            // The new map is registered before the loader starts, so when LOADED arrives getMap
            // returns this same map and the reference check skips merging it into itself.
            this.currentMap.statusListener = this.statusListener;
            AudioCacheService.registerMap(filename, currentMap);
            this.startLoader( filename );
        }
        else {
            // fill in new listeners
            registered.fileDeletionListener = this.mapListener;
            // A registered map may have had its listeners cleared by onDestroy of an earlier
            // instance, so both are set again before it becomes current.
            registered.statusListener = this.statusListener;
            // merge the current map into the selected map
            if (merge && (this.currentMap != null) && (registered != this.currentMap)) registered.mergeFrom(this.currentMap);
            // make it the current map
            this.currentMap = registered;
        }
        // The name changes on both paths, including when a load has only just started, so download
        // tags and later saves already use the new name.
        this.currentFileName = filename;
    }

    // =================================================================================================
    // =================================================================================================
    // // optional external status listener

    private StatusListener listener;

    // =================================================================================================
    // =================================================================================================
    // // caches get saved by AudioCacheSaver
    // // receive results here...

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the results of saves started by startSaver. Results are matched against
     * savingFileName, so a result for any other name is ignored. Every matched result frees
     * savingFileName and starts a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.appmaker.Taylor.Swift.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is the time the save started: changes made while it ran may
                    // not be in the file, so they still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILENAME", filename);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFileName = "";
                    // A load queued behind this save starts only now, so it reads the file after
                    // the save has ended.
                    if (AudioCacheService.this.pendingLoadFileName != null &&
                        AudioCacheService.this.pendingLoadFileName.length() > 0
                    ) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime as it was, so hasChanges stays true and the
                // next saveIfChanged tries again.
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null &&
                        AudioCacheService.this.pendingLoadFileName.length() > 0
                    ) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is treated the same way; the service-wide ERROR broadcast it sends
                // carries no file name.
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadFileName != null &&
                        AudioCacheService.this.pendingLoadFileName.length() > 0
                    ) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the current name only when a change is newer than the last
     * successful save start. startSaver then ignores an empty name, so nothing is saved before a
     * file has been set.
     */
    private void saveIfChanged() {
        if (this.hasChanges()) {
            // save...
            this.startSaver(this.currentFileName, this.currentMap);
        }
    }

    private void startSaver(final String filename, final AudioCacheMap map) {
        // Does nothing for an empty name, a null map, or a name already being saved. Saves of two
        // different names can overlap, but savingFileName keeps only the newer name, so results
        // for the earlier save are ignored.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFileName)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // register map (if needed) and put name in savingFileName
            AudioCacheService.registerMap(filename, map);
            // The intent carries only the file name, which is why the map is put into the static
            // registry under that name first.
            intent.putExtra("com.appmaker.Taylor.Swift.extra.FILENAME", filename);
            this.savingFileName = filename;
            this.saveStartTime = System.currentTimeMillis();
            // From Android 8.0 on, starting a plain service from the background can be refused. A
            // foreground start request avoids that, but it requires the started service to call
            // startForeground soon after.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // =================================================================================================
    // =================================================================================================
    // // caches get loaded by AudioCacheLoader
    // // receive results here...

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader results. A plain load is accepted only while its name is still the current
     * file. A merge-and-delete load folds another cache file into the current map and then removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete results are told apart by the MERGE_AND_DELETE flag that
                    // mergeAndDeleteFile put on its request.
                    if (mergeAndDelete) {
                        // we must *not* merge-and-delete the currently loaded map
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
                            // Example: current file "a", then mergeAndDeleteFile("b"). The map
                            // registered as "b" takes in a's entries, becomes current and is
                            // registered as "a". b's file is then deleted, marked not found and
                            // dropped from the registry. If nothing is registered as "b", nothing
                            // happens.
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                // fill in listeners
                                map.fileDeletionListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.statusListener;
                                // merge data from the current into the loaded map
                                if (map != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                    map.mergeFrom(AudioCacheService.this.currentMap);
                                }
                                // replace the current map
                                AudioCacheService.this.currentMap = map;
                                // Registering under the current name replaces the old map there,
                                // so a later switch back to this name finds the merged map.
                                AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);
                                // and delete the file (asynchronously)
                                final File loadedFile = AudioCacheService.this.getFileStreamPath(filename);
                                // The delete runs in the background and its result is ignored; it
                                // is started only if the file exists.
                                final String toDelete = loadedFile.getAbsolutePath();
                                if (loadedFile.exists() ) {
                                    new FileDeleter(new DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(toDelete);
                                }
                                // mark as not found in application preferences
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Removing the merged name keeps the registry from holding the
                                // same map under two names.
                                if (filename.length() > 0 && AudioCacheService.registry != null) {
                                    AudioCacheService.registry.remove(filename);
                                }
                                // Stamping a change makes the merged map count as unsaved, so the
                                // next saveIfChanged writes it under the current name. The LOADED
                                // broadcast carries the merged file's name.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // a cache of this name was loaded -- set it current, merging the
                        // in-memory state into it
                        AudioCacheService.this.switchCache(filename, true);
                        // reset the pending file name, if we had one
                        if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
                            // Reached only when the loaded name is still the current file; a
                            // result for a name switched away from is dropped, and loadingFileName
                            // is not cleared. A queued load for this same name is cleared because
                            // it has just been done.
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        // mark as changed so the merged cache gets saved
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        // and broadcast successful load
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, after the map is current and listeners are told, so a new
                        // load of this name can start from here on.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked not found, so mergeAndDeleteFile stops asking
                // for it. A missing plain load is reported only when it matches the running load.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without marking the file, so a
                // later mergeAndDeleteFile call for it tries again.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    final void startLoader(String filename) {
        // Ignores a null or empty name and a name that is already loading. Unlike saves, loads are
        // started with startService rather than as foreground service requests.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.appmaker.Taylor.Swift.extra.FILENAME", filename);
            // put name in loadingFileName
            this.loadingFileName = filename;
            this.startService(intent);
            // A load started directly also clears a matching queued load, so it does not run a
            // second time after the next save.
            if (filename.equals(this.pendingLoadFileName)) this.pendingLoadFileName = "";
        }
    }

    // =================================================================================================
    // =================================================================================================
    // // cache operations

    @Override // AudioCacheManager
    public final boolean download(String audioURI, boolean force, boolean autoPlay, PendingIntent playIntent) {
        // if we are already waiting for a download of that URI,
        // there is nothing more to do
        if (! this.isPending( audioURI ) ) {
            // The foreground notification starts before any check, with empty text. It is replaced
            // with the file name by the first PROGRESS event, or removed when nothing is pending.
            final Notification downloadNotification = this.getNotificationBuilder()
                    .setContentText("")  // the file name will be set as contentText in the progress callback
                    .build();
            // Each call that passes the pending check raises the counter first, and each exit that
            // schedules nothing lowers it again. Example: the file is cached and on disk, so the
            // counter goes 0 to 1, back to 0 inside that branch, the map is saved if changed, and
            // the call returns true.
            this.startDownloadForeground(downloadNotification);
            // A null map or a null or empty URI falls through to the final stop and returns false.
            if (this.currentMap != null && audioURI != null && audioURI.length() > 0) {
                boolean scheduled = false;
                // force skips this check and always downloads again.
                if (!force && this.currentMap.isCached(audioURI)) {
                    // file is marked downloaded in the cache... but if it does not exist
                    // we will have to redownload it after all
                    final String outputPath = this.currentMap.getFilePath(audioURI);
                    // An item marked cached whose file is gone from disk falls through and is
                    // downloaded again.
                    if (new File(outputPath).exists()) {
                        // it exists. skip the download, but put the filepath into a broadcast
                        this.currentMap.setStatus(audioURI, CacheItem.Status.READY);
                        this.broadcastAlreadyInCache(audioURI, outputPath);
                        this.stopDownloadForeground();
                        // Marks the call as handled, so the download branch below is skipped and
                        // true is returned.
                        scheduled = true;
                    }
                }
                // With no network, nothing is queued; the call gives up its hold on the foreground
                // and returns false.
                if (!scheduled && NetworkChecker.isAvailable()) {
                    // schedule download if we are available
                    this.currentMap.setStatus(audioURI, CacheItem.Status.QUEUED);

                    // cache directory must exist
                    new File(this.currentMap.getCacheDirectory()).mkdirs();

                    // create a fresh partial path for this download
                    final String partialPath = this.currentMap.createPartialPath(audioURI);
                    // A new partial path is stored on the item before the downloader starts. The
                    // intent itself carries the final path from getFilePath, not the partial one.
                    this.currentMap.setPartialPath(audioURI, partialPath);
                    final Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.appmaker.Taylor.Swift.extra.FROM_URI", audioURI);
                    download.putExtra("com.appmaker.Taylor.Swift.extra.TO_PATH", this.currentMap.getFilePath(audioURI));

                    download.putExtra("com.appmaker.Taylor.Swift.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY", autoPlay);

                    // tag the download with the current cache file name
                    download.putExtra("com.appmaker.Taylor.Swift.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    download.putExtra("com.appmaker.Taylor.Swift.extra.TIMESTAMP", System.currentTimeMillis());

                    // The PendingIntent is added only when one is given; the DOWNLOADED handler
                    // sends it when AUTOPLAY is set.
                    if (playIntent != null) {
                        download.putExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY_INTENT", playIntent);
                    }

                    // and only accept what's expected
                    download.putExtra("com.appmaker.Taylor.Swift.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    download.putStringArrayListExtra("com.appmaker.Taylor.Swift.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // A plain startService is used, since this service already holds the
                    // foreground state for the whole download.
                    this.startService(download);

                    scheduled = true;
                    // The URI is marked pending only after the request is sent. From then on a
                    // repeat call returns true at once, without raising the counter.
                    this.addPendingDownload(audioURI);
                }
                if (scheduled) {
                    return true;
                }
            }
            // Every path that scheduled nothing ends here, undoing the raise made above.
            this.stopDownloadForeground();
        }
        else {
            // Already pending: nothing is raised or sent, and true is returned just as for a newly
            // scheduled download.
            return true;
        }
        return false;
    }

    @Override // AudioCacheManager
    public final boolean enqueueDownload(String audioURI) {
        // Queues a download with the cache check on, no autoplay and no play intent.
        return this.download(audioURI, false, false, null);
    }

    @Override // AudioCacheManager
    public final void cancelDownload(String audioURI) {
        // cancel is only allowed from some status
        if (this.currentMap != null && audioURI != null && audioURI.length() > 0) {
            CacheItem.Status oldStatus = this.currentMap.getStatus(audioURI);
            // Only a QUEUED or DOWNLOADING item is cancelled; for other statuses nothing is sent.
            // The downloader's CANCELLED broadcast later sets the status and releases the counter.
            if (oldStatus == CacheItem.Status.QUEUED || oldStatus == CacheItem.Status.DOWNLOADING) {
                final Intent cancel = new Intent("com.appmaker.Taylor.Swift.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.appmaker.Taylor.Swift.extra.FROM_URI", audioURI);
                cancel.putExtra("com.appmaker.Taylor.Swift.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.appmaker.Taylor.Swift.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(cancel);
            }
        }
    }

    // delete the cached file of an item and reset the item
    @Override // AudioCacheManager
    public final boolean deleteCachedFile(final String audioURI) {
        if (this.currentMap != null && audioURI != null && audioURI.length() > 0) {
            // Nothing is done, and false is returned, unless NetworkChecker reports a network and
            // the item is marked cached.
            if (NetworkChecker.isAvailable()) if (this.currentMap.isCached(audioURI)) {
                final String path = this.currentMap.getFilePath(audioURI);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The map is captured now because the delete finishes later, when
                        // currentMap may already belong to another file.
                        final AudioCacheMap map = this.currentMap;
                        // delete asynchronously
                        new FileDeleter(new DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // This runs when the deletion finishes, maybe after the service
                                    // is gone, and resets the item in the map it was deleted from.
                                    map.setFlag( audioURI, false);
                                    map.setStatus( audioURI, CacheItem.Status.READY);
                                    AudioCacheService.this.broadcastDeleted(audioURI, path);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(audioURI, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // the file is already gone -- just reset the item
                        this.currentMap.setFlag( audioURI, false);
                        this.currentMap.setStatus( audioURI, CacheItem.Status.READY);
                    }
                }
                // Returns true once the item was cached, whether its file was deleted, already
                // missing, or its path was empty.
                return true;
            }
        }
        return false;
    }

    // load another cache file to merge it into the current one and delete it,
    // unless it was marked as not found before
    @Override // AudioCacheManager
    public final void mergeAndDeleteFile(String filename) {
        // Precondition: filename is not null. A file marked not found, or equal to the current
        // file, is skipped, so this never removes the file in use.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.appmaker.Taylor.Swift.extra.FILENAME", filename);
                // Results that carry this flag are handled by the merge branch of the loader
                // receiver instead of the plain load branch.
                intent.putExtra("com.appmaker.Taylor.Swift.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    @Override // AudioCacheManager
    public final void setItemStatus(String audioURI, CacheItem.Status status) {
        // These setters change only the current map. With no map, as after onDestroy, the call is
        // dropped.
        if (this.currentMap != null) this.currentMap.setStatus(audioURI, status);
    }

    @Override // AudioCacheManager
    public final void setItemFlag(String audioURI, boolean flag) {
        if (this.currentMap != null) this.currentMap.setFlag( audioURI, flag);
    }

    @Override // AudioCacheManager
    public final void setItemProgress(String audioURI, int progress) {
        if (this.currentMap != null) this.currentMap.setProgress( audioURI, progress);
    }

    @Override // AudioCacheManager
    public final void setItemProgressAndStatus(String audioURI, int progress, CacheItem.Status status) {
        if (this.currentMap != null) this.currentMap.setProgressAndStatus( audioURI, progress, status );
    }

    /**
     * After onDestroy the map is null, so readers get CacheItem.empty(), false or an empty string
     * rather than an exception.
     */
    @Override // AudioCacheManager
    public final CacheItem getItem(String audioURI) {
        if (this.currentMap != null) return this.currentMap.getItem(audioURI);
        else return CacheItem.empty();
    }

    @Override // AudioCacheManager
    public final boolean isLoaded(String audioURI) {
        return (this.currentMap != null)
                ?
                this.currentMap.isLoaded(audioURI)
                :
                false;
    }

    @Override // AudioCacheManager
    public final boolean isCached(String audioURI) {
        return (this.currentMap != null)
                ?
                this.currentMap.isCached(audioURI)
                :
                false;
    }

    @Override // AudioCacheManager
    public final String getCacheDirectory() {
        return (this.currentMap != null)
                ?
                this.currentMap.getCacheDirectory()
                :
                "";
    }

    @Override // AudioCacheManager
    public final String getFilePath(String audioURI) {
        return (this.currentMap != null)
                ?
                this.currentMap.getFilePath(audioURI)
                :
                "";
    }

    @Override // AudioCacheManager
    public final String getPartialPath(String audioURI) {
        return (this.currentMap != null)
                ?
                this.currentMap.getPartialPath(audioURI)
                :
                "";
    }

    /**
     * True only for URIs that download() scheduled or that were reported as DOWNLOADING, and that
     * have not yet reported a result.
     */
    final boolean isPending(String audioURI) {
        return this.pendingDownloads != null && audioURI != null && this.pendingDownloads.contains(audioURI);
    }

    // =================================================================================================
    // =================================================================================================
    // // broadcasting / notifying any observer

    final void broadcastLoaded(final String filename ) {
        // Every broadcast goes through LocalBroadcastManager, so only receivers in this app's
        // process get it. Each one carries CATEGORY_DEFAULT, matching filters that list that
        // category.
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The plain error carries an empty FILE extra. broadcastErrorMessage puts the URI in FILE
        // and adds the message.
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILE", "");
        this.broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String uri, String message) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILE", uri);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries the source URI and the target path of a finished download.
     */
    final void broadcastDownloaded(final String from, final String to ) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FROM_URI", from);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Same extras as DOWNLOADED, but tells listeners that no download ran because the file was
     * already on disk.
     */
    private void broadcastAlreadyInCache(final String from, final String to ) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FROM_URI", from);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used both for deletions reported by mapListener and for deleteCachedFile; TO_PATH holds the
     * deleted path.
     */
    final void broadcastDeleted(final String from, final String to ) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FROM_URI", from);
        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.TO_PATH", to);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    // =================================================================================================
    // =================================================================================================
    // // receiving stuff from downloaders

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles the results of AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with another cache file. A result for a pending URI removes it and lowers the
     * counter, with the same save-at-zero rule as stopDownloadForeground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.appmaker.Taylor.Swift.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.PATH");
                    // Autoplay is sent before the pending check, so it also runs for URIs this
                    // instance did not schedule.
                    final boolean autoplay = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cancelException) {
                                // the autoplay target is gone; ignore
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(uri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // An unknown URI still gets a DOWNLOADED broadcast but leaves the counter
                        // alone.
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.KEY");
                // A cancelled or failed update is ignored unless its URI is pending, and no
                // broadcast is sent for it.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.KEY");
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(uri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. Downloads tagged with the current file name always update the
     * current map. Others update it only if the map already has the URI loaded. Finished downloads
     * tagged with another file are also handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.AUDIO_CACHE_FILENAME" );
            // A missing tag makes currentItems false, so such events are routed only through the
            // isLoaded check.
            final boolean currentItems = (filename != null && filename.equals( AudioCacheService.this.currentFileName ));

            if( "com.appmaker.Taylor.Swift.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // only route events for the current cache file or items loaded into the map
                    if (currentItems || AudioCacheService.this.currentMap.isLoaded(uri) ) {
                        // A running download is marked pending even if this call did not schedule
                        // it, without raising the counter.
                        final String path = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.TO_PATH");
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(uri);
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FROM_URI", uri);
                        broadcast.putExtra("com.appmaker.Taylor.Swift.extra.TO_PATH", path);
                        AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.appmaker.Taylor.Swift.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // the download might belong to a cache file that is not the current one
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentItems || AudioCacheService.this.currentMap.isLoaded(uri) ) {
                        final String path = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.TO_PATH");
                        // The flag is set here and cleared again by deleteCachedFile.
                        AudioCacheService.this.currentMap.setFlag( uri, true);
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cancelException) {
                                    // the autoplay target is gone; ignore
                                }
                            }
                        }
                        // The counter is lowered for any download of the current file, pending or
                        // not, and for other downloads only while they are pending. This is
                        // decided before the URI leaves the set, since removing it would make
                        // isPending false.
                        boolean localDownloadFinished = currentItems || AudioCacheService.this.isPending(uri);
                        if( AudioCacheService.this.pendingDownloads != null ) {
                            AudioCacheService.this.pendingDownloads.remove( uri );
                            if( AudioCacheService.this.pendingDownloads.isEmpty() ) AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if( localDownloadFinished ) {
                            AudioCacheService.this.activeDownloads--;
                            if( AudioCacheService.this.activeDownloads <= 0 ) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Every download not tagged with the current file is forwarded, even one
                    // already applied to the current map above, so the file it was started for
                    // records it too.
                    if (!currentItems) {
                        // let the updater record the download in the cache file it belongs to
                        final String path = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.TO_PATH");
                        // The forward needs a non-empty cache file name, URI and path.
                        if (filename != null && ! filename.isEmpty() && uri != null && ! uri.isEmpty()
                            && path != null && ! path.isEmpty()
                        ) {
                            final Intent setDownloaded = new Intent(
                                    "com.appmaker.Taylor.Swift.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            // The downloader's extras, autoplay ones included, are copied first,
                            // and the three keys the updater reads are set afterwards so they take
                            // precedence.
                            if (intent != null) setDownloaded.putExtras(intent.getExtras());
                            setDownloaded.putExtra("com.appmaker.Taylor.Swift.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloaded.putExtra("com.appmaker.Taylor.Swift.extra.KEY", uri);
                            setDownloaded.putExtra("com.appmaker.Taylor.Swift.extra.PATH", path);
                            // Started as a foreground service request; its result comes back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            }
            else if ("com.appmaker.Taylor.Swift.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // only route events for the current cache file or items loaded into the map
                    if (currentItems || AudioCacheService.this.currentMap.isLoaded(uri) ) {
                        // Missing extras read as 0.
                        final long progress = intent.getLongExtra("com.appmaker.Taylor.Swift.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.appmaker.Taylor.Swift.extra.TOTAL_BYTES", 0);
                        String name = "";
                        final String to = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.TO_PATH");
                        if (to != null) {
                            name = to;
                            // Example: "/x/cache/song.mp3" gives "song.mp3". A path with only
                            // backslashes is cut at the last backslash, and a path with neither is
                            // shown whole.
                            int pos = name.lastIndexOf('/');
                            if (pos < 0) pos = name.lastIndexOf('\\');
                            if (pos >= 0) name = name.substring(pos + 1);
                        }

                        // update our notification
                        final Notification progressNotification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // notify with the id used for startForeground updates the foreground
                        // notification in place instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentItems || AudioCacheService.this.currentMap.isLoaded(uri) ) {
                        // The item keeps its entry, now marked CANCELLED. The pending set and the
                        // counter are cleaned up by the same rule as for DOWNLOADED.
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        boolean localDownloadFinished = currentItems || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        if (localDownloadFinished) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.appmaker.Taylor.Swift.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentItems || AudioCacheService.this.currentMap.isLoaded(uri) ) {
                        AudioCacheService.this.currentMap.setStatus(uri, CacheItem.Status.ERROR);
                        // A non-empty message from the downloader goes into the FILE extra of the
                        // ERROR broadcast, with no URI; without one, the plain error is sent.
                        final String errorMessage = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.appmaker.Taylor.Swift.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.appmaker.Taylor.Swift.extra.FILE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // As for DOWNLOADED, this is decided before the URI is removed from the
                        // pending set.
                        boolean localDownloadFinished = currentItems || AudioCacheService.this.isPending(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        if (localDownloadFinished) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy; the null checks in both keep it registered
     * at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // =================================================================================================
    // =================================================================================================
    // // service is starting

    @Override // Service
    public void onCreate() {
        super.onCreate();
        // Must be set before anything can send, since every broadcast helper and statusListener
        // use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

        // low-importance channel on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on, a notification needs a channel, and this id matches the
            // builder's. Creating a channel whose id already exists does not change the importance
            // it was first created with.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally leaves a map here. A null or EMPTY_MAP is replaced with a
        // fresh map before listeners are attached.
        if( this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY_MAP) {
            this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapListener );
        }
        // The status listener is attached only now, because it sends through broadcastManager,
        // which is null before onCreate.
        this.currentMap.statusListener = this.statusListener;

        if( this.downloaderReceiver == null ) {
            final IntentFilter downloaderFilter = new IntentFilter("com.appmaker.Taylor.Swift.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.appmaker.Taylor.Swift.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.appmaker.Taylor.Swift.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.appmaker.Taylor.Swift.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.appmaker.Taylor.Swift.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if the filter lists each of the intent's categories.
            // The broadcasts sent here add CATEGORY_DEFAULT, so every filter lists it too.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
        }

        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.appmaker.Taylor.Swift.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Names are reset when the receivers are registered, so no save or load counts as
                // running for a new instance.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.appmaker.Taylor.Swift.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.appmaker.Taylor.Swift.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
        }
    }

    @Override // Service
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance does not receive that
        // save's result.
        if( this.downloaderReceiver != null ) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs before currentMap is cleared, because startSaver needs the map. It may start the
        // saver service as this instance's last act.
        this.saveIfChanged();

        if (this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.fileDeletionListener = null;
        }
        // Listeners are detached because the map can stay in the static registry and would
        // otherwise call into this destroyed service. The null makes later getters return their
        // defaults.
        this.currentMap = null;
        super.onDestroy();
    }

    @Override // Service
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    // =================================================================================================
    // =================================================================================================
    // // Service handler dispatch

    @Override // Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Precondition: the intent and its action are not null. The checks are separate ifs, but
        // their strings differ, so at most one branch runs.
        String action = intent.getAction();

        if (action.equals("com.appmaker.Taylor.Swift.AudioCache.action.START")) {
            // service started -- nothing is triggered here
        }

        if (action.equals("com.appmaker.Taylor.Swift.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
            // Without a name the current file is used. If there is none either, an empty or null
            // name reaches startSaver, which ignores it.
            if ((filename == null || filename.length() == 0) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                // default -- fall back to the current file if we do not have a name param
                filename = this.currentFileName;
            }
            // save unless ONLY_IF_CHANGED is set and nothing has changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED a save runs even if nothing changed, though a save already
            // running for the same name still blocks it. The current map is saved under the given
            // name even when that name is not the current file.
            if (!onlyIfChanged || hasChanges()) {
                saveCurrentMap(filename);
            }
        }

        if (action.equals("com.appmaker.Taylor.Swift.AudioCache.action.LOAD_CACHE")) {
            // load the specified cache, defaulting to the current file
            String filename = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                // default -- fall back to the current file if we do not have a name param
                filename = this.currentFileName;
            }
            // Same defaulting as for saving; a load already running for that name makes this a
            // no-op.
            this.startLoader(filename);
        }

        if (action.equals("com.appmaker.Taylor.Swift.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        if (action.equals("com.appmaker.Taylor.Swift.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.appmaker.Taylor.Swift.extra.AUTOPLAY_INTENT");
            // A missing OVERWRITE means the cache check runs. The sender is not told the result of
            // download.
            this.download( from, overwrite, autoPlay, playIntent );
        }

        if (action.equals("com.appmaker.Taylor.Swift.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.appmaker.Taylor.Swift.extra.FROM_URI");
            // The result is not reported back; a failed or skipped delete sends no broadcast from
            // here.
            this.deleteCachedFile(from);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start requests are pending.
        return Service.START_NOT_STICKY;
    }

}
