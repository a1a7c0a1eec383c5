/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast carrying a status name,
 * filename or playlist id. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll progress through the static read
 * helpers. A loaded or expanded playlist is kept in a static field that later expand and save
 * requests read, so they depend on an earlier load, expand or setLastPlaylist call in the same
 * process. A cancel action arrives through onStartCommand on the main thread and flags the loader
 * and expander that the worker thread is using.
 */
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
 * An IntentService subclass for handling asynchronous playlist requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1598612619_ebcef02bfc_PlaylistManager extends IntentService {
	/**
	 * Base string for the action names, the broadcast names and the status preferences file name;
	 * getActionPrefix exposes it with a trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.LorriTix.Audioplayer_1598612619_ebcef02bfc.PlaylistManager";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX +".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX +".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX +".action.SAVE";
	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect at once instead of
	 * waiting behind the running request.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX +".action.CANCEL";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX +".broadcast";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX +".ERROR";

    /**
     * The preferences file is named after the action prefix, and its single key holds the name of
     * the latest status.
     */
    private static final String STATUS_PREFS = ACTION_PREFIX;
    private static final String STATUS_PREF_KEY = "STATUS";

	// Extras/params
	private static final String EXTRA_FILENAME = "com.LorriTix.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; a load intent without it uses one day, while createLoadIntent stores 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LorriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras hold array resource ids, read with a default of 0 and passed to
	 * Resources.getStringArray, so an expand intent needs all four set.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.LorriTix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LorriTix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.LorriTix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.LorriTix.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static so it outlives each service instance; an IntentService stops once its queue drains,
     * and the next request still reads this value.
     */
    private static Playlist lastPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once a cancel intent sets it, it stays set for the rest of this service instance, so later
	 * load and expand requests in the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }
    static Playlist getLastPlaylist() { return lastPlaylist; }
        
    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * A running save is left alone so the file is not cut short; otherwise a loading or saving
	 * loader is marked cancelled and a pending or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Interrupt running file operations unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

       	if (expander != null) {
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so the flags set here reach work
    	// already running in onHandleIntent; the cancel intent is still passed to super and
    	// queued, where it does nothing.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Interrupt as many ops as possible via the methods provided.
			if ( loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();
    		stopSelf();
    	}

    	return super.onStartCommand(intent, flags, startId);
    }
    
	public Audioplayer_1598612619_ebcef02bfc_PlaylistManager() {
		super("Audioplayer_1598612619_ebcef02bfc_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once with ERROR_LOADING, without any load
				// attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked only after the load returns, so a cancel during loading
				// reports CANCELLED_LOADING even if a playlist was read, replacing the status
				// loadPlaylist set and leaving lastPlaylist unchanged.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
        			return;
				}
				// The not-loaded broadcast carries the status loadPlaylist set, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
				else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver that reacts by sending an expand
					// or save intent finds this playlist.
					lastPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					// Also broadcast a public id.
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
        	}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Only the last playlist can be expanded.
				Playlist pl = lastPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistID = pl.id;
				int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test and can enable saving; savePlaylist then
				// rejects it with ERROR_SAVING.
				if (!"".equals(filename)) saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else if (pl != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null) {
							// The four arrays go to addTracks side by side, and build yields the
							// expanded playlist that replaces the source one.
							String[] files = r.getStringArray(filesResourceID);
							String[] titles = r.getStringArray(titlesResourceID);
							String[] descriptions = r.getStringArray(descriptionsResourceID);
							String[] trackTypes = r.getStringArray(trackTypesResourceID);
							expander.description = pl.description;
							expander.artist = pl.artist;
							expander.genre = pl.genre;
							expander.artwork = pl.artwork;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel from onStartCommand or onDestroy during addTracks shows up here through
				// the expander rather than through the cancelled flag.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
        			return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
        			// AudioService is told first, then receivers, and the optional save then runs
        			// on this same worker thread.
        			AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Save failures are reported by savePlaylist itself as ERROR_SAVING with the
					// filename.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; a null playlist or missing
				// filename yields ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the loader ends neither cancelled nor failed and the file is
	 * young enough; every other path returns null, mostly with a status already set. The loader is
	 * kept in the field so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the status is STALE and null is
					// returned. A negative age, a timestamp after now, is stale too; a max age of
					// 0 or less skips the test.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set before the write so onDestroy sees SAVING and leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Each status change is kept in memory for the broadcasts and also committed to preferences
	 * for the static readers.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		putStatus(STATUS_PREF_KEY, stat);
	}
	
	private void putStatus(String key, PlaylistStatus stat) {
		SharedPreferences statusPrefs = this.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (statusPrefs != null) {
    		SharedPreferences.Editor e = statusPrefs.edit();
    		if (e != null) {
    			e.putString(key, stat.name());
    			// commit writes synchronously, which holds up only the worker thread, since each
    			// setStatus call runs in onHandleIntent or the helpers it calls.
    			e.commit();
    		}
    	}
	}

	/**
	 * Reads the last committed status, from any instance; UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = c.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    	if (statusPrefs != null && statusPrefs.contains(STATUS_PREF_KEY)) {
    		status = PlaylistStatus.valueOf(statusPrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks report the last recorded step, so EXPANDING or LOADING stays true until that
	 * request records another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Builds an explicit LOAD intent aimed at this service class, so the action needs no manifest
     * match.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1598612619_ebcef02bfc_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Always carries the current status name, which tells receivers which step failed or was
	 * cancelled; filename and playlist id are added only when non-null, so receivers must allow
	 * either to be absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The trailing dot matches how the action and broadcast names are joined to the prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX + "."; }
}
