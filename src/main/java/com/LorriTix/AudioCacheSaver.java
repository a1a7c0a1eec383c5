package com.LorriTix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService that writes the cache map registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, or ERROR when no map is registered or the file can't be
 * written. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
	}

	/**
	 * The foreground notification of the saver and the updater, on AudioCacheService's channel.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
		String result = "ERROR";
		AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
		if (cacheMap != null)
		{
			try
			{
				cacheMap.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			}
			catch (IOException e)
			{
			}
		}

		Intent reply = new Intent("com.LorriTix.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.LorriTix.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
