/*
 * An IntentService that loads, expands, saves and cancels playlists on its worker thread and
 * reports each outcome as a local broadcast. Each step moves a status through setStatus, which
 * also writes it to SharedPreferences so the static helpers such as readStatus and
 * isLoadingOrExpanding can query it from any ContextWrapper. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE read, so a load or setCurrentPlaylist must
 * come first or those actions end in an error status. Cancel intents are handled in onStartCommand
 * on the main thread and reach the worker through the volatile cancelled flag and the loader and
 * expander fields.
 */
package com.calvira.djsiulakimilakuoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599470033_74b5e132c7_PlaylistManager extends IntentService {

	/**
	 * Shared by the action names and the broadcast names, so receivers can match every broadcast
	 * this service sends by this prefix.
	 */
	private static final String ACTION_PREFIX = "com.exampledev.djsiulakimilakuoffline.Audioplayer_1599470033_74b5e132c7.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** expected to be a {@code boolean} value */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** expected to be a {@code long} value */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; the LOAD and EXPAND paths check it to report
	 * a cancelled status instead of a result.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue is
	 * empty; EXPAND and SAVE read it on a later intent.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1599470033_74b5e132c7_PlaylistManager() {
		super("Audioplayer_1599470033_74b5e132c7_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist from a file without checking how
	 * old the stored playlist is.
	 * <p>
	 * Broadcasts
	 * {@link #BROADCAST_ACTION_PLAYLIST_LOADED}
	 * if successful.
	 * <p>
	 * Broadcasts
	 * {@link #BROADCAST_ACTION_PLAYLIST_NOT_LOADED} or
	 * {@link #BROADCAST_ACTION_ERROR}
	 * otherwise.
	 * 
	 * @param context
	 *            the context from which this method is called
	 * @param filename
	 *            the name of the file that stores the playlist
	 * @return an {@link android.content.Intent Intent} configured to retrieve
	 *         the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1599470033_74b5e132c7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
		// would default to 86400000 ms, which is 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file
	 * 
	 * @param filename
	 *            the location of the file that stores the playlist
	 * @param maxAgeMillisecs
	 *            if greater than zero and the playlist was last modified
	 *            longer ago than this many milliseconds, then it is
	 *            considered stale and not loaded
	 * @return the playlist as a {@link Playlist} object, or {@code null}
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread while this read is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				long millisecsSinceModification = 0L;
				// If open leaves the loader cancelled or failed without throwing, playlist stays
				// null and the status stays LOADING, which onHandleIntent then reports.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					millisecsSinceModification = now
							- playlistLoader.timestamp;
					// Example: now 10000, timestamp 4000 gives an age of 6000; with maxAge 5000
					// the file is stale. A negative age, from a timestamp in the future, also
					// counts as stale, and maxAge 0 always loads.
					if (maxAgeMillisecs > 0L
							&& (millisecsSinceModification < 0L || millisecsSinceModification > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Retrieves the status of the {@code PlaylistManager} service.
	 * 
	 * @param context
	 *            the context in which this method is being called
	 * @return the current status of this service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context
				.getSharedPreferences(
						"com.exampledev.djsiulakimilakuoffline.Audioplayer_1599470033_74b5e132c7.PlaylistManager",
						Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaylistStatus constant.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE intent works on, without
	 * loading one from a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, for example a SAVE before any load, ends with ERROR_SAVING and an error
		// broadcast; no file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running and isSavingOrExpanding
		// returns true.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {

			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored value stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.exampledev.djsiulakimilakuoffline.Audioplayer_1599470033_74b5e132c7.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, value.name());
		// commit writes before returning, so a readStatus call right after sees the new value.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as ERROR_SAVING or CANCELLED_LOADING,
		// so receivers can tell the error cases apart.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not the field, so they work without a service instance and
	 * return the last written value even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, which every broadcast method here relies on.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any loading or expanding still in progress, unless the
	 * playlist is being saved.
	 */
	@Override
	public void onDestroy() {
		// Loading and expanding are cancelled, but a save in progress is left to finish writing
		// its file.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending()
					|| playlistLoader.isReading()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending()
					|| playlistExpander.isExpanding()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, a stored playlist older than one day is treated as stale.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename,
						maxAgeMillisecs);
				// The cancel checks come before the result check, so a playlist read before a
				// cancel arrived is still reported as CANCELLED_LOADING and is not stored.
				if (cancelled
						|| (playlistLoader != null && playlistLoader
								.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent
							.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
					// gets the playlist that was just loaded.
					currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent
							.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(localIntent);
				} else {
					Intent localIntent = new Intent();
					localIntent
							.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
					// loader was cancelled or failed without an exception.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so the whole expansion works on one playlist even if the static field
			// is replaced meanwhile.
			final Playlist currentPlaylist = Audioplayer_1599470033_74b5e132c7_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = currentPlaylist.id;

				// Each resource ID must be supplied; getStringArray throws for 0, which is not a
				// valid resource ID.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				final boolean saveAfterExpanding;
				// Only an empty filename turns saving off; a null filename with the save extra set
				// reaches savePlaylist, which reports ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist playlist = null;
				// A cancel that came before expansion started ends the intent here, with no
				// expander created.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field so a cancel intent or onDestroy can stop the
						// expansion from the main thread.
						playlistExpander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (playlistExpander != null) {
							String[] audioFiles = resources
									.getStringArray(filesResId);
							String[] trackTitles = resources
									.getStringArray(titlesResId);
							String[] trackDescriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// Metadata is copied from the current playlist, so the expanded
							// playlist keeps its author, artwork, description and link.
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.artwork = currentPlaylist.artwork;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.link = currentPlaylist.link;
							playlist = playlistExpander.expand(audioFiles, trackTitles,
									trackDescriptions, trackTypes).build();
						}
					}
				}

				// The expander may have been cancelled while expand ran, so this is checked before
				// the result is used.
				if ((playlistExpander != null && playlistExpander
						.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, which replaces currentPlaylist just
					// below.
					AudioService.onPlaylistExpanded(playlist);
					Intent localIntent = new Intent();
					localIntent
							.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the stored one before the broadcast, so
					// receivers and a later SAVE see it.
					Audioplayer_1599470033_74b5e132c7_PlaylistManager.currentPlaylist = playlist;
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(localIntent);

					// Saving runs after the EXPANDED broadcast, so receivers get that broadcast
					// first and then a SAVED or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist changes this to ERROR_SAVING and broadcasts
			// an error.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Sets {@code cancelled}, cancels any running work and stops this
	 * service when a cancel intent arrives
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so the
				// cancel reaches work that an earlier intent is still doing in onHandleIntent.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf without a start ID asks the service to stop even if intents are still
				// queued.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, including cancel intents, which
		// that method then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
