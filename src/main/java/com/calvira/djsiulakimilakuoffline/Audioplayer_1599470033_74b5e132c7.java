/*
 * Plugs the first player into AudioPlayerActivity: its playlist hooks go to
 * Audioplayer_1599470033_74b5e132c7_PlaylistManager, and each tapped track gets a TrackListener.
 * applyTrackInfo, run on the loader's thread, picks one of three UI-thread tasks by the result.
 * The track fields hold what updateTrackUi passes into dialog 2, and clearTrackState resets them
 * all.
 */
package com.calvira.djsiulakimilakuoffline;

import android.content.Intent;

/**
 * The first audio player screen. Its playlist comes from Audioplayer_1599470033_74b5e132c7_PlaylistManager.
 */
public class Audioplayer_1599470033_74b5e132c7 extends AudioPlayerActivity {
	/**
	 * Filled for the tapped track on the UI thread; trackPath is passed to setTrackInfoText as the
	 * location.
	 */
	String trackPath;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackTitle;
	boolean trackInfoLoaded;
	/** The last failure that the track info loader reported. */
	String statusMessage;

	@Override
	String getPlaylistActionPrefix() {
		return Audioplayer_1599470033_74b5e132c7_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String playlistFile) {
		return Audioplayer_1599470033_74b5e132c7_PlaylistManager.createLoadIntent(this, playlistFile);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1599470033_74b5e132c7_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void expandPlaylist(String playlistFile) {
		// The manager's current playlist is set before the EXPAND request goes out; the request
		// carries the ids of the resource arrays, the playlist file to save into and the flag to
		// save after expanding.
		Audioplayer_1599470033_74b5e132c7_PlaylistManager.setCurrentPlaylist(playlistFromResources(
				R.string.Audioplayer_1599470033_74b5e132c7_title, R.string.Audioplayer_1599470033_74b5e132c7_author));
		// The action is the manager's prefix plus "action.EXPAND", and the class is named
		// explicitly, so the intent goes to this player's manager only.
		startService(new Intent(Audioplayer_1599470033_74b5e132c7_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, Audioplayer_1599470033_74b5e132c7_PlaylistManager.class)
				.putExtra(Audioplayer_1599470033_74b5e132c7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audioplayer_1599470033_74b5e132c7_files)
				.putExtra(Audioplayer_1599470033_74b5e132c7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audioplayer_1599470033_74b5e132c7_titles)
				.putExtra(Audioplayer_1599470033_74b5e132c7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audioplayer_1599470033_74b5e132c7_descriptions)
				.putExtra(Audioplayer_1599470033_74b5e132c7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audioplayer_1599470033_74b5e132c7_track_types)
				.putExtra(Audioplayer_1599470033_74b5e132c7_PlaylistManager.EXTRA_FILENAME, playlistFile)
				.putExtra(Audioplayer_1599470033_74b5e132c7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	@Override
	TrackInfoLoader.Listener createTrackListener(AudioItem item) {
		return new TrackListener(this, item);
	}

	/**
	 * Every track field and statusMessage go back to null, and trackInfoLoaded goes back to false.
	 */
	void clearTrackState() {
		trackPath = null;
		trackArtist = null;
		trackAlbum = null;
		trackGenre = null;
		trackComment = null;
		trackTitle = null;
		trackInfoLoaded = false;
		statusMessage = null;
	}

	void resetPlayback() {
		cancelTrackInfoRequest();
	}

	void updateTrackUi() {
		setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	/**
	 * Runs on the loader's thread: reads the tags of a track that has them, then hands the result
	 * to the UI thread.
	 */
	void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// A null result means no info came back: ToastRunnable runs with only the activity.
		if (trackInfo == null) {
			runOnUiThread(new ToastRunnable(this));
		} else if (trackInfo.hasTags()) {
			// The tags are read here, off the UI thread, so only the finished metadata is handed
			// to TrackInfoCallback.
			TrackMetadata metadata = TrackMetadata.read(trackInfo.source);
			runOnUiThread(() -> new TrackInfoCallback(this, item).onMetadata(metadata));
		} else {
			// A result without tags goes to ApplyTrackRunnable with the tapped item.
			runOnUiThread(new ApplyTrackRunnable(this, item));
		}
	}
}
