package com.LorriTix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * IntentService that records a finished download in a cache file that is no longer current
 * (ACTION_SET_DOWNLOADED): it marks KEY downloaded in the map of AUDIO_CACHE_FILENAME (the one
 * registered under that name, else the one in the app's private file), writes that file and
 * broadcasts SAVED, or ERROR when it can't, with the extras it was given (KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT among them). It is started with startForegroundService, so it runs in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.LorriTix.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}

		String fileName = intent.getStringExtra("com.LorriTix.extra.AUDIO_CACHE_FILENAME");
		File file = getFileStreamPath(fileName);
		String result = "ERROR";
		try
		{
			// The registered map is the newest: a later selectFile of this file takes it.
			AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
			if (cacheMap == null)
			{
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
				if (file.exists())
				{
					cacheMap.readFrom(file);
				}
			}
			cacheMap.setDownloaded(intent.getStringExtra("com.LorriTix.extra.KEY"));
			cacheMap.writeTo(file);
			result = "SAVED";
		}
		catch (IOException e)
		{
		}

		Intent reply = new Intent("com.LorriTix.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
