/*
 * Operations the audio cache offers a bound client: selecting and merging cache files, starting,
 * cancelling and deleting downloads, and reading or setting each item's flag, progress, status and
 * paths by key.
 */
package com.LorriTix;

import android.app.PendingIntent;

/**
 * What the audio cache offers a bound client (AudioCacheService implements it).
 */
public interface CacheManager
{
	/**
	 * Told the key of an item and its new status whenever that status changes.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void selectFile(String fileName);

	void loadAndMerge(String fileName);

	boolean download(String fileName);

	boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fileName);

	boolean deleteCachedFile(String fileName);

	String getCacheDirectory();

	CacheItem getCacheItem(String fileName);

	boolean containsItem(String fileName);

	boolean isFileStored(String key);

	void setItemFlag(String key, boolean flag);

	void setItemProgress(String key, int progress);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

	String getFilePath(String key);

	String getTempPath(String key);
}
