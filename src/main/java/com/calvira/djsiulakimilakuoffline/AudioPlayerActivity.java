package com.calvira.djsiulakimilakuoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the two audio player screens share. On start the screen asks its PlaylistManager for the
 * playlist saved in its playlist file; when none is saved, it expands one from its resources.
 * Then it lists the tracks: a tap shows the track's info (dialog 3 while loading, then dialog 2),
 * a long press downloads the track for offline use through AudioCacheService, or deletes the
 * copy.
 */
public abstract class AudioPlayerActivity extends AppCompatActivity
        implements ServiceConnection, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by suffix only. The filter already admits nothing but this player's prefixed
            // actions.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // No saved playlist, so one is built from resources. Its PLAYLIST_EXPANDED
                // broadcast then lands in the else branch and shows it.
                expandPlaylist(fileName(".playlist"));
            } else {
                showTracks(getPlaylist());
            }
        }
    };

    /**
     * Empty rather than null until a playlist arrives, so the list shows no rows before then.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private TrackInfoLoader trackInfoLoader;
    private AudioCacheCallback audioCache;
    Dialog loadingDialog;
    private AlertDialog infoDialog;
    private String infoDialogTitle = "";
    private String infoDialogText = "";

    /** The prefix of the actions of this player's PlaylistManager. */
    abstract String getPlaylistActionPrefix();

    abstract Intent createLoadIntent(String playlistFile);

    /** The playlist that this player's PlaylistManager holds. */
    abstract Playlist getPlaylist();

    /** Sets the playlist from this player's resources and asks for it to be expanded and saved. */
    abstract void expandPlaylist(String playlistFile);

    abstract TrackInfoLoader.Listener createTrackListener(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        ListView list = findViewById(R.id.track_list);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
            filter.addAction(getPlaylistActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is started, so the reply cannot arrive before anyone
        // is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(fileName(".playlist")));

        // Started as well as bound, so that downloads go on after this screen is gone.
        Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(this);
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    /** The player's name, which names its playlist, its files and its cache, with an extension. */
    private String fileName(String extension) {
        // For example, "Audioplayer_1599470033_74b5e132c7.playlist". Renaming a player class
        // leaves its saved playlist and cache files behind.
        return getClass().getSimpleName() + extension;
    }

    /** A playlist with this player's title and author, its tracks under the track base URL. */
    final Playlist playlistFromResources(int titleRes, int authorRes) {
        Playlist playlist = new Playlist(fileName(""), getString(titleRes));
        playlist.author = getString(authorRes);
        // The base URL is read once here and kept in the playlist as its path prefix.
        playlist.pathPrefix = AppSettings.getTrackBaseUrl(this);
        return playlist;
    }

    private void showTracks(Playlist playlist) {
        tracks = (playlist != null) ? playlist.tracks : Collections.<AudioItem>emptyList();
        List<String> titles = new ArrayList<String>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        ((ListView) findViewById(R.id.track_list))
                .setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** The track's URL; a track kept without a path prefix is relative to the track base URL. */
    final String trackUrl(AudioItem item) {
        return item.url.contains("://") ? item.url : AppSettings.getTrackBaseUrl(this) + item.url;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Any earlier request is cancelled first, so only the latest tap fills the dialog.
        cancelTrackInfoRequest();
        // The loading dialog is shown before the loader starts, so the result's removeDialog(3)
        // always has a dialog to remove.
        showDialog(3);
        trackInfoLoader = new TrackInfoLoader(trackUrl(item), createTrackListener(item));
        trackInfoLoader.start();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioCacheCallback cache = audioCache;
        // Before the service is bound, false is returned and the long press is not consumed.
        if (cache == null) {
            return false;
        }
        String url = trackUrl(tracks.get(position));
        // A long press toggles the track: a cached copy is deleted, otherwise a download is
        // requested. The toast appears only if the service accepted the download.
        if (cache.isCached(url)) {
            cache.deleteItem(url);
        } else if (cache.downloadItem(url)) {
            Toast.makeText(this, R.string.status_downloading, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    final void cancelTrackInfoRequest() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel();
            trackInfoLoader = null;
        }
    }

    /** Puts a track's info into dialog 2. */
    final void setTrackInfoText(String title, String artist, String album, String genre, String comment, String location) {
        infoDialogTitle = title;
        // track_info_text takes five arguments in this order: artist, album, genre, comment,
        // location.
        infoDialogText = getString(R.string.track_info_text, artist, album, genre, comment, location);
        // Activity builds a dialog only once per id until removeDialog, so an existing dialog 2 is
        // updated in place.
        if (infoDialog != null) {
            infoDialog.setTitle(infoDialogTitle);
            infoDialog.setMessage(infoDialogText);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            // Kept so that subclasses can dismiss it when results arrive.
            loadingDialog = dialog;
            return dialog;
        }
        if (id == 2) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoDialogTitle)
                    .setMessage(infoDialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder service) {
        // AudioCacheService's binder must be a ServiceBinder over an AudioCacheCallback, or this
        // cast fails.
        audioCache = ((ServiceBinder<AudioCacheCallback>) service).getService();
        // Each player uses its own cache file, for example
        // "Audioplayer_1599470033_74b5e132c7.cache".
        audioCache.setCurrent(fileName(".cache"));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Null until bound and after a disconnect. onItemLongClick checks for that.
        audioCache = null;
    }
}
