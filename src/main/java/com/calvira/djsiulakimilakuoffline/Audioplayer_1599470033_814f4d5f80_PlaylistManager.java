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

/**
 * An IntentService handles one intent at a time on a worker thread, while onStartCommand runs on
 * the main thread. That split is why CANCEL is acted on there and why the shared fields are
 * volatile.
 */
public class Audioplayer_1599470033_814f4d5f80_PlaylistManager extends IntentService {
    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String FILENAME = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MS = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String SAVE_AFTER_EXPANDING = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String FILES_RES_ID = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470033_814f4d5f80.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader store;          // the PlaylistLoader used to load and save Playlists
    private volatile Playlist.PlaylistExpander expander;     // the PlaylistExpander used to expand Playlists
    private volatile boolean cancelled;                     // set to true in onStartCommand if a CANCEL intent is received

    /**
     * This is static so it outlives the service instance, which stops after each batch of intents.
     * EXPAND and SAVE operate on whatever LOAD or an earlier EXPAND left here.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcaster;

    public Audioplayer_1599470033_814f4d5f80_PlaylistManager() {
        super("Audioplayer_1599470033_814f4d5f80_PlaylistManager");
    }

    /**
     * Creates an Intent to load the playlist with the specified file name.
     *
     * @param filename the name of the playlist to load
     * @return the intent that will trigger this load
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1599470033_814f4d5f80_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A max age of 0 means no age limit, so every playlist loaded through this intent is
        // accepted whatever its timestamp. Without this extra, onHandleIntent falls back to
        // 86400000 ms (24 hours).
        intent.putExtra(MAX_AGE_MS, 0L);
        return intent;
    }


    /**
     * The PlaylistLoader does the actual work of loading the MediaFiles.  We just steer
     * things here.
     *
     * @param filename the name of the playlist to load
     * @param maxAgeMs
     *          the maximum age of an acceptable persisted playlist, in ms; if 0, there is
     *          no maximum age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.open(this, filename);

                // make sure we haven't been cancelled and the header could be read
                if (!store.isCancelled() && !store.isFailed()) {
                    long playlistAge = now - store.timestamp;
                    // A negative age means the stored timestamp lies in the future, and it is
                    // treated as stale just like an over-age file. Example: with maxAgeMs
                    // 86400000, a file saved 90000000 ms ago is STALE and null is returned.
                    if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // This runs only on a fresh load; a stale, missing or failed load never
                        // notifies AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is a distinct status, not an error, so the caller receives
                // PLAYLIST_NOT_LOADED rather than ERROR.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * The status is read back from preferences rather than from the field, so callers outside the
     * running service instance can still see it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant, so
            // renaming an enum value breaks reads of old preferences.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        return "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470033_814f4d5f80.PlaylistManager.";
    }


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * The PlaylistLoader does the actual work of saving the MediaFiles.  We just steer
     * things here.
     *
     * @param playlist the Playlist to save
     * @param filename the name of the playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing filename fails before the status becomes SAVING, so ERROR is
        // broadcast with the ERROR_SAVING status.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences are updated together. Broadcasts read the field, while the
     * static isXxx helpers read the preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_KEY_STATUS, newStatus);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILENAME, filename);
        localBroadcaster.sendBroadcast(localIntent);
    }


    private void persistStatus(String prefKey, PlaylistStatus prefValue) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(prefKey, prefValue.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows, and a receiver calling readStatus sees the new value.
                e.commit();
            }
        }
    }


    /**
     * Broadcasts an error indicating that an unrecoverable error occurred. The type of error
     * can be identified by the status extra; the filename and playlistID extras will have
     * values only if the error is related to expanding the playlist, in which case only the
     * playlistId extra will have a value; or if the error is related to loading or saving the
     * playlist, in which case only the filename will have a value.
     *
     * @param filename the filename of the playlist, if applicable, else null
     * @param playlistId the ID of the playlist, if applicable, else null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(localIntent);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // if we have a reference to a PlaylistLoader, and we're still trying to load the playlist from file, notify it that we should stop

        if (status != PlaylistStatus.SAVING && (store != null && (store.isPending() || store.isReading()))) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // if we're expanding, notify the expander that we should stop
        if (expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // load a playlist from a file

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);

                // The default of one day applies only to intents not built by createLoadIntent,
                // which always sets 0.
                long maxAgeMs = intent.getLongExtra(MAX_AGE_MS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMs);

                // if loading or expanding was cancelled
                if (cancelled || (store != null && (store.isCancelled())) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers whether the file was STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    localIntent.putExtra(STATUS, status.name());
                    localIntent.putExtra(FILENAME, filename);
                    localBroadcaster.sendBroadcast(localIntent);
                } else {
                    // if the playlist was loaded, build an appropriate intent and send it back
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored statically before the broadcast, so receivers can
                    // fetch it with getLoadedPlaylist; only the ID travels in the intent.
                    loadedPlaylist = playlist;

                    localIntent.putExtra(FILENAME, filename);
                    localIntent.putExtra(PLAYLIST_ID, playlist.id);

                    // passes the playlist back into the main app
                    localBroadcaster.sendBroadcast(localIntent);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // expand a playlist and optionally save it

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                boolean saveAfterExpanding = false;
                String filename = null;
                // A snapshot of the static field is taken so that a concurrent setLoadedPlaylist
                // cannot swap the playlist partway through expansion.
                Playlist localPlaylist = loadedPlaylist;
                Playlist playlist = null;

                if (localPlaylist != null) {
                    playlistId = localPlaylist.id;

                    // The resource IDs default to 0 when absent, and getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // if we've been canceled before we've created an expander, send a canceled error back
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // create a new expander using the ID and title
                            expander = new Playlist.PlaylistExpander(
                                    localPlaylist.id, localPlaylist.title);

                            if (expander != null) {
                                // load the resource arrays from the resources
                                String[] paths = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descriptionsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);

                                // copy the playlist's attributes and path prefix to the expander
                                expander.author = localPlaylist.author;
                                expander.artwork = localPlaylist.artwork;
                                expander.pathPrefix = localPlaylist.pathPrefix;
                                expander.genre = localPlaylist.genre;

                                // expand the playlist
                                playlist = expander.expand(paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // now check to see if we were canceled after creating expander (in which case expander.isCancelled() will return true)
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        // success!

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService, loadedPlaylist and the broadcast all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        // build a new intent with the expanded playlist and broadcast it
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;

                        localIntent.putExtra(PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(localIntent);

                        // Saving happens after the EXPANDED broadcast, so receivers learn of the
                        // expansion before any save result.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                        return;
                    } else {
                        // we've encountered an unrecoverable error, so bail
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // if we have no loaded playlist yet, there is no ID to send back
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (SAVE_ACTION.equals(action)) {
                // save a playlist

                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
                return;
            } else if (CANCEL_ACTION.equals(action)) {
                // cancel requests are already handled in onStartCommand
                return;
            }
        }
    }


    /**
     * Receives cancel requests while busy processing a long running LOAD, EXPAND, or SAVE intent,
     * and if canceled, stops the processing that's currently in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                // notify the loader/expander that we've received a cancel request
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stop the service once any current work is done
                stopSelf();
            }
        }
        // The super call enqueues the CANCEL intent too, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }


}
