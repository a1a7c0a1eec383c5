package com.LorriTix;

import android.content.Intent;

/**
 * A player screen that gets its playlist from
 * Audioplayer_1598612619_ebcef02bfc_PlaylistManager; the flow is
 * AudioPlayerActivity's.
 */
public class Audioplayer_1598612619_ebcef02bfc extends AudioPlayerActivity {
	String lastErrorMessage;
	String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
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
		return new Audioplayer_1598612619_ebcef02bfc$16(this, item);
	}

	@Override
	ResultCallback createTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598612619_ebcef02bfc$17(this, item);
	}

	@Override
	Runnable createNoTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1598612619_ebcef02bfc$18(this, item);
	}

	@Override
	Runnable createTimeoutCallback() {
		return new Audioplayer_1598612619_ebcef02bfc$19(this);
	}

	@Override
	String[] getTrackInfo() {
		return new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
	}
}
