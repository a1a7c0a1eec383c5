package com.LorriTix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598611733_5c44f18bb5_PlaylistManager extends IntentService {

	/**
	 * Status is kept in this preferences file so readStatus can answer from any context, even when
	 * no instance of the service is running.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.LorriTix.Audioplayer_1598611733_5c44f18bb5.PlaylistManager";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread in onStartCommand and polled by the worker. It is never cleared, so
	 * it stays set for the life of this service instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Shared by all instances. LOAD and EXPAND replace it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1598611733_5c44f18bb5_PlaylistManager() {
		super("Audioplayer_1598611733_5c44f18bb5_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a loader from a load, or one still loading or
		// saving outside SAVING status, is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status.
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Called when activity sends an intent to service via startService()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		// CANCEL is acted on here, on the main thread, because onHandleIntent takes one intent at
		// a time and would not reach it until the running job ends.
		if(intent != null) {
			action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
 		}
    	// The CANCEL intent is still queued for onHandleIntent, which ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs the LOAD, EXPAND and SAVE actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if(intent != null) {
			action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				Playlist playlist;
				String filename;
				long maxAgeMillisecs;

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename is left out of the error broadcast; an empty one is sent as is.
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				// Checked after loading, since a CANCEL can arrive while loadPlaylist runs.
				if(cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null) {
					if(playlist != null) {
						Intent broadcastIntent;

						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent;

					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why, as left by loadPlaylist, e.g. NOT_FOUND or STALE.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				Playlist original;
				Playlist playlist;
				String filename;
				boolean saveAfterExpanding = false;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String pid;

				setStatus(PlaylistStatus.EXPANDING);

				original = currentPlaylist;
				if(original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so error broadcasts can still name the playlist after currentPlaylist is
				// replaced.
				pid = original.id;
				// Missing ids default to 0, which is never a valid resource id, so all four must
				// be supplied.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still reads the flag; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if(!("".equals(filename))) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if(cancelRequested) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					Resources resources;

					playlist = null;
					resources = getResources();
					if(resources != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] typesStrings;

						// Assigned to the field before building so onStartCommand and onDestroy
						// can cancel it mid-build.
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if(expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							typesStrings = resources.getStringArray(trackTypesResId);
							// Metadata is copied from the original; only the tracks come from the
							// resource arrays.
							expander.description = original.description;
							expander.link = original.link;
							expander.imageUrl = original.imageUrl;
							expander.category = original.category;
							playlist = expander.addTracks(files, titles, descriptions, typesStrings).build();
						}
					}
				}

				// Catches a cancel that came in while tracks were being added.
				if((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pid);
					return;
				}
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent broadcastIntent;

						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving moves the status on from EXPANDED to SAVING, then SAVED or
					// ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else if(ACTION_SAVE.equals(action)) {
				Playlist playlist;
				String filename;

				setStatus(PlaylistStatus.SAVING);

				// May be null if nothing was loaded; savePlaylist then reports ERROR_SAVING.
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
 		}
  	}

  	/**
  	 * Returns null unless the file loads and passes the age check. The status records the outcome.
  	 */
  	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  		Playlist playlist = null;
  		Playlist.PlaylistLoader loader;

  		loader = this.loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now;

				// Taken before loading, so the age counts from when the request started.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isFailed()) {
					playlist = null;
					if(loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age;

					age = now - loader.timestamp;
					// Example: now 10,000, timestamp 4,000 and max age 5,000 give age 6,000, so
					// STALE. A negative age, from a timestamp ahead of the clock, is stale too. A
					// max age <= 0 skips the check.
					if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			playlist = null;
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Playlist.PlaylistLoader loader;

		if((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field so onDestroy finds it. Its SAVING status keeps onDestroy from
			// cancelling it.
			loader = this.loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on bad input or an IOException; success returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because the broadcasts read status after this call.
		status = newStatus;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;

		preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences;

		preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			// The stored value must be a PlaylistStatus name, or valueOf throws
			// IllegalArgumentException. An absent key gives UNKNOWN.
			if(preferences.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus;

		playlistStatus = readStatus(contextWrapper);
		return((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus;

		playlistStatus = readStatus(contextWrapper);
		return((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598611733_5c44f18bb5_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so any cached file loads. Leaving the extra out
		// would apply the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;

		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is always sent; filename and playlist id only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private static final String ACTION_PREFIX = "com.LorriTix.Audioplayer_1598611733_5c44f18bb5.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Action to instruct service to load the playlist, only if the cached file is
	 * not older than the given max age. A max age of 0 returns the cached file even
	 * if old. If no max age is given, one day is used. If the file is missing or too
	 * old, PLAYLIST_NOT_LOADED is broadcast.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to instruct service to expand the currently loaded playlist and replace
	 * it, broadcasting PLAYLIST_EXPANDED when done. If a filename is provided by
	 * EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING is set, the new playlist is saved
	 * to it.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to instruct service to save the currently loaded playlist to the 
	 * specified file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to instruct service to cancel all activities and stop self.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast telling a playlist was found at the FILENAME provided in the
	 * original LOAD intent's extra, and loaded. The FILENAME and the playlist's id
	 * are provided.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast telling the playlist for the FILENAME provided in the original
	 * LOAD intent's extra was not loaded. The STATUS tells why.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast telling a playlist was expanded, and gives Playlist's id.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast telling that specified playlist was successfully saved to FILENAME
	 * value as given in the original SAVE intent, and extra.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast telling an error occurred with settings provided.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * One of the values in the PlaylistStatus enum.
	 */
	public static final String EXTRA_STATUS = "com.LorriTix.PlaylistManager.extra.STATUS";

	/**
	 * Name of file containing playlist.
	 */
	public static final String EXTRA_FILENAME = "com.LorriTix.PlaylistManager.extra.FILENAME";

	/**
	 * Optional value given in load intent indicating the maximum age (in millisecs)
	 * read cached playlist may be before it is made invalid. If not provided, one
	 * day is used; if provided as <= 0, the age of the cache is not checked.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.LorriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";



	/**
	 * Sent in broadcasts with the id of the playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.LorriTix.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILES_RES_ID = "com.LorriTix.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.LorriTix.PlaylistManager.extra.TITLES_RES_ID";
 
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
