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
 * Manages the playlist, both in terms of loading, creating (expanding) and saving the playlist as well as
 * giving intermittent status updates to interested parties.
 */
public class Audioplayer_1598611734_8a4a54d590_PlaylistManager extends IntentService {

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Get/set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Static, so the playlist outlives any one service instance and other classes in the
		// package can read it without binding.
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	/**
	 * The current status, initially unknown.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The PlaylistLoader used for io work, or null if not saving/loading.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The PlaylisExpander used for playlist expansion work, or null if not expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
    
	/**
	 * Wether or not this service was cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Object use to send intent broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Returns the prefix used for sub-actions.
	 */
	public static String getActionPrefix(){
		// Every action and broadcast name in this class starts with this prefix.
		return "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.";
	}
	
	/**
	 * The name of the preferences used by the PlaylistManager.
	 */
	public static final String PLAYLIST_MANAGER_PREFERENCE_FILE_KEY = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager";
    
	/**
	 * action to load an existing playlist from file. Note: no expansion takes place, so if the playlist
	 * does not have all the necessary fields for playing the contained media files, it can't be played.
	 */
	public static final String ACTION_LOAD = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.action.LOAD";

	/**
	 * Extra (string) with the name of the playlist file. Required for ACTION_LOAD and ACTION_SAVE;
	 * if not set, an error is broadcast.
	 */
	public static final String EXTRA_FILENAME = "com.LorriTix.PlaylistManager.extra.FILENAME";

	/**
	 * Optional extra for ACTION_LOAD (long). If zero or less, the playlist will *always* be loaded.
	 * If set and the playlist (file) timestamp is older than the current timestamp minus the given amount of 
	 * milliseconds, the actual playlist will not be loaded. Default maximum age is one Day.
	 */
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.LorriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Broadcast that the playlist has been loaded successfully.
	 */
	public static final String BROADCAST_LOADED = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
	/**
	 * Broadcast id/name of the plyalist that was loaded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.LorriTix.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Broadcast that the playlist could NOT be loaded.
	 */
	public static final String BROADCAST_NOT_LOADED = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast that the playlist was expanded.
	 */
	public static final String BROADCAST_EXPANDED = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action to expand the playlist with the given expansion arrays (must be set!). Optionally, save right after expansion.
	 */
	public static final String ACTION_EXPAND = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.action.EXPAND";

	/**
	 * Optional extra for ACTION_EXPAND (boolean). If set (true) the expanded playlist will be saved right after expanding. 
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LorriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Required extra for ACTION_EXPAND: this is the resource id of the file names String array that must be given in
	 * order to expand the current playlist with the correct file names.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.LorriTix.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Required extra for ACTION_EXPAND: this is the resource id of the titles String array that must be given in
	 * order to expand the current playlist with the correct title names.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.LorriTix.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Required extra for ACTION_EXPAND: this is the resource id of the descriptions String array that must be given in
	 * order to expand the current playlist with the correct descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LorriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra for ACTION_EXPAND: this is the resource id of the track types String array that must be given in
	 * order to expand the current playlist with the correct track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.LorriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Action to save the current playlist to the file given by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.action.SAVE";
    
	/**
	 * Broadcast that the playlist was saved.
	 */
	public static final String BROADCAST_SAVED = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
	/**
	 * Broadcast that an error occurred or an operation was cancelled.
	 */
	public static final String BROADCAST_ERROR = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.broadcast.ERROR";

	/**
	 * ACTION_CANCEL cancels playlist loading/saving/expanding.
	 */
	public static final String ACTION_CANCEL = "com.LorriTix.Audioplayer_1598611734_8a4a54d590.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast status.
	 */
	public static final String EXTRA_STATUS = "com.LorriTix.PlaylistManager.extra.STATUS";

 	/**
 	 * Ctor.
 	 */
 	public Audioplayer_1598611734_8a4a54d590_PlaylistManager() {
 		// IntentService uses this name for its worker thread.
 		super(Audioplayer_1598611734_8a4a54d590_PlaylistManager.class.getSimpleName());
 	}

 	/**
 	 * onCreate called by Android.
 	 */
 	@Override
 	public void onCreate() {
 		super.onCreate();
 		// Attach broadcast manager
 		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
 	}

 	/**
 	 * Called by Android.
 	 */
 	@Override
 	public void onDestroy() {
 		// A save in progress is left to finish; only a load is marked cancelled.
 		if (this.status != PlaylistStatus.SAVING){
 			if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
 				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
 		}

 		// An expander that has already finished or been cancelled is not touched.
 		if (this.expander != null && ( this.expander.isPending() || this.expander.isRunning())){
 			expander.cancel();
 		}

 		super.onDestroy();
 	}

