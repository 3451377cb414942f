package com.calvira.djsiulakimilakuoffline;

/**
 * One track of a playlist. The path is the entry as listed; the url is that entry behind the
 * playlist's path prefix, or the path itself when the playlist has no prefix.
 */
public class AudioItem {
	public final String title;
	public final String description;
	public final String type;
	public final String path;
	public final String url;

	AudioItem(String title, String description, String type, String path, String pathPrefix) {
		this.title = title;
		this.description = description;
		this.type = type;
		this.path = path;
		this.url = (pathPrefix == null || pathPrefix.length() == 0) ? path : pathPrefix + path;
	}
}
