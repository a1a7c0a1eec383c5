package com.LorriTix;

import android.content.Intent;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598611734_8a4a54d590_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598611734_8a4a54d590 extends AudioPlayerActivity {
	String lastError;
	String itemName, trackTitle, trackArtist, trackAlbum, trackDescription, itemDescription;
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
		return new Audioplayer_1598611734_8a4a54d590$16(this, item);
	}

	@Override
	ResultCallback createTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598611734_8a4a54d590$17(this, item);
	}

	@Override
	Runnable createNoTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598611734_8a4a54d590$18(this, item);
	}

	@Override
	Runnable createTimeoutCallback() {
		return new Audioplayer_1598611734_8a4a54d590$19(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[] {itemName, trackTitle, trackArtist, trackAlbum, trackDescription, itemDescription};
	}
}
