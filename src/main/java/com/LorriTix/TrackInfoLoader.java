package com.LorriTix;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a file's tags with MediaMetadataRetriever on a thread of its own and hands the TrackInfo
 * (null when they can't be read) to a ResultCallback on the main thread.
 */
final class TrackInfoLoader {
	private TrackInfoLoader() {
	}

	static void load(final String file, final ResultCallback callback) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		new Thread(() -> {
			final TrackInfo trackInfo = read(file);
			mainHandler.post(() -> callback.onResult(trackInfo));
		}).start();
	}

	private static TrackInfo read(String file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// A URL takes the form with headers; a local path the plain one.
			if (Uri.parse(file).getScheme() == null) {
				retriever.setDataSource(file);
			} else {
				retriever.setDataSource(file, new HashMap<String, String>());
			}
			return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
		}
	}
}
