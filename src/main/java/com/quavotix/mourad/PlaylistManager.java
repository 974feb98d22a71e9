package com.quavotix.mourad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach work already running. Status is stored in
 * SharedPreferences so the static is...() checks can read it without an instance.
 */
public class PlaylistManager extends IntentService {
	// Static
	private static Playlist loadedPlaylist; // static for easy access from other objects

	// Members
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. It is never
	 * reset, so once a cancel arrives, every later intent handled by this instance sees it.
	 */
	private volatile boolean cancelled; // volatile for thread safety
	private LocalBroadcastManager broadcaster;


	// ===========================================
	// Constants
	// ===========================================
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	public static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1615554500_6fbdbe2c1d.PlaylistManager";

	// Intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// Intent broadcast actions (sent via the LocalBroadcastManager)
	protected static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast." + "ERROR";
	protected static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast." + "PLAYLIST_SAVED";
	protected static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_LOADED";
	protected static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED";

	// Intent extra keys
	public static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	// Constructor
	public PlaylistManager() {
		super(PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent that makes this service load the given playlist filename
	 * into memory. Android will call {@link #onHandleIntent(Intent)} in a worker
	 * thread and the service will terminate by itself.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 -> playlists are never considered stale
		return intent;
	}

	/**
	 * Loads a playlist from file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus errorStatus;

		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// Read file
				long currentTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// Returns null without changing the status. The caller tells cancellation apart by
				// checking isCancelled() itself.
				if (fileLoader.isCancelled() || (fileLoader.state == Playlist.PlaylistFile.LoadState.FAILED)) {
					return playlist;
				}

				// See how old the playlist file is
				long plFileAge = currentTime - fileLoader.timestamp;
				// A negative age (file timestamp in the future) also counts as stale. For example,
				// with a 86,400,000 ms limit, a file written 25 h ago has an age of 90,000,000 and
				// is stale. A stale file yields a null playlist with status STALE.
				if (maxAgeMilliSecs > 0 && (plFileAge < 0 || plFileAge > maxAgeMilliSecs)) {
					// Playlist file is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					// Create new Playlist object on top of the playlist loader
					playlist = new Playlist(fileLoader, this);

					setStatus(PlaylistStatus.FRESH);

					// The audio service is told before onHandleIntent stores loadedPlaylist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist); // update audio service with the new playlist
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// File doesn't exist or not a file but a directory
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Set error status
			setStatus(errorStatus);
		}

		return playlist;
	}


	// ===========================================
	// Static methods
	// ===========================================

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(PREF_STATUS)) {
				// The stored string must be a PlaylistStatus name, because valueOf throws
				// IllegalArgumentException for any other value.
				status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Every ACTION_* and BROADCAST_ACTION_* string is built from this. Static initializers call
	 * it, so it must not depend on instance state.
	 */
	static public String getActionPrefix() {
		return "com.example.audioplayer.Audioplayer_1615554500_6fbdbe2c1d.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, filename); // write playlist file
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; // no error - broadcast message has been sent, so return here
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Set error status and broadcast error message
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves broadcasts from this instance. The persisted copy serves readStatus()
	 * callers elsewhere.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus); // persist status
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent(); // create empty Intent
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent); // actually broadcast it
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(); // create empty Intent
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers must call setStatus() with the error before
		// broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent); // actually broadcast it
	}


	// ===========================================
	// Getters / Setters
	// ===========================================

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Checks if the PlaylistManager is _expanding_ a playlist.
	 *
	 * @return true if the PlaylistManager is still expanding - false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the PlaylistManager is _loading_ a playlist or _expanding_ it.
	 *
	 * @return true if the PlaylistManager is still busy loading or expanding - false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the PlaylistManager is _saving_ or _expanding_ a playlist.
	 *
	 * @return true if the PlaylistManager is still busy saving or expanding - false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// ===========================================
	// Overridden Android methods
	// ===========================================

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A file loader that is saving is left untouched. Only loading or expanding that is pending or
	 * running gets cancelled.
	 */
	@Override
	public void onDestroy() {
		// When the service gets destroyed, interrupt any loading or expanding action
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.state == Playlist.PlaylistFile.LoadState.PENDING || fileLoader.state == Playlist.PlaylistFile.LoadState.RUNNING) {
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			PlaylistStatus errorStatus;

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load playlist ===================================================
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent pass 0, which skips the age check. Other load
				// intents default to 24 h.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// File name should not be null. If it is, something is wrong so we should broadcast an error
				if (filename == null || "".equals(filename)) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						errorStatus = PlaylistStatus.CANCELLED_LOADING;
					} else if (playlist != null) {
						// Broadcast that the playlist has been loaded
						Intent broadcastIntent = new Intent(); // create empty Intent
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent); // actually broadcast it. Use the LocalBroadcastManager to send it locally only
						return;
					} else {
						// Broadcast that the playlist file has NOT been loaded
						Intent broadcastIntent = new Intent(); // create empty Intent
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is the one loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // status contains the error description
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent); // actually broadcast it. Use the LocalBroadcastManager to send it locally only
						return;
					}
				}

				// There was an error -> broadcast it
				setStatus(errorStatus);
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist ===================================================
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot, so a concurrent setLoadedPlaylist() does not change the
				// playlist mid-expand.
				final Playlist originalPlaylist = loadedPlaylist;

				if (originalPlaylist != null) {
					final String originalPlaylistID = originalPlaylist.id;

					// Get optional parameters
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, then
					// savePlaylist rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.imageUri = originalPlaylist.imageUri;
								expander.version = originalPlaylist.version;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build(); // assemble expanded playlist
							}
						}
					}

					// Checked after build(), so a cancelled expand never replaces loadedPlaylist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Expand successful -> notify the audio service
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast that the playlist has been expanded
						Intent broadcastIntent = new Intent(); // create empty Intent
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getLoadedPlaylist()
						// get the expanded playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent); // Use the LocalBroadcastManager to send it locally only

						// Save playlist to file now if required
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						// There was an error -> broadcast it
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
					return;
				}

				// No playlist loaded -> broadcast the error
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist to file ===================================================
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is loaded right now. If none is loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The CANCEL intent is still queued through super and is ignored in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag for in-progress work to stop
				cancelled = true;

				// Cancel loading if requested
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				// Cancel expanding if requested
				if (expander != null) {
					expander.cancel();
				}

				// Let service terminate by calling stopSelf
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
