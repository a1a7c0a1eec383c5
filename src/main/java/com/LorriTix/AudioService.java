package com.LorriTix;

/**
 * Told by the playlist managers of each playlist they load or expand; keeps the last one it was
 * told of. Nothing in the app plays audio.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p) {
		playlist = p;
	}
}
