package com.LorriTix;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH, one download at a time on its worker thread,
 * through the temporary file TO_PATH + ".tmp" (AudioCacheMap.createTempPath). It broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each echoing the request's FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. ACTION_CANCEL is acted on in
 * onStartCommand, which runs while a download is in progress: a download of its FROM_URI started
 * before it stops at its next read.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.LorriTix.FileDownloader.action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.LorriTix.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.LorriTix.extra.";
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final long PROGRESS_STEP = 64 * 1024;
	private static final int TIMEOUT_MILLIS = 30 * 1000;

	private LocalBroadcastManager broadcastManager;

	// FROM_URI to the TIMESTAMP of its last cancel request, written in onStartCommand
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0));
		}

		// Passing the intent on queues it, including ACTION_CANCEL, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * True when a cancel of fromURI was requested at or after the download's timestamp.
	 */
	private boolean isCancelled(String fromURI, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromURI);
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}

		String fromURI = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		File tempFile = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try
		{
			if (isCancelled(fromURI, timestamp))
			{
				broadcast("CANCELLED", intent);
				return;
			}

			connection = (HttpURLConnection)new URL(fromURI).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}

			// "text/html; charset=utf-8" is of type "text/html"
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableTypes =
					intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableTypes != null &&
					unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				broadcastError(intent, getString(R.string.unacceptable_content_type, fromURI, contentType));
				return;
			}

			broadcast("DOWNLOADING", intent);
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long reportedBytes = 0;
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(tempFile))
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled(fromURI, timestamp))
					{
						out.close();
						tempFile.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes - reportedBytes >= PROGRESS_STEP)
					{
						reportedBytes = progressBytes;
						Intent progressIntent = createBroadcast("PROGRESS", intent);
						progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
						progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
						broadcastManager.sendBroadcast(progressIntent);
					}
				}
			}

			if (!tempFile.renameTo(new File(toPath)))
			{
				throw new IOException("unable to move " + tempFile + " to " + toPath);
			}
			broadcast("DOWNLOADED", intent);
		}
		catch (IOException e)
		{
			tempFile.delete();
			broadcastError(intent, getString(R.string.unable_to_download, fromURI, e.getMessage()));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent request, String errorMessage)
	{
		Intent intent = createBroadcast("ERROR", request);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcast(String name, Intent request)
	{
		broadcastManager.sendBroadcast(createBroadcast(name, request));
	}

	/**
	 * The broadcast of the given name for the request, with the request's extras that every reply
	 * echoes.
	 */
	private Intent createBroadcast(String name, Intent request)
	{
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		intent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
				request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
		intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", request.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
		intent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT",
				(PendingIntent)request.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
		return intent;
	}
}
