/*
 * Keeps an in-memory map of cached audio items for the selected cache file, hands downloading,
 * saving, loading and cross-file updating to separate worker services by intent, and reacts to
 * their local broadcasts. Requests come in through onStartCommand or bound callers. They start a
 * worker. The worker's DOWNLOADING, DOWNLOADED, SAVED, LOADED and similar broadcasts reach one of
 * four inner receivers, which update currentCacheMap, pendingDownloads and activeDownloads, and
 * then re-broadcast this service's own events. currentFileName, savingFileName and loadingFileName
 * decide which broadcasts apply to the current map and keep a save or load from being started
 * twice. lastModifiedTime and lastSavedTime decide whether a save is needed. The static cacheMaps
 * registry holds maps by cache file name beyond the life of one service instance. onCreate must
 * register the receivers before any worker is started, and onDestroy unregisters them before the
 * final save.
 */
package com.LorriTix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager
{
	/**
	 * Assigned in onCreate and used both to register the receivers and to send every event this
	 * service emits.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Cache file whose items are in currentCacheMap; empty means no file selected yet. Worker
	 * broadcasts are compared with it to tell whether they concern the current map.
	 */
	private String currentFileName = "";
	/**
	 * Created in the constructor, replaced when a file is selected or a merge load completes, and
	 * set to null in onDestroy.
	 */
	private AudioCacheMap currentCacheMap;
	/**
	 * Receives each status change after it is re-broadcast; null skips forwarding.
	 */
	private StatusListener statusListener;
	/**
	 * Count of foreground-notification starts not yet matched by a downloaded, cancelled or error
	 * result. It is clamped at zero, and reaching zero triggers a save and removes the
	 * notification.
	 */
	private int activeDownloads;
	/**
	 * Stamped by every status change and by completed loads; compared with lastSavedTime by
	 * hasPendingChanges.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	/**
	 * Taken when a saver starts and copied into lastSavedTime only when that save reports SAVED.
	 */
	private long saveStartTime;
	/**
	 * Name of the file whose save is in flight, or empty. A second save of the same name is
	 * dropped, and saver broadcasts for other names are ignored.
	 */
	private String savingFileName;
	/**
	 * Same role as savingFileName, for the loader.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, this load is started as soon as the in-flight save ends with any outcome.
	 */
	private String pendingLoadFileName = "";
	/**
	 * URIs of downloads started or reported as downloading. Created lazily and reset to null once
	 * emptied, so null and empty both mean none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Shared by all instances and created lazily as a ConcurrentHashMap. It maps a cache file name
	 * to the map holding its items.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int getDefaultSize()
	{
		return 1024;
	}

	/**
	 * Given to each map this service creates or adopts, so that map-side deletions become DELETED
	 * or ERROR broadcasts.
	 */
	private AudioCacheMap.FileDeleteCallback fileDeleteCallback =
		new AudioCacheMap.FileDeleteCallback()
		{
			@Override
			public final void onFileDeleted(String key, String path, boolean success)
			{
				if (success)
				{
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	public AudioCacheService()
	{
		super();

		// Created here so currentCacheMap is non-null before onCreate; the status listener is
		// attached in onCreate.
		currentCacheMap = new AudioCacheMap(getDefaultSize(),fileDeleteCallback);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Below that, NotificationCompat ignores the builder's
		// channel id, which must stay equal to the id created here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map or the EMPTY sentinel, since the download and accessor paths call
		// into currentCacheMap directly.
		if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY)
		{
			currentCacheMap = new AudioCacheMap(getDefaultSize(),fileDeleteCallback);
		}
		// Without this listener, status changes would neither mark the cache as modified nor be
		// re-broadcast.
		currentCacheMap.statusListener = cacheStatusListener;

		// Each receiver is registered once per instance. onDestroy unregisters it and sets it back
		// to null, which allows registration again.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LorriTix.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.LorriTix.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.LorriTix.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.LorriTix.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.LorriTix.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LorriTix.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.LorriTix.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.LorriTix.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Registering the saver receiver also clears any save guard, so the first save is
				// not dropped.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.LorriTix.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.LorriTix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.LorriTix.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.LorriTix.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Clears the load guard in the same way for the first load.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.LorriTix.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.LorriTix.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.LorriTix.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.LorriTix.AudioCache.action.START"))
		{
			// Starting only keeps the service running.
		}
		else if (action.equals("com.LorriTix.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file; with neither,
			// startSaver ignores the request.
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED true the save runs only when a status changed after the last
			// successful save started; otherwise it always runs.
			boolean saveIfChanged = intent.getBooleanExtra("com.LorriTix.extra.ONLY_IF_CHANGED", false);
			if (!saveIfChanged || hasPendingChanges())
			{
				saveFile(fileName);
			}
		}
		else if (action.equals("com.LorriTix.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
			// Same fallback as saving. startLoader also ignores a name whose load is already in
			// flight.
			if ((fileName == null || fileName.length() == 0) &&
					currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			startLoader(fileName);
		}
		else if (action.equals("com.LorriTix.AudioCache.action.SET_ITEM"))
		{
			// Not handled here.
		}
		else if (action.equals("com.LorriTix.AudioCache.action.DOWNLOAD"))
		{
			String fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.LorriTix.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.LorriTix.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.LorriTix.extra.AUTOPLAY_INTENT");
			// The autoplay PendingIntent is forwarded to the downloader and sent back once the
			// file arrives.
			startDownload(fromURI, overwrite, autoplay, pendingIntent);
		}
		else if (action.equals("com.LorriTix.AudioCache.action.DELETE"))
		{
			String fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
			deleteCachedFile(fromURI);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Each call counts one active download. startForeground with the same id replaces the one
	 * shared notification instead of adding another.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Nothing is saved when there are no changes or no current file, because startSaver ignores an
	 * empty name.
	 */
	private void saveIfModified()
	{
		if (hasPendingChanges())
		{
			startSaver(currentFileName,currentCacheMap);
		}
	}

	private void saveFile(String fileName)
	{
		startSaver(fileName,currentCacheMap);
	}

	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// Requests to save a file whose save is already running are dropped; the earlier saver's
		// SAVED result then clears the guard.
		if (fileName != null && fileName.length() > 0 && cacheMap != null &&
			!fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The saver intent carries only the file name; the map is registered under that name
			// just before it starts, which also keeps it reachable after currentCacheMap moves on.
			registerCacheMap(fileName,cacheMap);
			intent.putExtra("com.LorriTix.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			// ContextCompat calls startForegroundService on API 26 and later and startService
			// before that.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void startLoader(String fileName)
	{
		// Empty names and a repeat of the in-flight load are ignored. A started load clears a
		// matching deferred load so it does not run twice.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.LorriTix.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingLoadFileName))
			{
				pendingLoadFileName = "";
			}
		}
	}

	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		// Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
		// rejects null values.
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (cacheMap != null)
				{
					cacheMaps.put(fileName,cacheMap);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap findCacheMap(String fileName)
	{
		AudioCacheMap result = null;

		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
		{
			result = cacheMaps.get(fileName);
		}

		return result;
	}

	/**
	 * fileName must be non-null. The loader is asked to read the file with MERGE_AND_DELETE; the
	 * LOADED handler then folds its items into the current map and deletes the stored file.
	 */
	public final void loadAndMerge(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean isFileNotFound = false;
			if (fileName.length() > 0)
			{
				SharedPreferences preferences =
						getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
				if (preferences != null)
				{
					// A file earlier marked not found under the "notfound_" preference key is
					// skipped without starting the loader.
					isFileNotFound = preferences.getBoolean("notfound_" + fileName,false);
				}
			}
			// Merging the current file into itself is skipped as well.
			if (!isFileNotFound && !fileName.equals(currentFileName))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.LorriTix.extra.FILENAME",fileName);
				intent.putExtra("com.LorriTix.extra.MERGE_AND_DELETE",true);
				startService(intent);
			}
		}
	}

	/**
	 * With no registered map, an empty map is created, registered and filled by a loader; its
	 * LOADED result calls back here with restorePrevious true. With a registered map, the map is
	 * adopted and its callbacks are rewired to this service.
	 */
	private void setCurrentFile(String fileName, boolean restorePrevious)
	{
		AudioCacheMap cacheMap = findCacheMap(fileName);
		if (cacheMap == null)
		{
			currentCacheMap = new AudioCacheMap(getDefaultSize(), fileDeleteCallback);
			currentCacheMap.statusListener = cacheStatusListener;
			registerCacheMap(fileName, currentCacheMap);
			startLoader(fileName);
		}
		else
		{
			cacheMap.deleteCallback = fileDeleteCallback;
			cacheMap.statusListener = cacheStatusListener;
			// When restoring, merge is called on the registered map with the current one so the
			// items held so far carry over; with restorePrevious false the old map is simply left
			// behind.
			if (restorePrevious && currentCacheMap != null && cacheMap != currentCacheMap)
			{
				cacheMap.merge(currentCacheMap);
			}
			currentCacheMap = cacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * fileName must be non-null. Example: current "a", select "b": the map for "a" is registered
	 * and saved, then "b" is adopted from the registry or created and loaded. With no current
	 * file, the items already held move into "b" instead of being saved.
	 */
	public final void selectFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (currentCacheMap != null)
			{
				// If the new fileName matches the current one, return without
				// making any changes.
				if (fileName.equals(currentFileName))
				{
					return;
				}

				// Without a current file, the current items move into the selected file.
				if (currentFileName == null || currentFileName.length() <= 0)
				{
					setCurrentFile(fileName, true);
					return;
				}

				// If there is a current cache, then save it.
				registerCacheMap(currentFileName, currentCacheMap);
				saveFile(currentFileName);
			}

			// Attempt to restore any existing cache items for the selected file.
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * Example: modified at 5000 and last save started at 4000 gives true. A save that started at
	 * 4500 and reported SAVED moves lastSavedTime to 4500, so the change at 5000 stays pending.
	 */
	private boolean hasPendingChanges()
	{
		return lastModifiedTime > lastSavedTime;
	}

	private void addPendingDownload(String fileName)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}

		// A set, so repeated DOWNLOADING broadcasts for one URI count once.
		pendingDownloads.add(fileName);
	}

	final boolean isPendingDownload(String fileName)
	{
		return (pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName));
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean download(String fileName)
	{
		return startDownload(fileName,false,false,null);
	}

	/**
	 * Built once and reused. Each use sets its own content text, and the progress handler also
	 * sets the bar on the same builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Returns true when the file is already downloading, already cached or newly queued, and false
	 * for bad input, a missing map or no network. A true result does not mean the download
	 * finished.
	 */
	public final boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already pending returns early so no second notification is counted.
		if (isPendingDownload(fileName))
		{
			return true;
		}

		if (currentCacheMap == null || fileName == null || fileName.length() <= 0)
		{
			return false;
		}

		// Stored items whose file still exists skip the network entirely. If the file has
		// vanished, the code falls through and downloads it again.
		if (!overwrite && currentCacheMap.isStored(fileName))
		{
			String toPath = currentCacheMap.getFilePath(fileName);
			File file = new File(toPath);
			if (file.exists())
			{
				currentCacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fileName, toPath);
				return true;
			}
		}

		if (!NetworkUtils.isAvailable())
		{
			return false;
		}

		Notification notification =
				getNotificationBuilder()
						.setContentText("")
						.build();
		// The notification is shown before the downloader starts so the service is in the
		// foreground while it works; this count is undone by the DOWNLOADED, CANCELLED or ERROR
		// handling.
		showForegroundNotification(notification);

		currentCacheMap.setStatus(fileName, CacheItem.CacheStatus.QUEUED);

		File dir = new File(currentCacheMap.getDirectory());
		// The result of mkdirs is ignored; an existing directory is fine.
		dir.mkdirs();

		String tempPath = currentCacheMap.createTempPath(fileName);
		// A fresh temp path is recorded on the item before the downloader is started.
		currentCacheMap.setTempPath(fileName,tempPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.LorriTix.extra.FROM_URI", fileName);
		intent.putExtra("com.LorriTix.extra.TO_PATH", currentCacheMap.getFilePath(fileName));
		intent.putExtra("com.LorriTix.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.LorriTix.extra.AUTOPLAY", autoplay);
		// The current cache file name travels with the download. If another file is selected
		// before it finishes, the receiver sees a different name and hands the result to the
		// updater.
		intent.putExtra("com.LorriTix.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.LorriTix.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			intent.putExtra("com.LorriTix.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.LorriTix.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		// Responses typed text/html are listed as unacceptable for the downloader.
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.LorriTix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);

		// Marked pending only after startService, and only on this path.
		addPendingDownload(fileName);

		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The bookkeeping runs later, when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fileName)
	{
		if (currentCacheMap == null || fileName == null || fileName.length() <= 0)
		{
			return;
		}

		CacheItem.CacheStatus status = currentCacheMap.getStatus(fileName);
		if (status == CacheItem.CacheStatus.QUEUED ||
				status == CacheItem.CacheStatus.DOWNLOADING)
		{
			Intent intent;

			intent = new Intent("com.LorriTix.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.LorriTix.extra.FROM_URI", fileName);
			intent.putExtra("com.LorriTix.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.LorriTix.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Returns true for any stored item, even though the file is deleted afterwards by an
	 * asynchronous task whose outcome is reported only by broadcast. Returns false with no network
	 * or no stored item.
	 */
	public final boolean deleteCachedFile(final String fileName)
	{
		if (currentCacheMap == null || fileName == null || fileName.length() <= 0)
		{
			return false;
		}

		if (!NetworkUtils.isAvailable())
		{
			return false;
		}

		boolean result = false;

		if (currentCacheMap.isStored(fileName))
		{
			result = true;

			final String path = currentCacheMap.getFilePath(fileName);
			if (path != null && path.length() > 0)
			{
				File file = new File(path);
				if (file.exists())
				{
					(new FileDeleteTask(
						new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean deleted)
							{
								if (deleted)
								{
									// On success the item is unflagged and set back to READY; that
									// status change is also re-broadcast through
									// cacheStatusListener.
									currentCacheMap.setFlag(fileName, false);
									currentCacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
									broadcastDeleted(fileName, path);
								}
								else
								{
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								}
							}
						})).execute(path);
				}
				else
				{
					// A stored item whose file is already gone is reset the same way, but with no
					// DELETED broadcast.
					currentCacheMap.setFlag(fileName, false);
					currentCacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
				}
			}
		}

		return result;
	}

	/**
	 * This accessor and those below fall back to an empty string, false, CacheItem.empty() or a
	 * no-op when currentCacheMap is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		String result = "";

		if (currentCacheMap != null)
		{
			result = currentCacheMap.getDirectory();
		}

		return result;
	}

	public final CacheItem getCacheItem(String fileName)
	{
		CacheItem result;

		if (currentCacheMap != null)
		{
			result = currentCacheMap.getItem(fileName);
		}
		else
		{
			result = CacheItem.empty();
		}

		return result;
	}

	public final boolean containsItem(String fileName)
	{
		boolean result = false;

		if (currentCacheMap != null)
		{
			result = currentCacheMap.contains(fileName);
		}

		return result;
	}

	public final boolean isFileStored(String key)
	{
		boolean result = false;

		if (currentCacheMap != null)
		{
			result = currentCacheMap.isStored(key);
		}

		return result;
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setFlag(key,flag);
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setStatus(key, status);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status)
	{
		if (currentCacheMap != null)
		{
			currentCacheMap.setProgressStatus(key, progress, status);
		}
	}

	public final String getFilePath(String key)
	{
		String result = "";

		if (currentCacheMap != null)
		{
			result = currentCacheMap.getFilePath(key);
		}

		return result;
	}

	public final String getTempPath(String key)
	{
		String result = "";

		if (currentCacheMap != null)
		{
			result = currentCacheMap.getTempPath(key);
		}

		return result;
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The final save must start while currentCacheMap is still set; startSaver registers the
		// map statically, so the saver can still reach it by name.
		saveIfModified();

		if (currentCacheMap != null)
		{
			// The map may outlive this instance in the static registry, so its callbacks into this
			// service are cut.
			currentCacheMap.statusListener = null;
			currentCacheMap.deleteCallback = null;
		}
		currentCacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	// Downloads for another cache file are recorded in that file by the updater.
	private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent)
	{
		// All three values are required. The source extras, such as AUTOPLAY and its
		// PendingIntent, are copied first, so the three explicit extras override any with the same
		// name.
		if (cacheFileName != null && !cacheFileName.isEmpty() &&
				key != null && !key.isEmpty() &&
				path != null && !path.isEmpty())
		{
			Intent intent = new Intent("com.LorriTix.AudioCacheUpdater.action.SET_DOWNLOADED",
					null, getApplicationContext(), AudioCacheUpdater.class);
			if (sourceIntent != null)
			{
				intent.putExtras(sourceIntent.getExtras());
			}
			intent.putExtra("com.LorriTix.extra.AUDIO_CACHE_FILENAME", cacheFileName);
			intent.putExtra("com.LorriTix.extra.KEY", key);
			intent.putExtra("com.LorriTix.extra.PATH", path);
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Each branch acts only when the broadcast's cache file is current or the current map already
	 * holds the URI. The DOWNLOADED branch can also forward the result to the updater for another
	 * file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isCurrentFile;
			String fromURI = "";

			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.LorriTix.extra.AUDIO_CACHE_FILENAME");
			// A missing AUDIO_CACHE_FILENAME counts as not the current file.
			if (fileName != null && fileName.equals(currentFileName))
			{
				isCurrentFile = true;
			}
			else
			{
				isCurrentFile = false;
			}

			if ("com.LorriTix.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (isCurrentFile || currentCacheMap.contains(fromURI))
					{
						String toPath = intent.getStringExtra("com.LorriTix.extra.TO_PATH");

						currentCacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
						// Downloads reported as running are recorded as pending even if they did
						// not pass through startDownload.
						addPendingDownload(fromURI);

						broadcastDownloading(fromURI,toPath);
					}
				}
			}

			if ("com.LorriTix.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (isCurrentFile || currentCacheMap.contains(fromURI))
					{
						String toPath = intent.getStringExtra("com.LorriTix.extra.TO_PATH");
						// The item is flagged before its status changes, so listeners reacting to
						// DOWNLOADED see the flag already set.
						currentCacheMap.setFlag(fromURI,true);
						currentCacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.LorriTix.extra.AUTOPLAY", false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.LorriTix.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored so the bookkeeping
									// below still runs.
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// Read before the URI is removed below; after removal it would be false
						// for any non-current file.
						boolean isPendingStart = (isCurrentFile || isPendingDownload(fromURI));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromURI, toPath);
						// Only downloads this instance counted are decremented. When the last one
						// ends, pending changes are saved and the notification is removed.
						if (isPendingStart)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}

					// Example: a download started for file "a", then "b" was selected. On
					// DOWNLOADED for "a" the updater records the path in "a", and its SAVED
					// broadcast later clears the pending entry and the active count.
					if (!isCurrentFile)
					{
						String toPath = intent.getStringExtra("com.LorriTix.extra.TO_PATH");
						startUpdater(fileName, fromURI, toPath, intent);
					}
				}
			}

			if ("com.LorriTix.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (isCurrentFile || currentCacheMap.contains(fromURI))
					{
						long progress =
								intent.getLongExtra("com.LorriTix.extra.PROGRESS_BYTES", 0);
						long totalBytes =
								intent.getLongExtra("com.LorriTix.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.LorriTix.extra.TO_PATH");
						String toFilename = "";
						if (toPath != null)
						{
							// Uses the last '/' or, failing that, the last '\\'. "dir/song.mp3"
							// gives "song.mp3", and "song.mp3" stays as it is.
							int i = toPath.lastIndexOf('/');
							if (i < 0)
							{
								i = toPath.lastIndexOf('\\');
							}
							if (i >= 0)
							{
								toFilename = toPath.substring(i + 1);
							}
							else
							{
								toFilename = toPath;
							}
						}
						Notification notification =
								getNotificationBuilder()
										.setContentText(toFilename)
										.setProgress((int) totalBytes, (int)progress, false)
										.build();
						// The same id as the foreground notification, so this updates it in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.LorriTix.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (isCurrentFile || currentCacheMap.contains(fromURI))
					{
						// Status is set even when the download was not counted, but the counter
						// only changes for pending or current-file downloads.
						currentCacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
						boolean isPendingStart = (isCurrentFile || isPendingDownload(fromURI));
						if (isPendingStart)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromURI);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.LorriTix.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromURI = intent.getStringExtra("com.LorriTix.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0)
				{
					if (isCurrentFile || currentCacheMap.contains(fromURI))
					{
						currentCacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.LorriTix.extra.ERROR_MESSAGE");
						// A downloader message is forwarded with the URI under FILE; otherwise a
						// generic error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.LorriTix.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.LorriTix.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.LorriTix.extra.FILE", fromURI);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							broadcastError();
						}
						// Same counting rule as for cancellation.
						boolean isPendingStart = (isCurrentFile || isPendingDownload(fromURI));
						if (isPendingStart)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromURI);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the file in savingFileName are handled. Every outcome clears the guard and
	 * starts any deferred load; only SAVED moves lastSavedTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fileName;

			final String action = intent.getAction();

			if ("com.LorriTix.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					// Only a successful save moves lastSavedTime, so after a cancel or error
					// hasPendingChanges stays true. It moves to when the save started, so a change
					// made while the saver ran is still pending.
					lastSavedTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if ("com.LorriTix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if ("com.LorriTix.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoader(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

    /**
     * Handles both plain loads for the current file and MERGE_AND_DELETE loads for another file.
     * For merge requests, errors are ignored and a missing file only marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String fileName;

            final String action = intent.getAction();

            if ("com.LorriTix.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
					boolean merge = intent.getBooleanExtra("com.LorriTix.extra.MERGE_AND_DELETE",false);
					if (merge)
					{
						// Merge example: current "b" and loaded "old". The registered map for
						// "old" receives the items of "b", becomes currentCacheMap, and is
						// registered under "b".
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
						{
							AudioCacheMap cacheMap = findCacheMap(fileName);
							// With no registered map for the loaded name, nothing changes and no
							// LOADED is broadcast.
							if (cacheMap != null)
							{
								if (cacheMap != null)
								{
									cacheMap.deleteCallback = fileDeleteCallback;
									cacheMap.statusListener = cacheStatusListener;
									if (cacheMap != currentCacheMap && currentCacheMap != null)
									{
										cacheMap.merge(currentCacheMap);
									}
									currentCacheMap = cacheMap;
									registerCacheMap(currentFileName, currentCacheMap);
								}
								// The stored file sits in the app's private files directory and is
								// deleted because its items are now in memory under the current
								// file.
								File storedFile = getFileStreamPath(fileName);
								final String storedPath = storedFile.getAbsolutePath();
								if (storedFile.exists())
								{
									(new FileDeleteTask(
										new FileDeleteTask.DeleteCallback()
										{
											@Override
											public void onResult(boolean success)
											{
												// The merged items are already in memory.
											}
										})).execute(storedPath);
								}
								// Marking it not found makes later loadAndMerge calls skip this
								// name.
								markNotFound(AudioCacheService.this,fileName);

								if (fileName != null && fileName.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(fileName);
								}

								// Marks the merged map as modified so the next save writes it
								// under the current file name.
								lastModifiedTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					}
					else
					{
						// A plain load that finishes after another file was selected is ignored
						// here.
						if (fileName != null && fileName.equals(currentFileName))
						{
							// If the registry now holds a different map than currentCacheMap,
							// items gathered while loading are merged into it before it is
							// adopted.
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}
							// Stamping the time makes hasPendingChanges true, so the loaded and
							// merged items are written on the next conditional save.
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
                }
            }

            if ("com.LorriTix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.LorriTix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
				fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.LorriTix.extra.MERGE_AND_DELETE",false);
            	if (merge)
				{
					// Remembered so later loadAndMerge calls skip the missing file.
					markNotFound(AudioCacheService.this,fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
            }

            if ("com.LorriTix.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.LorriTix.extra.MERGE_AND_DELETE",false);
				// Merge load errors are dropped silently; the current map is untouched.
				if (!merge)
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
            }
        }
    }

	/**
	 * Handles results for downloads recorded into a cache file other than the current one. Only
	 * keys still pending are removed and counted down; DOWNLOADED is broadcast on success either
	 * way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String key;

			final String action = intent.getAction();

			if ("com.LorriTix.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				key = intent.getStringExtra("com.LorriTix.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.LorriTix.extra.PATH");
					// Autoplay is sent here because the downloader handler sends it only for the
					// current map.
					if (intent.getBooleanExtra("com.LorriTix.extra.AUTOPLAY", false))
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.LorriTix.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					boolean isPendingStart = isPendingDownload(key);
					if (isPendingStart)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key,path);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}

			if ("com.LorriTix.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				key = intent.getStringExtra("com.LorriTix.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean isPendingStart = isPendingDownload(key);
					if (isPendingStart)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.LorriTix.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				key = intent.getStringExtra("com.LorriTix.extra.KEY");
				if (key != null && key.length() > 0)
				{
					boolean isPendingStart = isPendingDownload(key);
					if (isPendingStart)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Every status change from the current map stamps lastModifiedTime, which makes
	 * hasPendingChanges true, then re-broadcasts STATUS_CHANGE with the enum name and forwards to
	 * statusListener.
	 */
	private CacheManager.StatusListener cacheStatusListener =
		new CacheManager.StatusListener()
		{
			@Override
			public void onStatusChanged(String key, CacheItem.CacheStatus status)
			{
				lastModifiedTime = System.currentTimeMillis();

				broadcastStatusChange(key, status);

				if (statusListener != null)
				{
					statusListener.onStatusChanged(key, status);
				}
			}
		};

	/**
	 * The broadcast helpers send only through LocalBroadcastManager, add CATEGORY_DEFAULT, and use
	 * FROM_URI, TO_PATH or FILENAME extras as each receiver expects.
	 */
	final void broadcastDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FROM_URI", key);
		intent.putExtra("com.LorriTix.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FROM_URI", key);
		intent.putExtra("com.LorriTix.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FROM_URI", key);
		intent.putExtra("com.LorriTix.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FILENAME", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.FROM_URI", key);
		intent.putExtra("com.LorriTix.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChange(String key, CacheItem.CacheStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.STATUS",status.name());
		intent.putExtra("com.LorriTix.extra.FILE",key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE marks an error not tied to one item.
		intent.putExtra("com.LorriTix.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.LorriTix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LorriTix.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.LorriTix.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes "notfound_" plus the name as true in the "AudioCacheService" preferences read by
	 * loadAndMerge. Null or empty names are ignored, and apply writes asynchronously.
	 */
	private static final void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences preferences =
					context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName,true);
					editor.apply();
				}
			}
		}
	}
}
