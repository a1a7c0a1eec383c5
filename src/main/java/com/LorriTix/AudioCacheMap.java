package com.LorriTix;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by audio URI, in the order they were added. It holds at
 * most capacity items: adding one more drops the eldest, deletes its file and tells deleteCallback.
 * Its methods lock the map, so the saver, loader and updater threads can use a map the main thread
 * registered; statusListener is told of a status change on the thread that made it.
 */
public class AudioCacheMap
{
	public interface FileDeleteCallback
	{
		void onFileDeleted(String key, String path, boolean success);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile CacheManager.StatusListener statusListener;
	volatile FileDeleteCallback deleteCallback;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, FileDeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		items = new LinkedHashMap<String, CacheItem>()
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() > capacity)
				{
					deleteFile(eldest.getKey(), eldest.getValue().filePath);
					return true;
				}
				return false;
			}
		};
	}

	private void deleteFile(final String key, final String path)
	{
		if (new File(path).exists())
		{
			(new FileDeleteTask(
				new FileDeleteTask.DeleteCallback()
				{
					@Override
					public void onResult(boolean deleted)
					{
						FileDeleteCallback callback = deleteCallback;
						if (callback != null)
						{
							callback.onFileDeleted(key, path, deleted);
						}
					}
				})).execute(path);
		}
	}

	/**
	 * The item of key, added when the map does not hold it.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(getFilePath(key));
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True when the item's file is downloaded.
	 */
	public synchronized boolean isStored(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	/**
	 * A copy of the item, or an empty item when the map does not hold key.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * The item's status, or null when the map does not hold key.
	 */
	public synchronized CacheItem.CacheStatus getStatus(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.status : null;
	}

	/**
	 * Adds key when the map does not hold it, and tells statusListener when the status changed.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		boolean changed;
		synchronized (this)
		{
			changed = !items.containsKey(key) || items.get(key).status != status;
			item(key).status = status;
		}
		CacheManager.StatusListener listener = statusListener;
		if (changed && listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Sets whether the item's file is downloaded.
	 */
	public synchronized void setFlag(String key, boolean flag)
	{
		item(key).downloaded = flag;
	}

	/**
	 * Marks the item downloaded without telling statusListener: the updater calls it on its worker
	 * thread for a map that is no longer current, whose listener is still the service's.
	 */
	synchronized void setDownloaded(String key)
	{
		CacheItem item = item(key);
		item.downloaded = true;
		item.status = CacheItem.CacheStatus.DOWNLOADED;
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public void setProgressStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * The cache directory plus the last path segment of key.
	 */
	public String getFilePath(String key)
	{
		return new File(getDirectory(), key.substring(key.lastIndexOf('/') + 1)).getPath();
	}

	public synchronized String getTempPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.tempPath : "";
	}

	public synchronized void setTempPath(String key, String path)
	{
		item(key).tempPath = path;
	}

	/**
	 * The path FileDownloader writes key's file to before moving it to getFilePath(key).
	 */
	public String createTempPath(String key)
	{
		return getFilePath(key) + ".tmp";
	}

	/**
	 * The folder "AudioCache" in the public Music directory. It comes from Environment since a map
	 * is built before its service has a Context.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				"AudioCache").getPath();
	}

	/**
	 * Copies other's items in, replacing the items of the same keys.
	 */
	public void merge(AudioCacheMap other)
	{
		LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				copies.put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}

	/**
	 * Adds the items written by writeTo in file. Throws FileNotFoundException when there is no
	 * file.
	 */
	synchronized void readFrom(File file) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			for (int count = in.readInt(); count > 0; count--)
			{
				String key = in.readUTF();
				CacheItem item = new CacheItem(in.readUTF());
				item.tempPath = in.readUTF();
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				items.put(key, item);
			}
		}
	}

	/**
	 * Writes the items to a file beside file, then moves it over file, so a reader never sees a
	 * half-written file.
	 */
	synchronized void writeTo(File file) throws IOException
	{
		File tempFile = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tempFile)))
		{
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filePath);
				out.writeUTF(item.tempPath);
				out.writeBoolean(item.downloaded);
				out.writeInt(item.progress);
				out.writeUTF(item.status.name());
			}
		}
		if (!tempFile.renameTo(file))
		{
			throw new IOException("Unable to move " + tempFile + " to " + file);
		}
	}
}
