/*
 * Supplies the hooks AudioPlayerActivity asks for on one player screen. The load intent, the
 * action prefix and the current playlist all come from
 * Audioplayer_1598611733_5c44f18bb5_PlaylistManager, so the playlist is held there and not in this
 * activity. Each callback it creates keeps the activity, and the item where one is given, and
 * writes straight into the activity's fields. Item-info errors of two codes go to errorMessage.
 * Both track-info paths fill the six trackInfo fields, set trackInfoAvailable and end with
 * showDialog(2).
 */
package com.LorriTix;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598611733_5c44f18bb5_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598611733_5c44f18bb5 extends AudioPlayerActivity {
	/**
	 * Set only by ItemInfoListener.onError, and only for the no-network and file-not-found codes.
	 */
	String errorMessage;
	/**
	 * Null until TrackInfoCallback or NoTrackInfoCallback runs, since no other shown code assigns
	 * them.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
	/**
	 * Set true by both track-info callbacks; nothing shown here sets it back to false.
	 */
	boolean trackInfoAvailable;

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1598611733_5c44f18bb5_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audioplayer_1598611733_5c44f18bb5_PlaylistManager.getActionPrefix();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1598611733_5c44f18bb5_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1598611733_5c44f18bb5_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	ItemInfoFetcher.Listener createItemInfoListener(AudioItem item) {
		return new ItemInfoListener(this, item);
	}

	@Override
	ResultCallback createTrackInfoCallback(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createNoTrackInfoCallback(AudioItem item) {
		return new NoTrackInfoCallback(this, item);
	}

	@Override
	Runnable createTimeoutCallback() {
		return new TimeoutCallback(this);
	}

	@Override
	String[] getTrackInfo() {
		// A new array on each call, so writing into it leaves the fields alone; its slots run
		// title, artist, album, genre, comment, description.
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription};
	}

	/**
	 * Hands the item info, together with audioItem, back to its
	 * Audioplayer_1598611733_5c44f18bb5.
	 */
	static final class ItemInfoListener
			implements
			ItemInfoFetcher.Listener {

		ItemInfoListener(
				Audioplayer_1598611733_5c44f18bb5 activity, AudioItem item) {
			this.activity = activity;
			audioItem = item;
		}

		@Override
		public final void onError(String message, int code) {
			// Any other code is dropped, so errorMessage keeps whatever an earlier error left in
			// it.
			if (code == ItemInfoFetcher.ERROR_NO_NETWORK || code == ItemInfoFetcher.ERROR_FILE_NOT_FOUND) {
				activity.errorMessage = message;
			}
		}

		@Override
		public final void onItemInfo(ItemInfo itemInfo) {
			// The activity is passed in explicitly: this class is a static nested class with no
			// outer instance of its own.
			Audioplayer_1598611733_5c44f18bb5.handleItemInfo(activity, audioItem,
					itemInfo);
		}

		final Audioplayer_1598611733_5c44f18bb5 activity;
		final AudioItem audioItem;
	}

	static final class TrackInfoCallback
			implements
			ResultCallback {

		TrackInfoCallback(
				Audioplayer_1598611733_5c44f18bb5 activity, AudioItem item) {
			this.activity = activity;
			audioItem = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo) {
			// These two calls run first, before any field changes, for a null trackInfo as well as
			// a real one.
			activity.removeDialog(3);
			Audioplayer_1598611733_5c44f18bb5
					.clearPendingRequest(activity);
			// The title is taken from the playlist item, not from the metadata, so it is set even
			// when trackInfo is null.
			activity.trackInfoTitle = audioItem.title;

			// With no track info, artist, album and genre are set to empty strings, so values from a
			// previous track never remain.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoGenre = trackInfo.genre;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoGenre = "";
			}
			activity.trackInfoComment = "";
			activity.trackInfoDescription = audioItem.description;
			// applyTrackInfo runs before trackInfoAvailable becomes true, and refreshViews runs
			// after it, so refreshViews sees the flag set.
			Audioplayer_1598611733_5c44f18bb5
					.applyTrackInfo(activity);
			activity.trackInfoAvailable = true;
			Audioplayer_1598611733_5c44f18bb5
					.refreshViews(activity);
			activity.showDialog(2);
		}

		final Audioplayer_1598611733_5c44f18bb5 activity;
		final AudioItem audioItem;
	}

	/**
	 * Fills the same fields as the metadata path, but artist, album, genre and comment are always
	 * empty. refreshViews runs here before the fields are set.
	 */
	static final class NoTrackInfoCallback implements Runnable {

		NoTrackInfoCallback(
				Audioplayer_1598611733_5c44f18bb5 activity,
				AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Audioplayer_1598611733_5c44f18bb5
					.clearPendingRequest(activity);
			Audioplayer_1598611733_5c44f18bb5
					.refreshViews(activity);
			// These are the values a null trackInfo gives in TrackInfoCallback: the item's title
			// and description, and empty strings for the rest.
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
			activity.trackInfoComment = "";
			activity.trackInfoDescription = audioItem.description;
			Audioplayer_1598611733_5c44f18bb5
					.applyTrackInfo(activity);
			// The flag is set after applyTrackInfo, as in TrackInfoCallback, but here refreshViews
			// has already run while the flag still had its old value.
			activity.trackInfoAvailable = true;
			activity.showDialog(2);
		}

		final Audioplayer_1598611733_5c44f18bb5 activity;
		final AudioItem audioItem;
	}

	static final class TimeoutCallback implements Runnable {

		TimeoutCallback(
				Audioplayer_1598611733_5c44f18bb5 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Only the dialog is removed and a long toast shown; this clears no pending request
			// and leaves the track fields and trackInfoAvailable as they were.
			activity.removeDialog(3);
			Toast.makeText(activity,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}

		final Audioplayer_1598611733_5c44f18bb5 activity;
	}
}
