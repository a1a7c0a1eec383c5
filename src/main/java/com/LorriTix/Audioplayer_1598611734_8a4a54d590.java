/*
 * Supplies the hooks AudioPlayerActivity asks for on one player screen, taking the load intent,
 * the action prefix and the current playlist from
 * Audioplayer_1598611734_8a4a54d590_PlaylistManager. Its callbacks keep the activity and the item
 * and write into the activity's fields. Item-info errors of two codes go to lastError. The
 * track-info paths fill six fields, set infoReady and end with showDialog(2). Unlike a layout with
 * a genre field, this one keeps the item's file name, takes the title from the metadata, and
 * stores no genre.
 */
package com.LorriTix;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598611734_8a4a54d590_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598611734_8a4a54d590 extends AudioPlayerActivity {
	/**
	 * Set only for the no-network and file-not-found codes; an error of any other code leaves the
	 * earlier message in place.
	 */
	String lastError;
	/**
	 * Filled only by TrackInfoCallback and NoTrackInfoCallback; getTrackInfo returns them in this
	 * order.
	 */
	String itemName, trackTitle, trackArtist, trackAlbum, trackDescription, itemDescription;
	/**
	 * Set true by both track-info callbacks after applyTrackInfo; nothing here resets it.
	 */
	boolean infoReady;

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1598611734_8a4a54d590_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audioplayer_1598611734_8a4a54d590_PlaylistManager.getActionPrefix();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1598611734_8a4a54d590_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1598611734_8a4a54d590_PlaylistManager.getCurrentPlaylist();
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
		// A new array each call; slot 0 is the item's file name, and slot 4 is always an empty
		// string once either callback has run.
		return new String[] {itemName, trackTitle, trackArtist, trackAlbum, trackDescription, itemDescription};
	}

	static final class ItemInfoListener implements ItemInfoFetcher.Listener
	{

		@Override
		public final void onItemInfo(ItemInfo itemInfo)
		{
			// The static handleItemInfo is called with outer, since this nested class has no
			// implicit activity reference.
			Audioplayer_1598611734_8a4a54d590.handleItemInfo(outer, item, itemInfo);
		}

		@Override
		public final void onError(String message, int code)
		{
			if(code == ItemInfoFetcher.ERROR_NO_NETWORK || code == ItemInfoFetcher.ERROR_FILE_NOT_FOUND)
				outer.lastError = message;
		}

		ItemInfoListener(Audioplayer_1598611734_8a4a54d590 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		final Audioplayer_1598611734_8a4a54d590 outer;
		final AudioItem item;
	}

	/**
	 * Always overwrites every track field, with empty strings when trackInfo is null. That way, values
	 * from a previously shown item cannot remain.
	 */
	static final class TrackInfoCallback implements ResultCallback
	{

		@Override
		public final void onResult(TrackInfo trackInfo)
		{
			outer.removeDialog(3);
			Audioplayer_1598611734_8a4a54d590.clearPendingRequest(outer);
			// item.name is the last path segment of the item's file, or empty when the file was
			// null; for "a/b/song.mp3" it is "song.mp3".
			outer.itemName = item.name;
			if(trackInfo != null)
			{
				// Here the title comes from the metadata, not from the item, so it is empty when
				// trackInfo is null.
				outer.trackTitle = trackInfo.title;
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
			} else
			{
				outer.trackTitle = "";
				outer.trackArtist = "";
				outer.trackAlbum = "";
			}
			outer.trackDescription = "";
			outer.itemDescription = item.description;
			// applyTrackInfo runs before infoReady is set, and refreshViews after, so refreshViews
			// sees infoReady true.
			Audioplayer_1598611734_8a4a54d590.applyTrackInfo(outer);
			outer.infoReady = true;
			Audioplayer_1598611734_8a4a54d590.refreshViews(outer);
			outer.showDialog(2);
		}

		TrackInfoCallback(Audioplayer_1598611734_8a4a54d590 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		final Audioplayer_1598611734_8a4a54d590 outer;
		final AudioItem item;
	}

	static final class NoTrackInfoCallback implements Runnable
	{

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Audioplayer_1598611734_8a4a54d590.clearPendingRequest(outer);
			// Here refreshViews runs before any field or infoReady is written, unlike in
			// TrackInfoCallback.
			Audioplayer_1598611734_8a4a54d590.refreshViews(outer);
			outer.itemName = item.name;
			outer.trackTitle = "";
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackDescription = "";
			outer.itemDescription = item.description;
			// The fields hold the same values a null trackInfo gives in TrackInfoCallback.
			Audioplayer_1598611734_8a4a54d590.applyTrackInfo(outer);
			outer.infoReady = true;
			outer.showDialog(2);
		}

		NoTrackInfoCallback(Audioplayer_1598611734_8a4a54d590 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}

		final Audioplayer_1598611734_8a4a54d590 outer;
		final AudioItem item;
	}

	static final class TimeoutCallback implements Runnable
	{

		@Override
		public final void run()
		{
			// Only the dialog is removed and a long toast shown; no pending request is cleared,
			// and no field or infoReady changes.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TimeoutCallback(Audioplayer_1598611734_8a4a54d590 activity)
		{
			outer = activity;
		}

		final Audioplayer_1598611734_8a4a54d590 outer;
	}
}
