package com.calvira.djsiulakimilakuoffline;

/**
 * Keeps the playlist that the app's audio service works from, as the PlaylistManagers report it.
 * Playback itself is not part of this app.
 */
final class AudioService {
	/**
	 * volatile, so a playlist set on one thread is seen by readers on others.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
