/*
 * Plugs the second player into AudioPlayerActivity: its playlist hooks go to
 * Audioplayer_1599470033_814f4d5f80_PlaylistManager, and each tapped track gets an
 * InfoRequestListener. The listener passes the loader's result to handleTrackInfo on the loader's
 * thread, which posts one of three UI-thread tasks. TagsCallback or NoTagsRunnable fill the info
 * fields, close the loading dialog 3 and show dialog 2, while NoInfoRunnable closes dialog 3 and
 * shows a toast. The nested classes are static and hold the activity and item they were made with.
 */
package com.calvira.djsiulakimilakuoffline;

import android.content.Intent;
import android.widget.Toast;

/**
 * The second audio player screen. Its playlist comes from Audioplayer_1599470033_814f4d5f80_PlaylistManager.
 */
public class Audioplayer_1599470033_814f4d5f80 extends AudioPlayerActivity {
	/**
	 * Filled by TagsCallback or NoTagsRunnable; updateTrackInfo passes infoUrl as the location.
	 */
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
		// The loaded playlist is set before the EXPAND request goes out to this manager's class
		// with the resource array ids, the file to save into and the save flag.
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
		return new InfoRequestListener(this, item);
	}

	/** Closes the loading dialog if it is still showing. */
	void dismissLoading() {
		// loadingDialog is the dialog 3 that AudioPlayerActivity made; the field is cleared even
		// when the dialog was already closed, for example by removeDialog(3).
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
		// A null result means no info came back, so only the loading dialog goes and a toast
		// shows.
		if (trackInfo == null) {
			runOnUiThread(new NoInfoRunnable(this));
		} else if (trackInfo.hasTags()) {
			// Tags are read on the loader's thread; the lambda carries only the parsed metadata to
			// the UI thread.
			TrackMetadata metadata = TrackMetadata.read(trackInfo.source);
			runOnUiThread(() -> new TagsCallback(this, item).onMetadata(metadata));
		} else {
			runOnUiThread(new NoTagsRunnable(this, item));
		}
	}

	/**
	 * Made for each tap; onTrackInfo does nothing itself but hand the result over together with
	 * the item the listener was made for.
	 */
	static final class InfoRequestListener implements TrackInfoLoader.Listener
	{
		final Audioplayer_1599470033_814f4d5f80 activity;
		final AudioItem item;

		InfoRequestListener(final Audioplayer_1599470033_814f4d5f80 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			this.activity.handleTrackInfo(this.item, trackInfo);
		}

		@Override
		public final void onStatus(final String message, final int code) {
			// only the messages for codes -3 and -1 are kept
			if (code == -3 || code == -1) {
				// A later -3 or -1 message replaces the earlier one; other codes leave
				// statusMessage as it was.
				this.activity.statusMessage = message;
			}
		}
	}

	static final class TagsCallback implements TrackMetadataCallback
	{
		final Audioplayer_1599470033_814f4d5f80 activity;
		final AudioItem item;

		TagsCallback(final Audioplayer_1599470033_814f4d5f80 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadata(final TrackMetadata tags) {
			// removeDialog(3) discards the managed loading dialog, so the next tap's showDialog(3)
			// builds a new one through onCreateDialog.
			this.activity.removeDialog(3);
			this.activity.dismissLoading();
			this.activity.infoTitle = this.item.title;
			// Null tags count as no tags: artist, album and genre become empty, and the comment is
			// empty either way.
			if (tags != null) {
				this.activity.infoArtist = tags.artist;
				this.activity.infoAlbum = tags.album;
				this.activity.infoGenre = tags.genre;
			}
			else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.url;
			// The text must be set before showDialog(2): setTrackInfoText updates dialog 2 if it
			// already exists, and otherwise onCreateDialog builds it from that text.
			this.activity.updateTrackInfo();
			this.activity.infoReady = true;
			// Drops the activity's reference to the loader that just answered, calling its cancel
			// first, so the next tap finds no loader to cancel.
			this.activity.stopTrackInfoRequest();
			this.activity.showDialog(2);
		}
	}

	static final class NoTagsRunnable implements Runnable
	{
		final Audioplayer_1599470033_814f4d5f80 activity;
		final AudioItem item;

		NoTagsRunnable(final Audioplayer_1599470033_814f4d5f80 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same steps as TagsCallback with every tag field empty; here the loader is released
			// before the fields are set, which changes nothing that is shown.
			this.activity.removeDialog(3);
			this.activity.dismissLoading();
			this.activity.stopTrackInfoRequest();
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoUrl = this.item.url;
			this.activity.updateTrackInfo();
			this.activity.infoReady = true;
			this.activity.showDialog(2);
		}
	}

	/**
	 * Leaves loadingDialog and trackInfoLoader set; the next tap's cancelTrackInfoRequest and its
	 * new dialog 3 replace them.
	 */
	static final class NoInfoRunnable implements Runnable
	{
		final Audioplayer_1599470033_814f4d5f80 activity;

		NoInfoRunnable(final Audioplayer_1599470033_814f4d5f80 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);
			// The info fields keep the previous track's values, since this path does not touch
			// them.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
