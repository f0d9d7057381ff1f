/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread. It reports each outcome through local broadcasts and stores a status, both in a volatile
 * field and in shared preferences, that other components read through the static helpers. A load
 * reads a file through a loader, checks its age, passes the playlist to AudioService and keeps it
 * as the static current playlist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's metadata, and can go on to save it. A cancel acts in onStartCommand,
 * before queuing, by setting a flag and cancelling the active loader or expander.
 */
package com.renverix.Taylor.Swift;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611733451_c5f11b5a6d_PlaylistManager extends IntentService {
	/**
	 * Prefixes the action names, the extra names and the preferences file name, so changing it
	 * changes the strings that senders and receivers must match.
	 */
	private static final String PACKAGE_NAME = "example.musicapp.Taylor.Swift";
	private static final String PREFS_FILE = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager";
	/**
	 * Preference key under which setStatus stores the enum name and readStatus reads it back.
	 */
	private static final String STATUS = "STATUS";

	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =  PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =  PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	public static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String ACTION_ERROR = PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.broadcast.ERROR";	
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * Holds a long age limit in milliseconds. A value of 0 or less turns the staleness check off,
	 * and onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";		
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";		
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance between requests; expand and save read it, while
	 * load and expand replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Audioplayer_1611733451_c5f11b5a6d_PlaylistManager() {
		super("Audioplayer_1611733451_c5f11b5a6d_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, so the file is accepted whatever its saved timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		intent.putExtra(EXTRA_MAX_AGE, 0L);		
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read. A
	 * cancelled load that does not throw leaves the status unchanged; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before load starts, so onStartCommand or onDestroy can mark it
		// cancelled while it reads.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					long age = now - playlistStore.savedTimeMillis;
					// With maxAge of one day, a file stamped 25 hours earlier gives an age above maxAge
					// and is STALE. A timestamp later than now gives an age below 0 and is also STALE.
					// A maxAge of 0 or less skips the age check.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}	
				} else if (playlistStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}

	/**
	 * The field feeds broadcasts and onDestroy, and the preference copy lets other components see
	 * the state through readStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.STATUS, status);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values come from putStatus as enum
	 * names, so valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, s.name()); 
				// commit writes synchronously, so the status is stored before the caller sends its
				// broadcast.
				editor.commit();
			}
		}
	}
		
	/**
	 * The status name lets one ACTION_ERROR receiver tell cancellation from failure. The filename
	 * and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast (String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
		broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);			
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
		broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);			
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the stored status, so they reflect the last value written by any instance
	 * of this service, including one that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, playlistStore holds the saver and is left to finish;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sends 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);	
					return;					
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist that did load is still
				// reported as CANCELLED_LOADING through ACTION_ERROR once any cancel flag is set.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);						
				} else if (playlist != null) {
					if (playlist != null) {
						// AudioService is told first; then currentPlaylist is replaced and the
						// broadcast carries the filename and the new playlist id.
						AudioService.onPlaylistLoaded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Nothing was loaded; the status tells the receiver why.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);																
					broadcastManager.sendBroadcast(broadcastIntent);					
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				// Set before checking for a current playlist, so when none exists the status ends
				// as ERROR_EXPANDING and the error broadcast has no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist != null) {				
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still follows the extra
					// here, and savePlaylist then rejects it with ERROR_SAVING.
					boolean doSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this request ran stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before tracks are added, so a cancel arriving
							// during addTracks or build can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);															
								// Carries the original metadata over so the expanded playlist
								// keeps its description, sort order, category and repeat mode.
								playlistExpander.description = playlist.description;
								playlistExpander.sortOrder = playlist.sortOrder;
								playlistExpander.category = playlist.category;
								playlistExpander.repeatMode = playlist.repeatMode;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();								
							}
						}
					}
					// As with loading, cancellation wins over a built result and is reported as
					// CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);						
							broadcastManager.sendBroadcast(broadcastIntent);							
						}												
						// Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (doSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					sendErrorBroadcast(null, null);											
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist ends in ERROR_SAVING and
				// ACTION_ERROR.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancellation has already occurred in the onStartCommand method below.
			}			
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
	 * IOException, it falls through to ERROR_SAVING and an error broadcast with the filename. A
	 * successful save returns early after the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {										
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a saver, which is why onDestroy's SAVING check leaves
			// it alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Matches the start of the action names, not the extra names, which use the shorter
	 * ".PlaylistManager.extra." prefix.
	 */
	public static String getPrefix() {
		return Audioplayer_1611733451_c5f11b5a6d_PlaylistManager.PACKAGE_NAME + ".Audioplayer_1611733451_c5f11b5a6d.PlaylistManager.";
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each start request arrives, before
		// IntentService queues it. A cancel therefore reaches the work in progress at once instead
		// of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf asks the service to stop; onDestroy then repeats the cancellation for any
			// loader or expander still pending or running.
			stopSelf();
		}		
        // The cancel intent is still passed on, so it is queued and reaches onHandleIntent, which
        // does nothing further with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
