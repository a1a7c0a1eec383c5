/*
 * Robolectric tests run once for each playlist manager IntentService in managers(). Each row
 * carries the class, its action prefix, and function references that set and read its current
 * playlist and read its status. setUp clears that playlist and AudioService.playlist, then
 * registers one LocalBroadcastManager receiver for the five broadcast actions under the prefix;
 * each broadcast is added to received. run starts a new service instance with an intent and idles
 * the main looper until the expected number of broadcasts arrives or five seconds pass. handle
 * calls onHandleIntent on the test thread through reflection, so that state set by an earlier
 * request on the same instance carries over.
 */
package com.LorriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The five playlist managers driven by their intents, with the shipped sample arrays as the tracks
 * to expand with: the LOAD, EXPAND and SAVE jobs, then the rules they rest on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys use this one fixed prefix for every manager, while action names use each class's
	 * own prefix.
	 */
	private static final String EXTRA = "com.LorriTix.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The rows hide naming differences behind the same functional types: one manager uses
		// getStatus instead of readStatus, and another uses setLastPlaylist and getLastPlaylist.
		return Arrays.asList(
				row("37a9", Audioplayer_1598611733_37a947e786_PlaylistManager.class,
						Audioplayer_1598611733_37a947e786_PlaylistManager.getActionPrefix(),
						Audioplayer_1598611733_37a947e786_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598611733_37a947e786_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598611733_37a947e786_PlaylistManager::readStatus),
				row("5c44", Audioplayer_1598611733_5c44f18bb5_PlaylistManager.class,
						Audioplayer_1598611733_5c44f18bb5_PlaylistManager.getActionPrefix(),
						Audioplayer_1598611733_5c44f18bb5_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598611733_5c44f18bb5_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598611733_5c44f18bb5_PlaylistManager::readStatus),
				row("5d10", Audioplayer_1598611733_5d10d00cb2_PlaylistManager.class,
						Audioplayer_1598611733_5d10d00cb2_PlaylistManager.getActionPrefix(),
						Audioplayer_1598611733_5d10d00cb2_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598611733_5d10d00cb2_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598611733_5d10d00cb2_PlaylistManager::getStatus),
				row("8a4a", Audioplayer_1598611734_8a4a54d590_PlaylistManager.class,
						Audioplayer_1598611734_8a4a54d590_PlaylistManager.getActionPrefix(),
						Audioplayer_1598611734_8a4a54d590_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1598611734_8a4a54d590_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598611734_8a4a54d590_PlaylistManager::readStatus),
				row("ebcf", Audioplayer_1598612619_ebcef02bfc_PlaylistManager.class,
						Audioplayer_1598612619_ebcef02bfc_PlaylistManager.getActionPrefix(),
						Audioplayer_1598612619_ebcef02bfc_PlaylistManager::setLastPlaylist,
						Audioplayer_1598612619_ebcef02bfc_PlaylistManager::getLastPlaylist,
						Audioplayer_1598612619_ebcef02bfc_PlaylistManager::readStatus));
	}

	/**
	 * name only labels the run; the constructor does not keep it.
	 */
	private static Object[] row(String name, Class<? extends IntentService> cls, String prefix,
			Consumer<Playlist> setCurrent, Supplier<Playlist> current,
			Function<ContextWrapper, PlaylistStatus> status) {
		return new Object[] {name, cls, prefix, setCurrent, current, status};
	}

	private final Class<? extends IntentService> cls;
	private final String prefix;
	private final Consumer<Playlist> setCurrent;
	private final Supplier<Playlist> current;
	private final Function<ContextWrapper, PlaylistStatus> status;

	private Application app;
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Broadcasts arrive on the main looper, so received only grows while the test idles that
	 * looper.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	public PlaylistManagerTest(String name, Class<? extends IntentService> cls, String prefix,
			Consumer<Playlist> setCurrent, Supplier<Playlist> current,
			Function<ContextWrapper, PlaylistStatus> status) {
		this.cls = cls;
		this.prefix = prefix;
		this.setCurrent = setCurrent;
		this.current = current;
		this.status = status;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist and AudioService.playlist are static, so both are cleared before
		// and after each test to keep runs apart.
		setCurrent.accept(null);
		AudioService.playlist = null;
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + b);
		}
		// IntentFilter matching requires every category on an intent to be in the filter, so
		// broadcasts that carry CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		setCurrent.accept(null);
		AudioService.playlist = null;
	}

	@Test
	public void loadsNothingThenExpandsAndSavesThenLoadsTheSavedPlaylist() throws Exception {
		// No file named list exists yet, so loading reports NOT_FOUND and leaves no current
		// playlist.
		run(loadIntent("list"), 1);
		assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertNull(current.get());

		Playlist base = basePlaylist();
		setCurrent.accept(base);
		// With SAVE_AFTER_EXPANDING set, two broadcasts are expected: EXPANDED with the playlist
		// id, then SAVED with the file name.
		run(expandIntent().putExtra(EXTRA + "FILENAME", "list"), 2);
		assertBroadcast(0, "PLAYLIST_EXPANDED", null);
		assertEquals("base", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertBroadcast(1, "PLAYLIST_SAVED", null);
		assertEquals("list", received.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		Playlist expanded = current.get();
		// The expanded tracks must equal the sample array rows exactly, in order.
		assertEquals(sampleTracks(), describe(expanded));
		// The manager must hand the same object to AudioService, not a copy.
		assertSame(expanded, AudioService.playlist);

		setCurrent.accept(null);
		run(loadIntent("list"), 1);
		assertBroadcast(0, "PLAYLIST_LOADED", null);
		assertEquals("base", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Loading the saved file restores the id and title kept through expanding and saving, and
		// sets the status to FRESH.
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		Playlist loaded = current.get();
		assertEquals("Base list", loaded.title);
		assertEquals(sampleTracks(), describe(loaded));
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void aSavedPlaylistIsStaleOnlyPastTheMaxAge() throws Exception {
		setCurrent.accept(basePlaylist());
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"), 1);
		assertBroadcast(0, "PLAYLIST_SAVED", null);
		setCurrent.accept(null);
		// After a 30 ms sleep the file is older than the 10 ms maximum age passed next, so the
		// load reports STALE.
		Thread.sleep(30);

		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), 1);
		assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		assertNull(current.get());

		// Without the extra the max age is one day.
		run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old"), 1);
		assertBroadcast(0, "PLAYLIST_LOADED", null);
		// The default maximum age loads the single base track just as it was saved.
		assertEquals(Arrays.asList("a.mp3|A|first|audio/mpeg"), describe(current.get()));
	}

	@Test
	public void anEmptyNameOrAnUnreadableFileIsAnErrorLoading() throws Exception {
		// An empty name fails with an ERROR broadcast, while an unreadable file fails with
		// PLAYLIST_NOT_LOADED; both set ERROR_LOADING.
		run(loadIntent(""), 1);
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_LOADING);

		try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		run(loadIntent("bad"), 1);
		assertBroadcast(0, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
		assertNull(current.get());
	}

	@Test
	public void expandingWithNoCurrentPlaylistIsAnError() throws Exception {
		// With no current playlist, expanding gives one ERROR broadcast and no save, so the file
		// is never written.
		run(expandIntent().putExtra(EXTRA + "FILENAME", "list"), 1);
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_EXPANDING);
		assertFalse(app.getFileStreamPath("list").exists());
	}

	@Test
	public void savingWithNoFileNameOrNoPlaylistIsAnError() throws Exception {
		setCurrent.accept(basePlaylist());
		// The SAVE intent carries no FILENAME extra.
		run(intent("SAVE"), 1);
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_SAVING);

		// Expanding still succeeds; only the save after it fails.
		run(expandIntent(), 2);
		assertBroadcast(0, "PLAYLIST_EXPANDED", null);
		assertBroadcast(1, "ERROR", PlaylistStatus.ERROR_SAVING);

		setCurrent.accept(null);
		// A file name with no playlist also fails, and no file is created.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"), 1);
		assertBroadcast(0, "ERROR", PlaylistStatus.ERROR_SAVING);
		assertFalse(app.getFileStreamPath("list").exists());
	}

	@Test
	public void afterCancelLoadAndExpandAreCancelled() throws Exception {
		// The saved file means the load below would succeed if the cancel had no effect.
		new Playlist.PlaylistLoader(basePlaylist()).save(app, "list");
		// CANCEL goes through startCommand on this instance; later requests use handle on the same
		// instance so they see the cancel. received is cleared to drop anything sent for the
		// cancel itself.
		ServiceController<? extends IntentService> controller =
				Robolectric.buildService(cls, intent("CANCEL")).create().startCommand(0, 1);
		received.clear();

		// handle runs synchronously, but its broadcasts only reach the receiver after the main
		// looper idles.
		handle(controller.get(), loadIntent("list"));
		shadowOf(Looper.getMainLooper()).idle();
		assertBroadcast(0, "ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertNull(current.get());

		Playlist base = basePlaylist();
		setCurrent.accept(base);
		received.clear();
		handle(controller.get(), expandIntent().putExtra(EXTRA + "FILENAME", "expanded"));
		shadowOf(Looper.getMainLooper()).idle();
		// The first broadcast tells of the cancel.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
		// The cancelled expand must leave the current playlist as the same object and write no
		// file.
		assertSame(base, current.get());
		assertFalse(app.getFileStreamPath("expanded").exists());
		controller.destroy();
	}

	@Test
	public void theStaticQueriesReadTheStatusLeftByTheLastRequest() throws Exception {
		// Before any request the status is UNKNOWN and all three queries are false.
		assertQueries(PlaylistStatus.UNKNOWN, false, false, false);

		// Without the resource ids getStringArray(0) throws, and EXPANDING is left behind.
		setCurrent.accept(basePlaylist());
		// Only created, never started, so only the direct handle call below runs.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(cls).create();
		try {
			handle(controller.get(), intent("EXPAND"));
			fail("expected Resources.NotFoundException");
		} catch (Resources.NotFoundException expected) {
			// the worker thread would die here
		}
		controller.destroy();
		// A status stuck at EXPANDING makes all three queries true.
		assertQueries(PlaylistStatus.EXPANDING, true, true, true);

		// The next request overwrites the status, and an ERROR_LOADING status makes all three
		// queries false.
		run(loadIntent(""), 1);
		assertQueries(PlaylistStatus.ERROR_LOADING, false, false, false);
	}

	private void assertQueries(PlaylistStatus expected, boolean expanding, boolean loadingOrExpanding,
			boolean savingOrExpanding) throws Exception {
		assertEquals(expected, status.apply(app));
		assertEquals(expanding, query("isExpanding"));
		assertEquals(loadingOrExpanding, query("isLoadingOrExpanding"));
		assertEquals(savingOrExpanding, query("isSavingOrExpanding"));
	}

	private boolean query(String name) throws Exception {
		// Each query is a static method taking a ContextWrapper, found by reflection and invoked
		// with a null target. setAccessible allows calls to methods that are not public.
		Method m = cls.getDeclaredMethod(name, ContextWrapper.class);
		m.setAccessible(true);
		return (Boolean) m.invoke(null, app);
	}

	/**
	 * Starts a new instance with the intent, and waits (bounded) for the given number of
	 * broadcasts from its worker thread.
	 */
	private void run(Intent intent, int broadcasts) throws InterruptedException {
		received.clear();
		ServiceController<? extends IntentService> controller =
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		// A five-second deadline. Each round sleeps 2 ms and then idles the main looper so
		// broadcasts from the worker reach the receiver.
		long end = System.currentTimeMillis() + 5000;
		while (received.size() < broadcasts && System.currentTimeMillis() < end) {
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The count check is exact and runs after destroy, so the service is ended even when too
		// few broadcasts arrive.
		controller.destroy();
		assertEquals(broadcasts, received.size());
	}

	/**
	 * Runs onHandleIntent on the test thread.
	 */
	private void handle(IntentService service, Intent intent) throws Exception {
		Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		try {
			m.invoke(service, intent);
		} catch (InvocationTargetException e) {
			// The cause is rethrown so callers see the service's own exception, such as
			// Resources.NotFoundException, instead of the reflection wrapper.
			throw (Exception) e.getCause();
		}
	}

	private void assertBroadcast(int index, String broadcast, PlaylistStatus expected) {
		Intent intent = received.get(index);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		// A null expected status checks only the action. Otherwise the STATUS extra must hold the
		// enum's name, and the manager's status query must agree with it.
		if (expected != null) {
			assertEquals(expected.name(), intent.getStringExtra(EXTRA + "STATUS"));
			assertEquals(expected, status.apply(app));
		}
	}

	private Intent intent(String action) {
		// An explicit intent addressed to the manager class, with an action built from its prefix
		// plus action. and the given name.
		return new Intent(prefix + "action." + action, null, app, cls);
	}

	private Intent loadIntent(String filename) throws Exception {
		// Uses the manager's own createLoadIntent, so the test depends on that method and not on
		// key names written by hand.
		Method m = cls.getDeclaredMethod("createLoadIntent", Context.class, String.class);
		m.setAccessible(true);
		return (Intent) m.invoke(null, app, filename);
	}

	private Intent expandIntent() {
		// The four resource ids name the sample arrays. The save flag makes a successful expand
		// send a second broadcast.
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Playlist basePlaylist() {
		Playlist p = new Playlist("base", "Base list");
		p.tracks.add(new AudioItem("a.mp3", "A", "first", "audio/mpeg"));
		return p;
	}

	/**
	 * Builds one file|title|description|type row per index; it indexes the other arrays by the
	 * length of the files array.
	 */
	private List<String> sampleTracks() {
		Resources r = app.getResources();
		String[] files = r.getStringArray(R.array.playlist_files);
		String[] titles = r.getStringArray(R.array.playlist_titles);
		String[] descriptions = r.getStringArray(R.array.playlist_descriptions);
		String[] types = r.getStringArray(R.array.playlist_types);
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
		}
		return tracks;
	}

	/**
	 * Uses the same row format as sampleTracks so the lists compare directly, and fails at once on
	 * a null playlist.
	 */
	private static List<String> describe(Playlist playlist) {
		assertNotNull(playlist);
		List<String> tracks = new ArrayList<>();
		for (AudioItem t : playlist.tracks) {
			tracks.add(t.file + "|" + t.title + "|" + t.description + "|" + t.type);
		}
		return tracks;
	}
}
