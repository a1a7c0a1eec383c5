package com.LorriTix;

/**
 * One track of a playlist. The name is the last path segment of the file.
 */
public class AudioItem {
	final String file;
	final String title;
	final String name;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
		name = file == null ? "" : file.substring(file.lastIndexOf('/') + 1);
	}
}
