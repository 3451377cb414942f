package com.calvira.djsiulakimilakuoffline;

import android.content.Intent;

/**
 * The second audio player screen. Its playlist comes from Audioplayer_1599470033_814f4d5f80_PlaylistManager.
 * The helpers $16 to $19 are top-level classes, so this class declares no anonymous class that
 * would take their names.
 */
public class Audioplayer_1599470033_814f4d5f80 extends AudioPlayerActivity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	boolean infoReady;
	/** The last failure that the track info loader reported. */
	String statusMessage;

	@Override
	String getPlaylistActionPrefix() {
		return Audioplayer_1599470033_814f4d5f80_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String playlistFile) {
		return Audioplayer_1599470033_814f4d5f80_PlaylistManager.createLoadIntent(this, playlistFile);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1599470033_814f4d5f80_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void expandPlaylist(String playlistFile) {
		Audioplayer_1599470033_814f4d5f80_PlaylistManager.setLoadedPlaylist(playlistFromResources(
				R.string.Audioplayer_1599470033_814f4d5f80_title, R.string.Audioplayer_1599470033_814f4d5f80_author));
		startService(new Intent(Audioplayer_1599470033_814f4d5f80_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				this, Audioplayer_1599470033_814f4d5f80_PlaylistManager.class)
				.putExtra(Audioplayer_1599470033_814f4d5f80_PlaylistManager.FILES_RES_ID, R.array.Audioplayer_1599470033_814f4d5f80_files)
				.putExtra(Audioplayer_1599470033_814f4d5f80_PlaylistManager.TITLES_RES_ID, R.array.Audioplayer_1599470033_814f4d5f80_titles)
				.putExtra(Audioplayer_1599470033_814f4d5f80_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.Audioplayer_1599470033_814f4d5f80_descriptions)
				.putExtra(Audioplayer_1599470033_814f4d5f80_PlaylistManager.TRACK_TYPES_RES_ID, R.array.Audioplayer_1599470033_814f4d5f80_track_types)
				.putExtra(Audioplayer_1599470033_814f4d5f80_PlaylistManager.FILENAME, playlistFile)
				.putExtra(Audioplayer_1599470033_814f4d5f80_PlaylistManager.SAVE_AFTER_EXPANDING, true));
	}

	@Override
	TrackInfoLoader.Listener createTrackListener(AudioItem item) {
		return new Audioplayer_1599470033_814f4d5f80$16(this, item);
	}

	/** Closes the loading dialog if it is still showing. */
	void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}

	void stopTrackInfoRequest() {
		cancelTrackInfoRequest();
	}

	void updateTrackInfo() {
		setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
	}

	/**
	 * Runs on the loader's thread: reads the tags of a track that has them, then hands the result
	 * to the UI thread.
	 */
	void handleTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo == null) {
			runOnUiThread(new Audioplayer_1599470033_814f4d5f80$19(this));
		} else if (trackInfo.hasTags()) {
			TrackMetadata metadata = TrackMetadata.read(trackInfo.source);
			runOnUiThread(() -> new Audioplayer_1599470033_814f4d5f80$17(this, item).onMetadata(metadata));
		} else {
			runOnUiThread(new Audioplayer_1599470033_814f4d5f80$18(this, item));
		}
	}
}
