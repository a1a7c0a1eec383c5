/*
 * Supplies the hooks AudioPlayerActivity asks for on one player screen, taking the load intent,
 * the action prefix and the current playlist from
 * Audioplayer_1598611733_5d10d00cb2_PlaylistManager, so the playlist is held there and not in this
 * activity. Its callbacks keep the activity and the item and write into the activity's fields.
 * Item-info errors of two codes go to errorMessage. Both track-info paths fill the six info
 * fields, set showingTrackInfo and end with showDialog(2). getTrackInfo returns those fields in a
 * fixed order.
 */
package com.LorriTix;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598611733_5d10d00cb2_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598611733_5d10d00cb2 extends AudioPlayerActivity {
	/**
	 * Written only by ItemInfoListener.onError; an error of any other code leaves it unchanged.
	 */
	String errorMessage;
	/**
	 * Assigned only by the two track-info callbacks; they stay null before either one runs.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
	/**
	 * Set true by both track-info callbacks and never reset in this class.
	 */
	boolean showingTrackInfo;

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1598611733_5d10d00cb2_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audioplayer_1598611733_5d10d00cb2_PlaylistManager.getActionPrefix();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1598611733_5d10d00cb2_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1598611733_5d10d00cb2_PlaylistManager.getCurrentPlaylist();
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
		// A fresh array each call, in the order title, artist, album, genre, comment, description.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}

	static final class ItemInfoListener implements ItemInfoFetcher.Listener
	{
		final Audioplayer_1598611733_5d10d00cb2 activity;
		final AudioItem item;

		ItemInfoListener(Audioplayer_1598611733_5d10d00cb2 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onItemInfo(ItemInfo itemInfo)
		{
			// The activity is passed explicitly, because handleItemInfo is called statically from
			// a static nested class.
			Audioplayer_1598611733_5d10d00cb2.handleItemInfo(activity, item, itemInfo);
		}

		// Only codes -3 and -1 record the error message
		@Override
		public final void onError(String message, int code)
		{
			if (code == ItemInfoFetcher.ERROR_NO_NETWORK || code == ItemInfoFetcher.ERROR_FILE_NOT_FOUND)
			{
				activity.errorMessage = message;
			}
		}
	}

	static final class TrackInfoCallback
		implements ResultCallback
	{

		final Audioplayer_1598611733_5d10d00cb2 activity;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1598611733_5d10d00cb2 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo)
		{
			// These run before any field is written, whatever trackInfo is.
			activity.removeDialog(3);
			Audioplayer_1598611733_5d10d00cb2.clearPendingRequest(activity);
			// The title always comes from the item, so it is present even without metadata.
			activity.infoTitle = item.title;
			if (trackInfo != null)
			{
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoGenre = trackInfo.genre;
			} else
			{
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoGenre = "";
			}
			// Comment is empty on both track-info paths; the description always comes from the
			// item.
			activity.infoComment = "";
			activity.infoDescription = item.description;
			// applyTrackInfo runs before the flag is set, and refreshViews after, so refreshViews
			// sees showingTrackInfo true.
			Audioplayer_1598611733_5d10d00cb2.applyTrackInfo(activity);
			activity.showingTrackInfo = true;
			Audioplayer_1598611733_5d10d00cb2.refreshViews(activity);
			activity.showDialog(2);
		}
	}

	static final class NoTrackInfoCallback implements Runnable
	{
		final Audioplayer_1598611733_5d10d00cb2 activity;
		final AudioItem item;

		NoTrackInfoCallback(Audioplayer_1598611733_5d10d00cb2 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Audioplayer_1598611733_5d10d00cb2.clearPendingRequest(activity);
			// Here refreshViews runs before the fields and the flag are written, unlike in
			// TrackInfoCallback.
			Audioplayer_1598611733_5d10d00cb2.refreshViews(activity);
			// These match the values a null trackInfo gives in TrackInfoCallback.
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoDescription = item.description;
			Audioplayer_1598611733_5d10d00cb2.applyTrackInfo(activity);
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	static final class TimeoutCallback implements Runnable
	{
		final Audioplayer_1598611733_5d10d00cb2 activity;

		TimeoutCallback(Audioplayer_1598611733_5d10d00cb2 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Touches no info field and does not change showingTrackInfo.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
