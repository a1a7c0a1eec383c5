package com.LorriTix;

/**
 * Receives, on the main thread, the TrackInfo that TrackInfoLoader read, or null when the tags
 * could not be read.
 */
interface ResultCallback {
	void onResult(TrackInfo trackInfo);
}
