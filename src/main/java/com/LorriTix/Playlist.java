package com.LorriTix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes one from and to a file in the app's
 * private files; PlaylistExpander builds a new one from arrays of track files, titles,
 * descriptions and types.
 */
public class Playlist {
	String id;
	String title;
	String description;
	String link;
	String imageUrl;
	String category;
	String author;
	String artist;
	String artwork;
	String genre;
	String sourceDir;
	String sourceName;
	String sourceType;
	String sourceKey;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Loads a playlist from a file, or saves one to it. The file holds the time it was saved, the
	 * playlist's fields and its tracks. Setting state to CANCELLED from another thread stops a load
	 * or a save before the next track.
	 */
	static class PlaylistLoader {
		enum State {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		volatile State state = State.PENDING;
		// When the playlist was saved
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it cannot be
		 * read. A cancelled load returns with no playlist.
		 */
		void load(Context context, String filename) throws IOException {
			state = State.LOADING;
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
			try {
				long savedAt = in.readLong();
				Playlist p = new Playlist(readString(in), readString(in));
				p.description = readString(in);
				p.link = readString(in);
				p.imageUrl = readString(in);
				p.category = readString(in);
				p.author = readString(in);
				p.artist = readString(in);
				p.artwork = readString(in);
				p.genre = readString(in);
				p.sourceDir = readString(in);
				p.sourceName = readString(in);
				p.sourceType = readString(in);
				p.sourceKey = readString(in);
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					if (state == State.CANCELLED) {
						return;
					}
					p.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				timestamp = savedAt;
				playlist = p;
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist given to the constructor. A save cancelled before all its tracks are
		 * written throws IOException.
		 */
		void save(Context context, String filename) throws IOException {
			state = State.SAVING;
			long now = System.currentTimeMillis();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				out.writeLong(now);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.description);
				writeString(out, playlist.link);
				writeString(out, playlist.imageUrl);
				writeString(out, playlist.category);
				writeString(out, playlist.author);
				writeString(out, playlist.artist);
				writeString(out, playlist.artwork);
				writeString(out, playlist.genre);
				writeString(out, playlist.sourceDir);
				writeString(out, playlist.sourceName);
				writeString(out, playlist.sourceType);
				writeString(out, playlist.sourceKey);
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					if (state == State.CANCELLED) {
						throw new IOException("Saving " + filename + " cancelled");
					}
					writeString(out, track.file);
					writeString(out, track.title);
					writeString(out, track.description);
					writeString(out, track.type);
				}
			} catch (IOException e) {
				if (state != State.CANCELLED) {
					state = State.FAILED;
				}
				throw e;
			} finally {
				out.close();
			}
			timestamp = now;
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
		}

		/**
		 * The playlist loaded, or the one given to the constructor.
		 */
		Playlist getPlaylist(Context context) {
			return playlist;
		}

		boolean isFailed() {
			return state == State.FAILED;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a new playlist with the given id and title, the fields set on the expander and one
	 * track per entry of the arrays given to addTracks. cancel() stops it before the next track.
	 */
	static class PlaylistExpander {
		private enum State {
			PENDING, RUNNING, DONE, CANCELLED
		}

		private final String id;
		String description;
		String link;
		String imageUrl;
		String category;
		String author;
		String title;
		String artist;
		String artwork;
		String genre;
		// Copied to the playlist's sourceDir, sourceName, sourceType and sourceKey
		String dir;
		String name;
		String type;
		String key;
		private volatile State state = State.PENDING;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private boolean mismatched;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry; arrays of different lengths add none and make build() answer
		 * null.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (files.length != titles.length || files.length != descriptions.length
					|| files.length != types.length) {
				mismatched = true;
				return this;
			}
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length; i++) {
				if (state == State.CANCELLED) {
					return this;
				}
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * Returns the new playlist, or null when the arrays did not line up or no track was added.
		 */
		Playlist build() {
			if (state != State.CANCELLED) {
				state = State.DONE;
			}
			if (mismatched || tracks.isEmpty()) {
				return null;
			}
			Playlist playlist = new Playlist(id, title);
			playlist.description = description;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.author = author;
			playlist.artist = artist;
			playlist.artwork = artwork;
			playlist.genre = genre;
			playlist.sourceDir = dir;
			playlist.sourceName = name;
			playlist.sourceType = type;
			playlist.sourceKey = key;
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		boolean isPending() {
			return state == State.PENDING;
		}

		boolean isRunning() {
			return state == State.RUNNING;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void cancel() {
			state = State.CANCELLED;
		}
	}
}
