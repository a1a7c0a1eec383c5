/*
 * Each test collects the cache service's local broadcasts in a list. It then calls await, which in
 * a loop idles the main looper, hands every intent started so far to one live instance per service
 * class, and takes the first collected broadcast of the wanted name. Services started this way run
 * their own threads, so waits poll with short sleeps up to a fixed limit. Responses for paths
 * under /slow/ stall after 1024 bytes until the release latch opens, which keeps a download in
 * progress long enough to be cancelled.
 */
package com.LorriTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven by its intents and the calls of a bound client, with the services it
 * starts run for real: downloads come from a loopback HTTP server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.LorriTix.extra.";
	/**
	 * Only actions under this prefix are registered, so FileDownloader's own broadcasts, which use
	 * another prefix, never reach the list.
	 */
	private static final String BROADCAST = "com.LorriTix.AudioCache.broadcast.";
	private static final byte[] AUDIO = new byte[200 * 1024];

	static
	{
		// The fixed seed gives the same bytes on every run, and 200 KiB spans several 16 KiB
		// reads, so stored files can be compared byte for byte.
		new Random(7).nextBytes(AUDIO);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver as the main looper is idled; await removes each broadcast it returns,
	 * so it is consumed only once.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private final List<ServiceController<?>> controllers = new ArrayList<>();
	private ServiceController<AudioCacheService> cacheService;
	/**
	 * Maps a service class name to its live instance, so a later intent for the same class reaches
	 * the same instance.
	 */
	private final Map<String, Service> running = new HashMap<>();
	/**
	 * Holds /slow/ responses after their first 1024 bytes; opened by the cancel test and always in
	 * tearDown, so no handler waits its full 10 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	/**
	 * Incremented for each delivered intent, giving each onStartCommand call on these services a
	 * distinct id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		// Audio, except *.html (a web page) and /missing/ (404); /slow/ waits for release midway.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type",
					path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Every response declares AUDIO.length bytes, even a 404, so the only thing the
			// downloader can fail on is the status code or the content type.
			exchange.sendResponseHeaders(path.startsWith("/missing/") ? 404 : 200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO, 0, 1024);
				// Flushing lets the client receive the headers and the first bytes before a /slow/
				// response stalls.
				out.flush();
				if (path.startsWith("/slow/"))
				{
					release.await(10, TimeUnit.SECONDS);
				}
				out.write(AUDIO, 1024, AUDIO.length - 1024);
			}
			catch (IOException | InterruptedException e)
			{
				// the client went away
			}
		});
		// A thread pool keeps a stalled /slow/ response from blocking requests for other paths.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		// Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
				"SAVED", "LOADED", "CANCELLED", "ERROR", "STATUS_CHANGE" })
		{
			filter.addAction(BROADCAST + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// Opened first so that a stalled handler returns before the server is stopped.
		release.countDown();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (cacheService != null)
		{
			cacheService.destroy();
		}
		for (ServiceController<?> controller : controllers)
		{
			controller.destroy();
		}
		server.stop(0);
	}

	/**
	 * A new AudioCacheService; the previous one is destroyed, since a device runs one at a time.
	 */
	private AudioCacheService createService()
	{
		if (cacheService != null)
		{
			cacheService.destroy();
		}
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		return cacheService.get();
	}

	private static Intent intent(String action, String extra, String value)
	{
		return new Intent("com.LorriTix.AudioCache.action." + action).putExtra(EXTRA + extra, value);
	}

	private static void send(AudioCacheService service, Intent intent)
	{
		// Direct sends always use start id 1, bypassing the started-service queue.
		service.onStartCommand(intent, 0, 1);
	}

	/**
	 * Hands each intent started so far to its service, one instance per class as on a device.
	 */
	private void runStartedServices() throws Exception
	{
		Intent intent;
		// Pops each intent started through the application, including intents that a service
		// starts while handling an earlier one.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			if (!running.containsKey(name))
			{
				ServiceController<? extends Service> controller = Robolectric.buildService(
						Class.forName(name).asSubclass(Service.class), intent).create();
				controllers.add(controller);
				running.put(name, controller.get());
			}
			// The intent used to build a new service is also delivered here, because create()
			// alone does not call onStartCommand.
			running.get(name).onStartCommand(intent, 0, ++startId);
		}
	}

	/**
	 * Runs the started services and the main looper until the service broadcasts name, and takes
	 * that broadcast.
	 */
	private Intent await(String name) throws Exception
	{
		// At most 1000 rounds with 10 ms sleeps, so a missing broadcast fails after roughly ten
		// seconds.
		for (int i = 0; i < 1000; i++)
		{
			// Idling delivers broadcasts and main-thread callbacks posted since the last round;
			// services run next may post more, which the following round picks up.
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			for (Iterator<Intent> it = broadcasts.iterator(); it.hasNext(); )
			{
				Intent intent = it.next();
				if (intent.getAction().equals(BROADCAST + name))
				{
					it.remove();
					return intent;
				}
			}
			Thread.sleep(10);
		}
		fail("no " + name + " broadcast");
		return null;
	}

	/**
	 * The file is removed asynchronously, so the main looper is idled while polling so that any
	 * deletion result posted to it is handled before the final check.
	 */
	private void awaitGone(File file) throws Exception
	{
		for (int i = 0; i < 1000 && file.exists(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
	}

	private String download(AudioCacheService service, String name) throws Exception
	{
		String uri = base + "audio/" + name;
		send(service, intent("DOWNLOAD", "FROM_URI", uri));
		// The first DOWNLOADED broadcast must name this URI; a DOWNLOADED for any other URI fails
		// the assertion.
		assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		return uri;
	}

	@Test
	public void downloadStoresFilesThenAnswersAlreadyInCache() throws Exception
	{
		AudioCacheService service = createService();
		String first = base + "audio/first.mp3";
		String second = base + "audio/second.mp3";
		send(service, intent("DOWNLOAD", "FROM_URI", first));
		send(service, intent("DOWNLOAD", "FROM_URI", second));

		// The two downloads may finish in either order, so the URIs are compared as sets; Set.of
		// throws if both broadcasts carry the same URI.
		assertEquals(Set.of(first, second), Set.of(await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"),
				await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI")));
		for (String uri : new String[] { first, second })
		{
			assertTrue(service.isFileStored(uri));
			assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		}
		assertTrue(shadowOf(service).isForegroundStopped());

		send(service, intent("DOWNLOAD", "FROM_URI", first));
		assertEquals(service.getFilePath(first), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// No service was started, so the file that was already stored was answered without
		// downloading it again.
		assertNull(shadowOf(app).getNextStartedService());
		// Nothing is downloading, so no foreground notification is left up.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void webPageOrMissingFileGivesError() throws Exception
	{
		AudioCacheService service = createService();
		for (String uri : new String[] { base + "audio/page.html", base + "missing/lost.mp3" })
		{
			send(service, intent("DOWNLOAD", "FROM_URI", uri));
			Intent error = await("ERROR");
			// The error names the URI under FILE, not FROM_URI.
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(
					uri.endsWith(".html") ? "text/html" : "404"));
			assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
			assertFalse(service.isFileStored(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
			// Neither the final file nor its .tmp remains: the web page path returns before the
			// temporary file is opened, and the 404 path fails before it as well.
			assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
		}
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		AudioCacheService service = createService();
		String uri = download(service, "gone.mp3");
		String path = service.getFilePath(uri);

		send(service, intent("DELETE", "FROM_URI", uri));
		assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isFileStored(uri));
	}

	@Test
	public void savedCacheIsLoadedByANewService() throws Exception
	{
		AudioCacheService first = createService();
		String uri = download(first, "kept.mp3");
		send(first, intent("SAVE_CACHE", "FILENAME", "kept.cache"));
		assertEquals("kept.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A new process holds no maps: selecting the file loads it.
		AudioCacheService.registerCacheMap("kept.cache", null);
		AudioCacheService second = createService();
		second.selectFile("kept.cache");
		// Loading is asynchronous, so the test waits for LOADED before querying.
		assertEquals("kept.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(second.isFileStored(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getCacheItem(uri).status);
	}

	@Test
	public void cancelDownloadStopsIt() throws Exception
	{
		AudioCacheService service = createService();
		String uri = base + "slow/long.mp3";
		send(service, intent("DOWNLOAD", "FROM_URI", uri));
		// DOWNLOADING comes before the body is read, and the /slow/ path then holds the transfer,
		// so the download is still running here.
		await("DOWNLOADING");

		service.cancelDownload(uri);
		// This delivers the cancel intent to FileDownloader.onStartCommand, which records it at
		// once while the worker thread is still blocked in its read.
		runStartedServices();
		// Releasing the response lets that read return; the loop then sees the cancel, deletes the
		// .tmp file and reports CANCELLED.
		release.countDown();
		String status;
		do
		{
			// Other status changes may arrive first, so the test keeps taking STATUS_CHANGE
			// broadcasts until one reports CANCELLED.
			status = await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS");
		}
		while (!"CANCELLED".equals(status));
		assertFalse(service.isFileStored(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getFilePath(uri) + ".tmp").exists());
	}

	@Test
	public void mapBeyondCapacityDropsTheEldestAndDeletesItsFile() throws Exception
	{
		List<String> told = new ArrayList<>();
		// Capacity 2, with a listener that records each eviction as key, path and success.
		AudioCacheMap map = new AudioCacheMap(2,
				(key, path, success) -> told.add(key + " " + path + " " + success));
		String eldest = "http://example.org/eldest.mp3";
		File file = new File(map.getFilePath(eldest));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		map.setStatus(eldest, CacheItem.CacheStatus.DOWNLOADED);
		map.setStatus("http://example.org/b.mp3", CacheItem.CacheStatus.QUEUED);
		// This third entry exceeds the capacity, so the first one set, eldest, is dropped.
		map.setStatus("http://example.org/c.mp3", CacheItem.CacheStatus.QUEUED);

		assertFalse(map.contains(eldest));
		assertTrue(map.contains("http://example.org/b.mp3"));
		awaitGone(file);
		// The listener was called exactly once, for eldest, with its file path and a successful
		// delete.
		assertEquals(List.of(eldest + " " + file.getPath() + " true"), told);
	}

	@Test
	public void loadAndMergeAddsAnotherCacheFileOnce() throws Exception
	{
		AudioCacheService old = createService();
		String stored = download(old, "old.mp3");
		send(old, intent("SAVE_CACHE", "FILENAME", "old.cache"));
		await("SAVED");

		AudioCacheService service = createService();
		service.selectFile("new.cache");
		String queued = base + "audio/new.mp3";
		// An item added to the selected map before merging must survive the merge unchanged.
		service.setItemStatus(queued, CacheItem.CacheStatus.QUEUED);
		service.loadAndMerge("old.cache");
		assertEquals("old.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isFileStored(stored));
		assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(queued).status);

		// The merged file is deleted and never merged again.
		awaitGone(app.getFileStreamPath("old.cache"));
		service.loadAndMerge("old.cache");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception
	{
		AudioCacheService service = createService();
		Intent save = intent("SAVE_CACHE", "FILENAME", "changes.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.setItemStatus(base + "audio/a.mp3", CacheItem.CacheStatus.QUEUED);
		send(service, save);
		await("SAVED");

		send(service, save);
		// The map has not changed since the last save, so no saving service is started.
		assertNull(shadowOf(app).getNextStartedService());

		// Waits a few milliseconds so the next change does not fall in the same millisecond as the
		// save.
		Thread.sleep(5);

		service.setItemStatus(base + "audio/a.mp3", CacheItem.CacheStatus.READY);
		send(service, save);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadEndingAfterSelectFileIsRecordedInItsOwnCacheFile() throws Exception
	{
		AudioCacheService service = createService();
		service.selectFile("before.cache");
		String uri = base + "audio/switched.mp3";
		service.download(uri);
		// The download began while before.cache was selected and finishes after after.cache is
		// selected.
		service.selectFile("after.cache");

		assertEquals(uri, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(service.containsItem(uri));
		// before.cache is read back directly, with no listener, to check what was written to that
		// file.
		AudioCacheMap before = new AudioCacheMap(8, null);
		before.readFrom(app.getFileStreamPath("before.cache"));
		assertTrue(before.isStored(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, before.getStatus(uri));
	}
}
