package com.LorriTix;

/**
 * What ItemInfoFetcher found out about a track: the file (local path or URL) its tags can be read
 * from.
 */
final class ItemInfo {
	final String file;

	ItemInfo(String file) {
		this.file = file;
	}
}
