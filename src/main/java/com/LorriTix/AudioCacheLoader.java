package com.LorriTix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the app's private cache file FILENAME into a new cache map, registers
 * the map under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR
 * when it can't be read. Each reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra("com.LorriTix.extra.FILENAME");
		String result;
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
		try
		{
			cacheMap.readFrom(getFileStreamPath(fileName));
			// Registered before LOADED is sent: the service looks the map up by name.
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}

		Intent reply = new Intent("com.LorriTix.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.LorriTix.extra.FILENAME", fileName);
		reply.putExtra("com.LorriTix.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.LorriTix.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
