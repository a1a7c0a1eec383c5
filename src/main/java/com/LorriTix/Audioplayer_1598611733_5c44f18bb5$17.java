package com.LorriTix;

/**
 * When metadata arrives, fills the track-info fields and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1598611733_5c44f18bb5$17
		implements
		ResultCallback {

	Audioplayer_1598611733_5c44f18bb5$17(
			Audioplayer_1598611733_5c44f18bb5 listener, AudioItem item) {
		this.listener = listener;
		audioItem = item;
	}

	@Override
	public final void onResult(TrackInfo metadataLoader) {
		listener.removeDialog(3);
		Audioplayer_1598611733_5c44f18bb5
				.clearPendingRequest(listener);
		listener.trackInfoTitle = audioItem.title;

		// With no loader, artist, album and genre are set to empty strings, so values from a
		// previous track never remain.
		if (metadataLoader != null) {
			listener.trackInfoArtist = metadataLoader.artist;
			listener.trackInfoAlbum = metadataLoader.album;
			listener.trackInfoGenre = metadataLoader.genre;
		} else {
			listener.trackInfoArtist = "";
			listener.trackInfoAlbum = "";
			listener.trackInfoGenre = "";
		}
		listener.trackInfoComment = "";
		listener.trackInfoDescription = audioItem.description;
		Audioplayer_1598611733_5c44f18bb5
				.applyTrackInfo(listener);
		// Set only after every track-info field has been filled.
		listener.trackInfoAvailable = true;
		Audioplayer_1598611733_5c44f18bb5
				.refreshViews(listener);
		listener.showDialog(2);
	}

	final Audioplayer_1598611733_5c44f18bb5 listener;
	final AudioItem audioItem;
}
