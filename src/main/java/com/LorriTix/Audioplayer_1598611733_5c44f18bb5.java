package com.LorriTix;

import android.content.Intent;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598611733_5c44f18bb5_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598611733_5c44f18bb5 extends AudioPlayerActivity {
	String errorMessage;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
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
		return new Audioplayer_1598611733_5c44f18bb5$16(this, item);
	}

	@Override
	ResultCallback createTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598611733_5c44f18bb5$17(this, item);
	}

	@Override
	Runnable createNoTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598611733_5c44f18bb5$18(this, item);
	}

	@Override
	Runnable createTimeoutCallback() {
		return new Audioplayer_1598611733_5c44f18bb5$19(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription};
	}
}