 	/**
 	 * Called by Android; handles ACTION_CANCEL right away.
 	 */
 	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {

 		// This runs on the main thread, while onHandleIntent runs queued intents one at a time on
 		// the worker thread. Handling cancel here lets it act at once instead of waiting behind
 		// the running job. The fields are volatile so the worker thread sees the change.
 		if (intent != null) {
 			String action = intent.getAction();
 			if (ACTION_CANCEL.equals(action)) {
 				cancelled = true;
 				if (this.loader != null)
 					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
 				if (this.expander != null)
 					this.expander.cancel();
 				stopSelf();
 			}
 			// The cancel intent is still queued, and onHandleIntent ignores it.
 			return super.onStartCommand(intent, flags, startId);
 		} else {
 			return super.onStartCommand(intent, flags, startId);
 		}
 	}
 	
 	/**
 	 * Handles the load, expand and save actions.
 	 */
 	@Override
 	protected void onHandleIntent(Intent intent) {

 		if (intent != null) {
 			final String action = intent.getAction();
 			if (ACTION_LOAD.equals(action)) {
 				// Load the playlist from the given filename
 				setStatus(PlaylistStatus.LOADING);
 				String filename = intent.getStringExtra(EXTRA_FILENAME);
 				// The default max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day.
 				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
 				// A missing or empty filename fails at once, and the error broadcast then carries
 				// no filename.
 				if (filename == null || "".equals(filename)) {
 					setStatus(PlaylistStatus.ERROR_LOADING);
 					broadcastError(filename, null);
 				} else {
 					Playlist p = loadPlaylist(filename, maxage);
 					
 					// Cancellation is checked after the load, so a cancel wins even if a playlist
 					// was read.
 					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
 							|| (this.expander != null && this.expander.isCancelled())){
 						setStatus(PlaylistStatus.CANCELLED_LOADING);
 						broadcastError(filename, null);
 					}
 					else if (p != null) {
 						// Indicate success by setting the playlist. 
 						if (p != null)
 						{
 							Intent loadIntent = new Intent();
 							loadIntent.setAction(BROADCAST_LOADED);
 							loadIntent.addCategory(Intent.CATEGORY_DEFAULT );
 							// The playlist is set before the broadcast goes out, so receivers see
 							// the new playlist.
 							currentPlaylist = p;
			                loadIntent.putExtra(EXTRA_FILENAME, filename);
			                loadIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			                broadcastManager.sendBroadcast(loadIntent);
 						}
 					} else {
 						// Reached with status STALE, NOT_FOUND or ERROR_LOADING.
 						Intent loadIntent = new Intent();
 						loadIntent.setAction(BROADCAST_NOT_LOADED);
 						loadIntent.addCategory(Intent.CATEGORY_DEFAULT );
 						// Include current status
 						loadIntent.putExtra(EXTRA_STATUS, this.status.name());
 						loadIntent.putExtra(EXTRA_FILENAME, filename);
 						broadcastManager.sendBroadcast(loadIntent);
 					}
 				}
 			}
 			else if (ACTION_EXPAND.equals(action)) {
 				setStatus(PlaylistStatus.EXPANDING);

 				// Takes a snapshot of the shared playlist so the rest of this action uses a single
 				// instance.
 				Playlist p = currentPlaylist;
 				// There is nothing to expand, so neither a filename nor an id can be reported.
 				if (p == null) {
 					setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, null);
 					return;
 				}
 				String playlistId = p.id;
 				
 				Playlist expanded = null;
 				
 				// These are all required. No music files, no fun.
 				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 				// A missing extra gives id 0, which Resources.getStringArray rejects with
 				// NotFoundException.
 				int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 				int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
 				
 				// Save the playlist?
 				String filename = intent.getStringExtra(EXTRA_FILENAME);
 				// With the flag set and no filename at all, the save is still attempted, and
 				// savePlaylist then reports ERROR_SAVING.
 				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
 				
 				// A cancel received before the job started skips expansion entirely.
 				if ( this.cancelled ){
 					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 					broadcastError(null,p.id);
 					return;
 				}
 				else if (p != null) {
 					Resources r = this.getResources();
 					if (r != null) {
 						// The expander is kept in a field so onStartCommand and onDestroy can
 						// cancel it.
 						this.expander = new Playlist.PlaylistExpander (p.id, p.title);
 						if (expander != null) {
 							
 							String[] fileNames = r.getStringArray(fileResId);
 							String[] trackTitles = r.getStringArray( titleResId);
 							String[] trackDescriptions = r.getStringArray(descriptionResId);
 							String[] trackTypes = r.getStringArray(trackTypesResId);
 							// copy some fields of the original playlist
 							expander.title = p.title;
 							expander.description = p.description;
 							expander.artist = p.artist;
 							expander.artwork = p.artwork;
 							
 							expanded = expander.addTracks( fileNames, trackTitles, trackDescriptions, trackTypes).build();
 						}
 					}	
 				}
 				
 				// Cancellation takes precedence over any expansion result.
 				if (this.expander != null && this.expander.isCancelled()){
 					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 					broadcastError(null, playlistId);
 				}
 				else if (expanded != null) {
 					setStatus(PlaylistStatus.EXPANDED);
 					
 					// Update the service
 					AudioService.onPlaylistExpanded(expanded);
                     
 					// Indicate success by setting the new playlist
 					if (expanded != null) {
 						Intent expandIntent = new Intent();
 						expandIntent.setAction(BROADCAST_EXPANDED);
 						expandIntent.addCategory(Intent.CATEGORY_DEFAULT );
 		                // The expanded playlist replaces the current one before listeners hear of
 		                // it.
 		                currentPlaylist = expanded;
		        		expandIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		        		broadcastManager.sendBroadcast(expandIntent);
 					}
                    
 					// The save runs after the EXPANDED broadcast, so listeners get EXPANDED before
 					// SAVED or ERROR.
 					if (save){
 						savePlaylist(expanded, filename);
 					}
 				} else {
 					setStatus(PlaylistStatus.ERROR_EXPANDING);
 					broadcastError(null, playlistId);
 				}
 			} else if (ACTION_SAVE.equals(action)) {
 				// savePlaylist sets SAVING again after checking its arguments.
 				setStatus(PlaylistStatus.SAVING);
                
 				Playlist p = currentPlaylist;
 				String filename = intent.getStringExtra(EXTRA_FILENAME);
                
 				// A null playlist or filename ends in ERROR_SAVING and an error broadcast.
 				savePlaylist(p, filename);
 			} else if (ACTION_CANCEL.equals(action)) {
 				// Cancelling is handled in onStartCommand()
 			}
 		}
 	}

 	/**
 	 * Loads the playlist from the given file name.
 	 * 
 	 * @param fileName the filename to read from.
 	 * @param maxAgeInMilliSecs the maximum age of the file; zero or less disables the check.
 	 * @return null in case of errors, or the playlist.
 	 */
 	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {

 		Playlist playlist = null;
 		// Create the loader object
 		this.loader = new Playlist.PlaylistLoader();
 		if (this.loader != null) {
 			try {
 				// The time is taken before the load, so age is measured from when the request
 				// started.
 				final long timeStamp =  System.currentTimeMillis();
 				this.loader.load(this, fileName);
 				// A cancelled load leaves the status as it was and returns null.
 				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
 					
 					// Modification date check; a max age of zero or less disables it
 					long age = timeStamp - this.loader.timestamp;
 					// For example, with a max age of 86,400,000 and a file written 3,600,000 ms
 					// earlier, the age is 3,600,000 and the playlist is fresh. A negative age,
 					// meaning the file timestamp is in the future, counts as stale unless the
 					// check is disabled.
 					if ((maxAgeInMilliSecs) <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
 						
 						// The audio service is told only about a fresh playlist.
 						playlist = this.loader.getPlaylist(this);
 						this.setStatus(PlaylistStatus.FRESH);
 						// Also initialize the audio service
 						AudioService.onPlaylistLoaded( playlist);
 					}
 					else{
 						this.setStatus(PlaylistStatus.STALE);
 					}
 				} else if (this.loader.isFailed()) {
 					this.setStatus(PlaylistStatus.ERROR_LOADING);
 				}
 			} catch (FileNotFoundException e) {
 				// FileNotFoundException is a subclass of IOException, so it must be caught first.
 				this.setStatus(PlaylistStatus.NOT_FOUND);
 			} catch (IOException e) {
 				e.printStackTrace();
 				this.setStatus(PlaylistStatus.ERROR_LOADING);
 			} 
 		}

 		return playlist;
 	}
    
 	/**
 	 * Saves the playlist to the given fileName.
 	 */
 	private void savePlaylist(Playlist p, String fileName) {
 		// Invalid arguments fall through to the ERROR_SAVING path below.
 		if (p != null && fileName != null && !"".equals(fileName)) {
            
 			this.setStatus(PlaylistStatus.SAVING);
 			// The load loader is replaced. While the status is SAVING, onDestroy does not cancel
 			// this loader.
 			this.loader = new Playlist.PlaylistLoader( p);
 			if (this.loader != null) {
 				try {
 					this.loader.save(this, fileName);
                    
 					// Indicate success
 					this.setStatus(PlaylistStatus.SAVED);
 					this.broadcastSaved(fileName);
 					// Returning here skips the error path.
 					return;
 				} catch (IOException e) {
 					e.printStackTrace();
 				}
 			}
 		}

 		// Reached on invalid arguments or an IOException.
 		this.setStatus(PlaylistStatus.ERROR_SAVING);
 		broadcastError(fileName, null);
 	}

 	/**
 	 * Writes the given key/value pair into the PlaylistManager preferences.
 	 */
 	private void writeStatusPreference(String key, PlaylistStatus value) {
 		SharedPreferences preferenceFile = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        
 		if (preferenceFile != null) {
 			// Get the editor
 			SharedPreferences.Editor e = preferenceFile.edit();
 			if (e != null) {
 				// commit() below writes synchronously, so readStatus sees the value as soon as
 				// setStatus returns.
 				e.putString(key, value.name());
                
 				// Write to the file
 				e.commit();
 			}
 		}

 	}
 	
 	/**
 	 * The status is kept in the field for broadcasts and in preferences for the static readers
 	 * used by other components.
 	 */
 	private void setStatus(PlaylistStatus s){
 		status = s;
 		writeStatusPreference("STATUS", s);
 	}
 	
 	/**
 	 * Returns the PlaylistStatus as read from the shared preferences system.
	 *
 	 * @return the PlaylistStatus, or PlaylistStatus.UNKNOWN if the preferences did not contain a status,
	 *
	 * @param context used to read the shared preferences
 	 */
 	static PlaylistStatus readStatus( ContextWrapper context ) {
 		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
 		SharedPreferences preferenceFile = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);		
 		if (preferenceFile != null && preferenceFile.contains("STATUS")) {
 			// setStatus always stores name(), so valueOf gets a valid constant.
 			ret = PlaylistStatus.valueOf(preferenceFile.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
 		}	
 		return ret;
 	}

 	/**
 	 * Checks wether the playlist is in the process of expanding. 
	 *
	 * @param context used to read the shared preferences
	 *
 	 * @return true if it's at that stage, and false in any other case.
 	 */
 	static boolean isExpanding( ContextWrapper context ) {
 		// This reads the last persisted status. The value outlives the service, so it stays
 		// whatever was written last.
 		return readStatus(context) == PlaylistStatus.EXPANDING;
 	}

 	/**
 	 * Checks wether the playlist is in the process of loading or expanding.
	 *
	 * @param context used to read the shared preferences
	 *
 	 */
 	static boolean isLoadingOrExpanding( ContextWrapper context ) {
 		PlaylistStatus status = readStatus(context);
 		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 	}

 	/**
 	 * Checks wether the playlist is in the process of saving or expanding.
	 *
	 * @param context used to read the shared preferences
	 *
 	 */
 	static boolean isSavingOrExpanding(ContextWrapper context) {
 		PlaylistStatus status = readStatus(context);
 		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 	}
 	
 	/**
 	 * Creates an intent that can be used in order to load the specified playlist.
	 *
	 * @param c the context to use
	 * @param filename the filename to load the playlist from
	 *
 	 */
 	static Intent createLoadIntent ( Context c, String filename ){
		Intent serviceIntent = new Intent(
        		Audioplayer_1598611734_8a4a54d590_PlaylistManager.ACTION_LOAD, 
        		null, 
        		c, 
        		Audioplayer_1598611734_8a4a54d590_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// The literal must be a long. An int extra would not be found by getLongExtra, which would
		// then fall back to the one-day default. A value of 0 disables the age check.
		serviceIntent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0l);
		return serviceIntent;
 	}

 	private void broadcastSaved(final String fileName) {
 		Intent savedIntent = new Intent();
 		savedIntent.setAction(BROADCAST_SAVED);
 		savedIntent.addCategory(Intent.CATEGORY_DEFAULT );
 		// indicates the file name the playlist was just saved to
 		savedIntent.putExtra(EXTRA_FILENAME, fileName);  		
 		broadcastManager.sendBroadcast(savedIntent);
 	}


 	private void broadcastError(final String triggerFileName, final String playListId) {
 		Intent errorIntent = new Intent();
 		errorIntent.setAction(BROADCAST_ERROR);
 		errorIntent.addCategory(Intent.CATEGORY_DEFAULT );
 		// indicates the current status and, if known, the file name and playlist id
 		errorIntent.putExtra(EXTRA_STATUS, status.name());
 		if (triggerFileName != null)
 			errorIntent.putExtra(EXTRA_FILENAME, triggerFileName);  	
 		if  (playListId != null)
 			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playListId);  		
 		
 		broadcastManager.sendBroadcast(errorIntent);
 	}
 }
