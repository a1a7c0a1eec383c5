/*
 * A player screen whose playlist and load intents come from the static methods of
 * Audioplayer_1598612619_ebcef02bfc_PlaylistManager, so the playlist is held there and not in the
 * activity. For each item-info or track-info request it creates a small static callback that holds
 * the activity and writes its fields directly. The two track callbacks fill the six info fields,
 * set infoDialogShown, remove dialog 3 and show dialog 2. The timeout callback only removes dialog
 * 3 and shows a toast. getTrackInfo returns the fields the callbacks last wrote.
 */
package com.LorriTix;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598612619_ebcef02bfc_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598612619_ebcef02bfc extends AudioPlayerActivity {
	/**
	 * Written only by ItemInfoListener.onError for the no-network and file-not-found codes; each
	 * such error overwrites the previous message.
	 */
	String lastErrorMessage;
	/**
	 * Filled by TrackInfoCallback or NoTrackInfoCallback; getTrackInfo returns them at indexes 0
	 * to 5 in the order declared here.
	 */
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
	/**
	 * Set to true by both track callbacks just before dialog 2 is shown; no code in this class
	 * sets it back to false.
	 */
	boolean infoDialogShown;

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1598612619_ebcef02bfc_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	String getActionPrefix() {
		return Audioplayer_1598612619_ebcef02bfc_PlaylistManager.getActionPrefix();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1598612619_ebcef02bfc_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1598612619_ebcef02bfc_PlaylistManager.getLastPlaylist();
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
		// A new array is built on each call, so changes to the returned array do not reach the
		// fields.
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
	}

	/**
	 * A static nested class holds the activity in an explicit field, because a static class has no
	 * implicit outer reference.
	 */
	static final class ItemInfoListener
		implements ItemInfoFetcher.Listener
	{

		final Audioplayer_1598612619_ebcef02bfc activity;
		final AudioItem item;

		ItemInfoListener(Audioplayer_1598612619_ebcef02bfc activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onItemInfo(ItemInfo itemInfo)
		{
			// Forwards the item and its info to the outer activity.
			Audioplayer_1598612619_ebcef02bfc.handleItemInfo(activity, item, itemInfo);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only status codes -3 and -1 store the message; all other codes are ignored.
			if(code == ItemInfoFetcher.ERROR_NO_NETWORK || code == ItemInfoFetcher.ERROR_FILE_NOT_FOUND)
				activity.lastErrorMessage = message;
		}
	}

	/**
	 * Runs on the main thread after TrackInfoLoader has read the tags, so writing to the
	 * activity's fields and dialogs here needs no locking.
	 */
	static final class TrackInfoCallback
		implements ResultCallback
	{

		final Audioplayer_1598612619_ebcef02bfc activity;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1598612619_ebcef02bfc activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			activity.removeDialog(3);
			Audioplayer_1598612619_ebcef02bfc.clearPendingRequest(activity);
			// The title always comes from the playlist item, and trackInfo.title is never used, so
			// a file's title tag cannot replace the item's title.
			activity.infoTitle = item.title;
			// Without track info, the fields are cleared so an earlier item's values are not shown.
			if(trackInfo != null)
			{
				// A tag the file lacks arrives as null and is stored as null here, unlike the
				// empty strings that the else branch stores.
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoYear = trackInfo.year;
			} else
			{
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoYear = "";
			}
			// No tag fills the comment, so it is empty whether or not track info was read.
			activity.infoComment = "";
			activity.infoDescription = item.description;
			Audioplayer_1598612619_ebcef02bfc.applyTrackInfo(activity);
			// The flag is set before dialog 2 is requested.
			activity.infoDialogShown = true;
			Audioplayer_1598612619_ebcef02bfc.refreshViews(activity);
			activity.showDialog(2);
		}
	}

	static final class NoTrackInfoCallback
		implements Runnable
	{

		final Audioplayer_1598612619_ebcef02bfc activity;
		final AudioItem item;

		NoTrackInfoCallback(Audioplayer_1598612619_ebcef02bfc activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// This is the fallback without any track info; it clears every field except the title and
			// description, then shows dialog 2.
			activity.removeDialog(3);
			Audioplayer_1598612619_ebcef02bfc.clearPendingRequest(activity);
			Audioplayer_1598612619_ebcef02bfc.refreshViews(activity);
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
			activity.infoComment = "";
			activity.infoDescription = item.description;
			Audioplayer_1598612619_ebcef02bfc.applyTrackInfo(activity);
			activity.infoDialogShown = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Only closes dialog 3 and reports the failure; the info fields and infoDialogShown keep the
	 * values they had.
	 */
	static final class TimeoutCallback
		implements Runnable
	{

		final Audioplayer_1598612619_ebcef02bfc activity;

		TimeoutCallback(Audioplayer_1598612619_ebcef02bfc activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
