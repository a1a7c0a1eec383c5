package com.LorriTix;

import android.content.Intent;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598611733_5d10d00cb2_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598611733_5d10d00cb2 extends AudioPlayerActivity {
	String errorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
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
		return new Audioplayer_1598611733_5d10d00cb2$16(this, item);
	}

	@Override
	ResultCallback createTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598611733_5d10d00cb2$17(this, item);
	}

	@Override
	Runnable createNoTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598611733_5d10d00cb2$18(this, item);
	}

	@Override
	Runnable createTimeoutCallback() {
		return new Audioplayer_1598611733_5d10d00cb2$19(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}
}
