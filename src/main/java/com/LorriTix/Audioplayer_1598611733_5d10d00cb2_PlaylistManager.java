/*
 * Loads, expands and saves a playlist on a worker thread, reporting each outcome through local
 * broadcasts and recording a status both in a field and in private shared preferences. LOAD,
 * EXPAND and SAVE intents are handled one at a time by onHandleIntent. A CANCEL intent is caught
 * earlier, in onStartCommand on the main thread, so it can flag the loader and expander while a
 * request is still running. The resulting playlist goes into a static field read through
 * getCurrentPlaylist, and EXPAND works on whatever that field holds, so it needs a playlist set by
 * an earlier LOAD or by setCurrentPlaylist. Static helpers read the stored status so other
 * components can query it without binding to the service.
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

import java.io.IOException;

public class Audioplayer_1598611733_5d10d00cb2_PlaylistManager extends IntentService {

    /**
     * Never cleared in this class, so once a cancel arrives every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;               //Set to true if cancel requested
    private volatile Playlist.PlaylistLoader loader;  //Object to load and/or save playlist
    private volatile Playlist.PlaylistExpander expander; //Object to expand playlist
    private LocalBroadcastManager broadcaster;        //Object used to broadcast notifications to rest of app
    private static Playlist currentPlaylist;          //Playlist currently loaded
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Static, so the playlist outlives each service instance and is shared with any caller in the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    public Audioplayer_1598611733_5d10d00cb2_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1598611733_5d10d00cb2_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader is flagged only while it is still loading or saving, by writing its state field
        // directly, which its isCancelled check then reports.
        if (status != PlaylistStatus.SAVING && loader != null) { //Don't signal cancellation to a
            // saving loader.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // An expander that has already finished or been cancelled is left alone.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.action.CANCEL".equals(action)) {
                // Checked by LOAD after loading and by EXPAND before building.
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

        // The CANCEL intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.LorriTix.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off expiry in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.LorriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null unless the loaded playlist is fresh, and leaves the reason in
                    // status: STALE, NOT_FOUND or ERROR_LOADING.
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a result: a playlist that did load is discarded if
                    // any of these three cancel signals is set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers reading getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.FILENAME", filename);
                            broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {                  //Could not load the playlist, probably because it does
                        // not exist, or is older than maxAgeMillisecs
                        final Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why nothing loaded, for example STALE
                        // when the file was too old or NOT_FOUND when it was missing.
                        broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.STATUS", status.name());
                        broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }
            } else if ("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Work on the playlist that was current when expanding started
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = current.id;
                    // Each id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra("com.LorriTix.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.LorriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.LorriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.LorriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.LorriTix.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.LorriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checking before the resources are read means a cancel already received skips
                    // all the expanding work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();

                        if(resources != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel it
                            // from the main thread while addTracks runs here.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                // Four arrays from resources, handed to addTracks in the same
                                // order.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source fields are copied from the current playlist so the
                                // expanded one keeps its origin.
                                expander.dir = current.sourceDir;
                                expander.name = current.sourceName;
                                expander.type = current.sourceType;
                                expander.key = current.sourceKey;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with loading, a cancel observed by the expander wins over any playlist it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }

                        // Saving comes after the EXPANDED broadcast, so a failed save sends an
                        // ERROR broadcast and sets ERROR_SAVING after receivers were already told
                        // of success.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.LorriTix.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }


    /**
     * Gives back a playlist only when the loader finished without cancel or failure and the file
     * is young enough; every other path returns null with status set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        final long loadedAt;          //Time when playlist was loaded
        Playlist playlist = null;     //The playlist

        //Don't expire reference playlist (zero maxAgeMillisecs)
        loader = new Playlist.PlaylistLoader();
        // The new loader goes into the field before loading starts, so a CANCEL arriving mid-load
        // can reach it.
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load began.
                loadedAt = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves status at LOADING here; the caller then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    playlist = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, a timestamp 3,600,000 ms before loadedAt gives an age of one
                    // hour, fresh under the one-day default; a timestamp after loadedAt gives a
                    // negative age, which counts as stale.
                    final long age = loadedAt - loader.timestamp;
                    // A maxAgeMillisecs of zero or less accepts any age, including a negative one.
                    if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (java.io.FileNotFoundException x) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException x) {
                x.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Replaces the loader field with a saving loader; status SAVING is set first so onDestroy will
     * not flag it cancelled mid-write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e1) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    e1.printStackTrace();
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * The field serves broadcasts and onDestroy in this instance, while the preference lets other
     * components read the status through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }


    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the request
                // carries on; it runs on the worker thread except when called from the main
                // thread.
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf would throw if the stored name
     * matched no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager", MODE_PRIVATE);
        return prefs == null || !prefs.contains("STATUS") ? PlaylistStatus.UNKNOWN :
                PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }


    /**
     * True only while the last stored status is EXPANDING; a request that ended in any other
     * status makes it false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Lets callers avoid starting a second load or expand while one is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Pairs SAVING with EXPANDING because EXPAND can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Passing 0 as the maximum age means the loaded playlist is never treated as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1598611733_5d10d00cb2_PlaylistManager.class);
        intent.putExtra("com.LorriTix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LorriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); //Don't expire original playlist.
        return intent;
    }


    /**
     * The common prefix of every action and broadcast string used by this service.
     */
    public static String getActionPrefix() {
        return "com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.";
    }


    private void broadcastSaved(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast_intent);
    }


    /**
     * Reads the status field, so callers set the status before calling; filename and playlist id
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.LorriTix.Audioplayer_1598611733_5d10d00cb2.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast_intent.putExtra("com.LorriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcast_intent);
    }
}
