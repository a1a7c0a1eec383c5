/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can query progress through
 * the static helpers without binding. Cancel requests are handled in onStartCommand on the main
 * thread: it sets volatile flags on the running loader or expander, and onHandleIntent checks them
 * once the work returns. The static current playlist is replaced after a successful load or
 * expand, and it is the source for expanding and saving.
 */
package com.LorriTix;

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

public class Audioplayer_1598611733_37a947e786_PlaylistManager
		extends IntentService {
	/**
	 * Returns the prefix of every action and broadcast name; extras use the different
	 * PREFIX_EXTRA.
	 */
	public static String getActionPrefix() {
		return PREFIX_MANAGER;
	}

	/**
	 * Falls back to UNKNOWN when the key was never written. The stored string always comes from
	 * setStatus as a constant's name, so valueOf maps it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, because that check runs only
	 * when the max age is greater than 0. Any stored playlist is then accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audioplayer_1598611733_37a947e786_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status persists until the next setStatus, so these checks report the last recorded step even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so the playlist is shared by every instance of this service and by callers in the
	 * same process.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1598611733_37a947e786_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String PREFIX_MANAGER = "com.LorriTix.Audioplayer_1598611733_37a947e786.PlaylistManager.";

	// Prefix of the extras
	private static final String PREFIX_EXTRA = "com.LorriTix.PlaylistManager.";

	// Actions for this Service
	// Load, expand and save a playlist
	public static final String ACTION_LOAD_PLAYLIST = PREFIX_MANAGER + "action.LOAD";

	public static final String ACTION_EXPAND_PLAYLIST = PREFIX_MANAGER + "action.EXPAND";

	public static final String ACTION_SAVE_PLAYLIST = PREFIX_MANAGER + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX_MANAGER + "action.CANCEL";
	// Broadcasts from this Service
	// Success and error broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_MANAGER + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_MANAGER + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_MANAGER + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent for every failure and cancellation; receivers tell them apart by
	 * STATUS_EXTRA.
	 */
	public static final String BROADCAST_ERROR = PREFIX_MANAGER + "broadcast.ERROR";

	// Local path (filename) of the playlist
	public static final String FILENAME_EXTRA = PREFIX_EXTRA
			+ "extra.FILENAME";
	// Resource ids of the string arrays with the files, titles,
	// descriptions and track types
	public static final String FILES_RES_ID_EXTRA = PREFIX_EXTRA
			+ "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = PREFIX_EXTRA
			+ "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = PREFIX_EXTRA
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = PREFIX_EXTRA
			+ "extra.TRACK_TYPES_RES_ID";
	// Save the expanded playlist to the file in FILENAME_EXTRA
	public static final String SAVE_AFTER_EXPANDING_EXTRA = PREFIX_EXTRA
			+ "extra.SAVE_AFTER_EXPANDING";
	// When loading, the maximum age in milliseconds of the stored playlist. Defaults to a day.
	public static final String MAX_AGE_EXTRA = PREFIX_EXTRA
			+ "extra.MAX_AGE_MILLISECS";
	// ID of the playlist
	public static final String PLAYLIST_ID_EXTRA = PREFIX_EXTRA
			+ "extra.PLAYLIST_ID";
	/**
	 * Carries status.name(); receivers can map it back with PlaylistStatus.valueOf.
	 */
	public static final String STATUS_EXTRA = PREFIX_EXTRA + "extra.STATUS";

	/**
	 * Key under which setStatus stores the status name and readStatus reads it.
	 */
	private static final String STATUS_PREF = "STATUS";

	// Persistent SharedPreferences name
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.LorriTix.Audioplayer_1598611733_37a947e786.PlaylistManager";

	// Currently active Playlist
	private static Playlist currentPlaylist;

	/**
	 * Created in onCreate, before any intent reaches onHandleIntent; every broadcast helper uses
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;

	// State of the running operation, also changed from onStartCommand()
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays true for the life of this instance, so later queued load or expand
	 * intents end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The name is passed to IntentService for its worker thread.
	 */
	public Audioplayer_1598611733_37a947e786_PlaylistManager() {
		super("Audioplayer_1598611733_37a947e786_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the recorded status is SAVING. A pending or
		// running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while another
	 * intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Load a playlist from a file
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 to
				// accept any age.
				long maxAgeMilliSecs = intent
						.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				// With a missing filename, the error broadcast carries no FILENAME_EXTRA, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliSecs);

					// Cancellation wins over a loaded playlist, so a cancelled load never becomes
					// the current playlist or sends PLAYLIST_LOADED.
					if (cancelled || (loader != null && (loader.isCancelled())) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (null != playlist) {
							broadcastLoadedPlaylist(playlist, filename);
						}

						return;
					}
					// Reached when loadPlaylist returned null: status is STALE, NOT_FOUND or
					// ERROR_LOADING. Receivers read it from STATUS_EXTRA.
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason that loadPlaylist recorded.
					playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(
							playlistNotLoadedIntent);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist result = null;
				Playlist current = getCurrentPlaylist();
				String id = null;

				if (current != null) {
					id = current.id;
					// Fill in the tracks of the current playlist from string array resources
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(
							TRACK_TYPES_RES_ID_EXTRA, 0);
					String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving requires the flag and a non-empty filename. A null filename passes
					// this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Only the id and title go to the constructor; the fields below copy
							// the rest of the metadata, so the expanded playlist keeps the current
							// one's description, image, author and link.
							expander = new Playlist.PlaylistExpander(current.id, current.title);

							if (expander != null) {
								String[] filenames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								expander.author = current.author;
								expander.link = current.link;
								// The four arrays are passed together to addTracks, and build
								// produces the new playlist.
								result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel from onStartCommand may have arrived while the tracks were being
					// added; this check drops the built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}

					// AudioService is notified before the current playlist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(result);

					if (result != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is set first because the extra below reads the id back from
						// currentPlaylist.
						setCurrentPlaylist(result);
						playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA,
								currentPlaylist.id);
						broadcastManager.sendBroadcast(
								playlistExpandedIntent);
					}

					// The save runs after the EXPANDED broadcast. The status then moves on to
					// SAVING and ends as SAVED or ERROR_SAVING, each with its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Save the current playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saves the static current playlist. A null playlist or an empty filename ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Actual cancellation handled in onStartCommand()
			}
		}
	}

	/**
	 * Sets the current playlist before reading its id into the extra.
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		Intent playlistLoadedIntent = new Intent();
		playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		playlistLoadedIntent.putExtra(FILENAME_EXTRA, filename);
		playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA,
				currentPlaylist.id);
		broadcastManager.sendBroadcast(playlistLoadedIntent);
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, and the status
	 * records which. The timestamp is taken before loading, so the load time does not count toward
	 * the age. Example: with a max age of one day (86,400,000 ms), a stored timestamp 90,000,000
	 * ms old gives an age above the limit, so the status is STALE. A stored timestamp later than
	 * now gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status stays LOADING here; onHandleIntent then records
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long ageMilliSecs = timestamp - loader.timestamp;
				if (maxAgeMilliSecs > 0
						&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(
							playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one that wraps the playlist, so a cancel during the save
	 * reaches this loader. Every path that does not return ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds this instance's broadcasts; the preference serves readStatus in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(STATUS_PREF, status);
	}

	private void saveStatusToPrefs(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it.
				edit.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent
				.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(
				playlistSavedIntent);
	}

	/**
	 * STATUS_EXTRA takes the current status, so callers call setStatus
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Filename and id are added only when non-null, so receivers must handle their absence.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
