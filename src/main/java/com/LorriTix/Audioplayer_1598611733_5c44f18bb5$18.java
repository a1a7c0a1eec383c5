package com.LorriTix;

/**
 * Fills the same fields as the metadata path, but artist, album, genre and comment are always
 * empty. refreshViews runs here before the fields are set.
 */
final class Audioplayer_1598611733_5c44f18bb5$18 implements Runnable {

	Audioplayer_1598611733_5c44f18bb5$18(
			Audioplayer_1598611733_5c44f18bb5 listener,
			AudioItem audioItem) {
		this.listener = listener;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		listener.removeDialog(3);
		Audioplayer_1598611733_5c44f18bb5
				.clearPendingRequest(listener);
		Audioplayer_1598611733_5c44f18bb5
				.refreshViews(listener);
		listener.trackInfoTitle = audioItem.title;
		listener.trackInfoArtist = "";
		listener.trackInfoAlbum = "";
		listener.trackInfoGenre = "";
		listener.trackInfoComment = "";
		listener.trackInfoDescription = audioItem.description;
		Audioplayer_1598611733_5c44f18bb5
				.applyTrackInfo(listener);
		listener.trackInfoAvailable = true;
		listener.showDialog(2);
	}

	final Audioplayer_1598611733_5c44f18bb5 listener;
	final AudioItem audioItem;
}
