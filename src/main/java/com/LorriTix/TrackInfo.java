package com.LorriTix;

/**
 * The tags of a track's file, as TrackInfoLoader read them; a tag the file lacks is null.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String genre;
	final String year;

	TrackInfo(String title, String artist, String album, String genre, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}
}
