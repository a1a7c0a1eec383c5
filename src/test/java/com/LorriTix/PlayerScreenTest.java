/*
 * Robolectric tests run once for each player activity class listed by screens(), checking what
 * each screen shows. Each activity is started through ShowScreen.launch or built directly, and its
 * controller is kept in launched so destroyScreens ends it after the test. The tests check the
 * grid's titles against the playlist_titles array, the visible lines in trackInfoView after a row
 * is tapped, the toast and the dialogs around the track-info time-out, and the GridLayoutManager
 * span count under other screen qualifiers. They move the main looper forward by hand, either by
 * polling a bounded number of times or by exact idleFor steps.
 */
package com.LorriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The four player screens, each launched as the program does: the sample playlist in the grid,
 * the track-info flow's three endings (tags, no file, time-out) and the grid's columns.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Each row holds one activity class, and the name pattern labels each run by that class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{Audioplayer_1598611733_5c44f18bb5.class}, {Audioplayer_1598611733_5d10d00cb2.class},
				{Audioplayer_1598611734_8a4a54d590.class}, {Audioplayer_1598612619_ebcef02bfc.class}});
	}

	private final Class<? extends AudioPlayerActivity> screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds every controller from launch and grid, so each one is destroyed even when an assertion
	 * fails partway through a test.
	 */
	private final List<ActivityController<?>> launched = new ArrayList<>();

	public PlayerScreenTest(Class<? extends AudioPlayerActivity> screen) {
		this.screen = screen;
	}

	@After
	public void destroyScreens() {
		// Their receivers stay in the process-wide LocalBroadcastManager otherwise.
		for (ActivityController<?> controller : launched) {
			controller.destroy();
		}
	}

	private AudioPlayerActivity launch() throws Exception {
		ActivityController<? extends AudioPlayerActivity> controller = ShowScreen.launch(screen);
		launched.add(controller);
		return controller.get();
	}

	@Test
	public void launchShowsTheSampleTracksInTheGrid() throws Exception {
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), ShowScreen.titles(launch()));
	}

	@Test
	public void tagsOfAFileFillTheTrackInfoDialog() throws Exception {
		// The 16 zero bytes only make the path exist; the metadata shadow below supplies the tags
		// for it.
		File song = new File(app.getFilesDir(), "song.mp3");
		Playlist playlist = new Playlist("saved", "Saved");

		try (FileOutputStream out = new FileOutputStream(song)) {
			out.write(new byte[16]);
		}
		playlist.tracks.add(new AudioItem(song.getPath(), "Song", "A tagged song", "audio/mpeg"));
		// Saved under the name the activity reads, so that position 0 of the launched grid is this
		// track rather than a sample track.
		new Playlist.PlaylistLoader(playlist).save(app, AudioPlayerActivity.PLAYLIST_FILENAME);
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag Title");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag Album");

		List<String> info = trackInfoAfterTap(launch(), 0);
		// containsAll leaves the order and any extra lines, such as a title line, unchecked; the
		// message prints every visible line if the check fails.
		assertTrue(info.toString(), info.containsAll(Arrays.asList("Tag Artist", "Tag Album", "A tagged song")));
	}

	@Test
	public void aTrackWithNoFileShowsOnlyItsTitleAndDescription() throws Exception {
		// The sample's last track has no file.
		int last = app.getResources().getStringArray(R.array.playlist_files).length - 1;
		// The expected lines are the title and the description at the same index of the sample
		// arrays.
		List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)[last],
				app.getResources().getStringArray(R.array.playlist_descriptions)[last]);

		List<String> info = trackInfoAfterTap(launch(), last);
		// 8a4a shows the file's name, empty here, in place of the title.
		assertTrue(info.toString(), expected.containsAll(info) && info.contains(expected.get(1)));
	}

	@Test
	public void aMissingLocalFileEndsInTheToastAfterTheTimeOut() throws Exception {
		AudioPlayerActivity activity = launch();

		// The sample's third track is a local file that does not exist.
		tap(activity, 2);
		// Right after the tap, dialog 3 is showing while the lookup waits for its answer.
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		// Idling to one millisecond short of TRACK_INFO_TIMEOUT_MILLIS must give no toast yet, and
		// one more millisecond must give it, which pins the exact deadline.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayerActivity.TRACK_INFO_TIMEOUT_MILLIS - 1));
		assertNull(ShadowToast.getLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Once the time-out has passed, neither dialog 3 nor dialog 2 is left.
		assertNull(shadowOf(activity).getDialogById(3));
		assertNull(shadowOf(activity).getDialogById(2));
	}

	@Test
	public void aLargeScreenSizesColumnsByTheScreenWidthInPixels() {
		// With the default qualifiers the grid uses the preferred count.
		assertEquals(AudioPlayerActivity.COLUMNS, spanCount(grid()));
		// ColumnGridLayoutManager aims at 1280 dp / 2 = 640 dp = 1280 px per column at xhdpi: the
		// preferred count on a grid spanning the 2560 px screen.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land-xhdpi");
		RecyclerView grid = grid();
		assertEquals(AudioPlayerActivity.COLUMNS, spanCount(grid));

		// A grid twice as wide gets twice the columns, also when it is attached again.
		grid.layout(0, 0, 2 * grid.getWidth(), grid.getHeight());
		ViewGroup parent = (ViewGroup) grid.getParent();
		// The check runs twice to show that each detach and reattach computes the count again from
		// the current width.
		for (int i = 0; i < 2; i++) {
			parent.removeView(grid);
			parent.addView(grid);
			assertEquals(2 * AudioPlayerActivity.COLUMNS, spanCount(grid));
		}
	}

	private RecyclerView grid() {
		ActivityController<? extends AudioPlayerActivity> controller = Robolectric.buildActivity(screen).setup();
		launched.add(controller);
		// Advances the main looper by 100 ms so that posted layout work runs before the span count
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return controller.get().grid;
	}

	private static int spanCount(RecyclerView grid) {
		return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
	}

	private static void tap(AudioPlayerActivity activity, int position) {
		// findViewHolderForAdapterPosition only finds rows that have been laid out, so position
		// must be a row that is on screen.
		activity.grid.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/** Taps a track, waits (bounded) for dialog 2 and answers the lines it shows. */
	private static List<String> trackInfoAfterTap(AudioPlayerActivity activity, int position) throws InterruptedException {
		List<String> lines = new ArrayList<>();

		tap(activity, position);
		// At most 500 rounds of idling with a 10 ms sleep, about five seconds. The loop stops as
		// soon as dialog 2 exists.
		for (int i = 0; i < 500 && shadowOf(activity).getDialogById(2) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(shadowOf(activity).getDialogById(2).isShowing());
		assertNull(shadowOf(activity).getDialogById(3));
		// Only VISIBLE children are collected, so hidden rows drop out. Each child is cast to
		// TextView.
		for (int i = 0; i < activity.trackInfoView.getChildCount(); i++) {
			TextView line = (TextView) activity.trackInfoView.getChildAt(i);
			if (line.getVisibility() == View.VISIBLE) {
				lines.add(line.getText().toString());
			}
		}
		return lines;
	}
}
