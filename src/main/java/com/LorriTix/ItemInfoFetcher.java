package com.LorriTix;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Finds out whether a track's tags can be read. A track with no file gives a null ItemInfo, a
 * missing local file error -1, a remote file without a network error -3; else the ItemInfo names
 * the file.
 */
final class ItemInfoFetcher {
	static final int ERROR_FILE_NOT_FOUND = -1;
	static final int ERROR_NO_NETWORK = -3;

	interface Listener {
		void onItemInfo(ItemInfo itemInfo);

		void onError(String message, int code);
	}

	private ItemInfoFetcher() {
	}

	static void fetch(AudioItem item, Listener listener) {
		if (TextUtils.isEmpty(item.file)) {
			listener.onItemInfo(null);
		} else if (Uri.parse(item.file).getScheme() == null) {
			if (new File(item.file).exists()) {
				listener.onItemInfo(new ItemInfo(item.file));
			} else {
				listener.onError(item.file + " not found", ERROR_FILE_NOT_FOUND);
			}
		} else if (!NetworkUtils.isAvailable()) {
			listener.onError("No network for " + item.file, ERROR_NO_NETWORK);
		} else {
			listener.onItemInfo(new ItemInfo(item.file));
		}
	}
}
