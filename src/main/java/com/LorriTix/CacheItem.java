package com.LorriTix;

/**
 * The cache state of one audio file: where it is stored, its temporary download path, whether it
 * is downloaded, and its download progress and status.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	String filePath;
	String tempPath = "";
	boolean downloaded;
	int progress;
	CacheStatus status = CacheStatus.READY;

	CacheItem(String filePath)
	{
		this.filePath = filePath;
	}

	CacheItem(CacheItem item)
	{
		filePath = item.filePath;
		tempPath = item.tempPath;
		downloaded = item.downloaded;
		progress = item.progress;
		status = item.status;
	}

	/**
	 * An item of no file, not downloaded.
	 */
	static CacheItem empty()
	{
		return new CacheItem("");
	}
}
