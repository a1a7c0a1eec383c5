/*
 * Runs the player screen shared by the Audioplayer variants, routing every playlist and track-info
 * step through the abstract hooks. onCreate registers playlistReceiver for the manager's three
 * playlist broadcasts and then starts the load. The receiver either asks the manager to expand the
 * sample arrays or builds the grid from the manager's current playlist. A tap calls
 * requestTrackInfo, whose listener reply passes through handleItemInfo. The variant callbacks then
 * use clearPendingRequest, applyTrackInfo and refreshViews, sharing handler, pendingRequest and
 * trackInfoView with this class.
 */
package com.LorriTix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The player screen the four Audioplayer activities share. It gets its playlist through the
 * variant's playlist manager (load; when not loaded, expand the sample arrays into a base playlist
 * and save it), shows the tracks in a grid, and on a tap runs the track-info flow: dialog 3 while
 * the info is fetched, then dialog 2 with it, or the variant's time-out callback. A variant gives
 * its manager, its four callbacks and the track-info strings its callbacks set.
 */
abstract class AudioPlayerActivity extends Activity {
	static final String PLAYLIST_FILENAME = "playlist";
	/**
	 * 10 seconds; if no callback has cleared it by then, the variant's timeout callback runs on
	 * the main looper.
	 */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
	static final int COLUMNS = 2;
	/**
	 * Prefix of the extras read by the playlist manager.
	 */
	private static final String EXTRA_PREFIX = "com.LorriTix.PlaylistManager.extra.";

	RecyclerView grid;
	ViewGroup trackInfoView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The timeout posted by the latest requestTrackInfo; clearPendingRequest removes this one from
	 * handler.
	 */
	private Runnable pendingRequest;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action this receiver is registered for (LOADED or EXPANDED) takes the else
			// branch below.
			if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				// An empty playlist is set first so the manager has a current playlist to expand
				// into.
				setPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.playlist_title)));
				// The load intent already names the manager and the file the expanded playlist
				// is saved to.
				startService(createLoadIntent(PLAYLIST_FILENAME)
						.setAction(getActionPrefix() + "action.EXPAND")
						.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_types)
						.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
			} else {
				// Reads the playlist the manager now holds, so the grid shows whatever the load or
				// expansion left there.
				grid.setAdapter(new TrackAdapter(getPlaylist().tracks));
			}
		}
	};

	abstract Intent createLoadIntent(String filename);

	abstract String getActionPrefix();

	abstract void setPlaylist(Playlist playlist);

	abstract Playlist getPlaylist();

	abstract ItemInfoFetcher.Listener createItemInfoListener(AudioItem item);

	abstract ResultCallback createTrackInfoCallback(AudioItem item);

	abstract Runnable createNoTrackInfoCallback(AudioItem item);

	abstract Runnable createTimeoutCallback();

	/** The lines of dialog 2, in the order they are shown; empty ones are hidden. */
	abstract String[] getTrackInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();

		super.onCreate(savedInstanceState);
		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
		setContentView(grid);
		trackInfoView = (ViewGroup) getLayoutInflater().inflate(R.layout.track_info, null);

		// CATEGORY_DEFAULT matches the category the services add to their replies.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// Registered before the load starts, so the manager's reply finds a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistered so later manager broadcasts do not touch a destroyed screen's grid.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		// Every id other than 2 gets the progress dialog; requestTrackInfo asks for id 3.
		ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.getting_track_info));
		return progress;
	}

	void requestTrackInfo(AudioItem item) {
		showDialog(3);
		// Posted before the fetch starts: if the listener answers at once, clearPendingRequest can
		// already find and remove it.
		pendingRequest = createTimeoutCallback();
		handler.postDelayed(pendingRequest, TRACK_INFO_TIMEOUT_MILLIS);
		ItemInfoFetcher.fetch(item, createItemInfoListener(item));
	}

	static void handleItemInfo(AudioPlayerActivity activity, AudioItem item, ItemInfo itemInfo) {
		// A null info skips metadata loading and shows title and description only; otherwise the
		// metadata of itemInfo.file is loaded.
		if (itemInfo == null) {
			activity.createNoTrackInfoCallback(item).run();
		} else {
			TrackInfoLoader.load(itemInfo.file, activity.createTrackInfoCallback(item));
		}
	}

	static void applyTrackInfo(AudioPlayerActivity activity) {
		String[] lines = activity.getTrackInfo();

		// Line i goes to child i of trackInfoView, so the layout needs at least as many TextView
		// children as there are lines. For example, {"A", "", null} shows child 0 and hides
		// children 1 and 2, since isEmpty is true for both "" and null.
		for (int i = 0; i < lines.length; i++) {
			TextView line = (TextView) activity.trackInfoView.getChildAt(i);
			line.setText(lines[i]);
			line.setVisibility(TextUtils.isEmpty(lines[i]) ? View.GONE : View.VISIBLE);
		}
	}

	static void clearPendingRequest(AudioPlayerActivity activity) {
		activity.handler.removeCallbacks(activity.pendingRequest);
	}

	static void refreshViews(AudioPlayerActivity activity) {
		activity.grid.getAdapter().notifyDataSetChanged();
	}

	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			this.tracks = tracks;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.track_cell, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);

			((TextView) holder.itemView.findViewById(R.id.track_title)).setText(item.title);
			((TextView) holder.itemView.findViewById(R.id.track_description)).setText(item.description);
			// Each bind sets a fresh listener bound to the item at this position, so a recycled
			// cell requests its current track.
			holder.itemView.setOnClickListener(view -> requestTrackInfo(item));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
