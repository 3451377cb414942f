/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and can reject
 * it by age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static query methods can report progress to any component
 * holding a Context. The static currentPlaylist links the steps, since EXPAND and SAVE work on
 * whatever the last LOAD or EXPAND stored there. Results go out as local broadcasts, and CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audioplayer_1599470029_31f1ecc33b_PlaylistManager extends IntentService
{
  /**
   * Preferences file that holds the persisted status under the key STATUS; setStatus writes it and
   * getStatus reads it.
   */
  private static final String PREFS_NAME = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager";
  private static final String EXTRA_STATUS = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.STATUS";
  private static final String ACTION_LOAD = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander are shared between the worker thread and the main thread, where
   * onStartCommand and onDestroy may cancel them, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared here; while it is true, LOAD and EXPAND end as
   * cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status, used for the STATUS extra of broadcasts; the static queries
   * read the persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance; it is set after a successful load or
   * expansion and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  public Audioplayer_1599470029_31f1ecc33b_PlaylistManager()
  {
    super("Audioplayer_1599470029_31f1ecc33b_PlaylistManager");
  }

  /**
   * Returns the parsed playlist only when the file opens, the loader neither fails nor is
   * cancelled, and the age check passes; otherwise it returns null with the reason left in the
   * status. When the loader fails or is cancelled no status is set here, so it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();

    if (this.loader == null)
      return playlist;

    PlaylistStatus errorStatus;
    try
    {
      // The current time is taken before opening; once the file is open, the stored timestamp is
      // subtracted from it to give the playlist's age.
      long ageMillis = System.currentTimeMillis();
      this.loader.open(this, filename);

      if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
      {
        // Example: with the one-day default of 86400000 ms and a playlist saved 30 hours ago, the
        // age is 108000000 ms, which is above the limit, so the status becomes STALE and null is
        // returned; a maxAgeMillis of 0 skips the check.
        ageMillis -= this.loader.timestamp;
        // A positive maximum age rejects playlists that are too old or dated in the future
        if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears about the playlist here, before onHandleIntent stores it as current
        // and broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // This catch must come before the IOException one; FileNotFoundException is a subclass of
      // IOException and would otherwise be reported as ERROR_LOADING.
      errorStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(errorStatus);
    return playlist;
  }

  /**
   * Prefix shared by the action and broadcast names above; the extra keys use a shorter prefix.
   */
  public static String getNamePrefix()
  {
    return "com.calvira.djsiulakimilakuoffline.Audioplayer_1599470029_31f1ecc33b.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
   * broadcast; an IOException while writing falls through to the same ending.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader with one that wraps the playlist to write; because of the SAVING check
      // in onDestroy, this loader is not marked cancelled mid-save.
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader == null)
        return;

      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps both copies in step: the field serves this instance's broadcasts, and the preference
   * serves getStatus callers in other components.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (preferences == null)
      return;

    SharedPreferences.Editor editor = preferences.edit();

    if (editor == null)
      return;

    editor.putString(key, value.name());
    // commit writes synchronously, so the new status is stored before the worker moves on; this
    // runs on the worker thread, not the main thread.
    editor.commit();
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Works with any Context, so it reports the last status written even when no service instance is
   * running; it returns UNKNOWN when the key has never been written.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      // valueOf needs an exact enum constant name, and saveStatus stores value.name(), which meets
      // that.
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return savedStatus;
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status names the failure, for example ERROR_SAVING or CANCELLED_LOADING; the filename
    // and playlist id are added only when they are known.
    intent.putExtra(EXTRA_STATUS, this.status.name());

    if (filename != null)
    {
      intent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME", filename);
    }

    if (playlistId != null)
    {
      intent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class);

    intent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
    // extra gets the one-day default in onHandleIntent.
    intent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onHandleIntent runs only after onCreate, so every broadcast helper can rely on this field
    // being set.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks an in-flight read or write as cancelled when the service goes away, except while
    // saving, so a write in progress is left unmarked.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
            && ((this.loader.isReading()) || (this.loader.isWriting())))
    {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // A running or pending expansion is cancelled the same way.
    if ((this.expander != null) && ((this.expander.isExpanding()) || (this.expander.isPending())))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
    {
      // Set before any work, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME");
      // 86400000 ms is one day (24 × 60 × 60 × 1000), used when the caller sends no maximum age.
      long maxAgeMillis = intent.getLongExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Checked after loading, so a CANCEL that arrived in the meantime wins: the result is
      // reported as CANCELLED_LOADING even if a playlist was read, and that playlist is not
      // stored.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled()))
              || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Stored before broadcasting, so a receiver that calls getCurrentPlaylist sees the new
        // playlist.
        setCurrentPlaylist(playlist);
        loadedIntent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME", filename);
        loadedIntent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        this.broadcastManager.sendBroadcast(loadedIntent);

        return;
      }

      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
      // receivers can tell why nothing loaded.
      notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
      notLoadedIntent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(notLoadedIntent);

      return;
    }

    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on the playlist stored by an earlier LOAD or EXPAND; without one, the expansion ends
      // at once with ERROR_EXPANDING.
      Playlist playlist = currentPlaylist;

      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String playlistId = playlist.id;
      boolean saveAfterExpanding = false;
      // Each id defaults to 0 when missing, so callers must supply all four; getStringArray throws
      // Resources.NotFoundException for an id that does not exist.
      int filesResId = intent.getIntExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

      String filename = intent.getStringExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME");

      // An empty filename turns saving off, but a null filename passes this test, so with the save
      // flag set the later savePlaylist call reports ERROR_SAVING.
      if ((!"".equals(filename))
              && (intent.getBooleanExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;

      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();

        if (resources == null)
        {
          expandedPlaylist = null;
        }
        else
        {
          // The expander takes id, title, author, artwork, description and genre from the current
          // playlist, so only the track data comes from the resource arrays.
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

          if (this.expander == null)
          {
            expandedPlaylist = null;
          }
          else
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.author = playlist.author;
            this.expander.artwork = playlist.artwork;
            this.expander.description = playlist.description;
            this.expander.genre = playlist.genre;

            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      else
      {
        expandedPlaylist = null;
      }

      // As with loading, a cancel during expansion discards the result and reports
      // CANCELLED_EXPANDING.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // The service is given the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);

        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Replaced before broadcasting and before the optional save, which writes this expanded
        // playlist.
        setCurrentPlaylist(expandedPlaylist);
        expandedIntent.putExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

        this.broadcastManager.sendBroadcast(expandedIntent);

        // Saving then moves the status on to SAVING and then to SAVED or ERROR_SAVING, with its
        // own broadcast after the EXPANDED one.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }

      return;
    }

    if (ACTION_SAVE.equals(action))
    {
      // Saves whatever playlist is current; with no current playlist or no filename it reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.FILENAME"));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
    // loader and expander while a LOAD or EXPAND is still running on the worker, rather than
    // waiting behind it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null)
      {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      stopSelf();
    }

    // The CANCEL intent is still passed on and queued; onHandleIntent matches no action for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
