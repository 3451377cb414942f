/*
 * Each PlaylistManager is driven by explicit intents through Host.deliver, which handles
 * IntentServices on this thread and then runs the main looper so local broadcasts arrive. Action
 * and broadcast names are built as a manager's prefix plus "action." or "broadcast." and a name;
 * extras carry their own namespaced keys. Each manager keeps a static playlist in memory, and
 * expanding or loading also puts it in AudioService.playlist. Outcomes are read back from recorded
 * broadcasts and from readStatus.
 */
package com.calvira.djsiulakimilakuoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The three PlaylistManagers, run by intents as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra namespace used by the 31f1 and 814f managers.
     */
    private static final String EXTRA = "com.calvira.djsiulakimilakuoffline.PlaylistManager.extra.";
    /**
     * Extra namespace that the 74b5 manager reads and writes, as the asserts in its test show.
     */
    private static final String EXAMPLEDEV_EXTRA = "com.exampledev.djsiulakimilakuoffline.PlaylistManager.extra.";
    /**
     * The 31f1 manager exposes its prefix through getNamePrefix, the other two through
     * getActionPrefix.
     */
    private static final String PREFIX_31F1 = Audioplayer_1599470029_31f1ecc33b_PlaylistManager.getNamePrefix();
    private static final String PREFIX_74B5 = Audioplayer_1599470033_74b5e132c7_PlaylistManager.getActionPrefix();
    private static final String PREFIX_814F = Audioplayer_1599470033_814f4d5f80_PlaylistManager.getActionPrefix();

    /**
     * Host's constructor resets LocalBroadcastManager's singleton, so receivers from earlier tests
     * don't linger.
     */
    private final Host host = new Host();

    private Intent intent(String prefix, String action, Class<?> manager) {
        // The explicit component lets deliver find the service class to run.
        return new Intent(prefix + "action." + action, null, host.app, manager);
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Title of " + id);
        playlist.author = "DJ";
        // Expanded tracks get their URL as this prefix plus the track path, as the 814f test
        // shows.
        playlist.pathPrefix = "http://127.0.0.1/tracks/";
        return playlist;
    }

    private static Intent expandExtras(Intent intent, String extra) {
        // All three managers expand from the 814f resource arrays; only the extra namespace of the
        // keys changes.
        return intent.putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1599470033_814f4d5f80_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1599470033_814f4d5f80_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599470033_814f4d5f80_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1599470033_814f4d5f80_track_types);
    }

    @Test
    public void loadOfAMissingFileIsNotLoadedAsNotFound() {
        // Only broadcasts sent after a receiver is registered are recorded, so listening comes
        // before delivering.
        host.listen(PREFIX_814F + "broadcast.PLAYLIST_NOT_LOADED");
        // No file of this name was ever saved.
        host.deliver(Audioplayer_1599470033_814f4d5f80_PlaylistManager.createLoadIntent(host.app, "missing.playlist"));

        Intent notLoaded = host.lastBroadcast(PREFIX_814F + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals("missing.playlist", notLoaded.getStringExtra(EXTRA + "FILENAME"));
        // The outcome is also kept for readStatus, beyond the broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1599470033_814f4d5f80_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsWithTheSameTracks() {
        host.listen(PREFIX_74B5 + "broadcast.PLAYLIST_EXPANDED", PREFIX_74B5 + "broadcast.PLAYLIST_SAVED",
                PREFIX_74B5 + "broadcast.PLAYLIST_LOADED");
        // Seeds the in-memory playlist that EXPAND fills with tracks.
        Audioplayer_1599470033_74b5e132c7_PlaylistManager.setCurrentPlaylist(playlist("first"));
        // SAVE_AFTER_EXPANDING makes one intent both expand and save, so it yields both the
        // EXPANDED and SAVED broadcasts.
        host.deliver(expandExtras(intent(PREFIX_74B5, "EXPAND", Audioplayer_1599470033_74b5e132c7_PlaylistManager.class), EXAMPLEDEV_EXTRA)
                .putExtra(EXAMPLEDEV_EXTRA + "FILENAME", "first.playlist")
                .putExtra(EXAMPLEDEV_EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("first", host.lastBroadcast(PREFIX_74B5 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXAMPLEDEV_EXTRA + "PLAYLIST_ID"));
        assertEquals("first.playlist", host.lastBroadcast(PREFIX_74B5 + "broadcast.PLAYLIST_SAVED").getStringExtra(EXAMPLEDEV_EXTRA + "FILENAME"));
        Playlist expanded = Audioplayer_1599470033_74b5e132c7_PlaylistManager.getCurrentPlaylist();
        // Expanding also publishes the same playlist to AudioService.
        assertEquals(expanded, AudioService.playlist);
        // This manager does not hand the path prefix to its expander: the tracks keep their paths.
        assertEquals("mixes/mix2.mp3", expanded.tracks.get(1).url);

        // Clears the in-memory playlist so the load below must come from the saved file.
        Audioplayer_1599470033_74b5e132c7_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(Audioplayer_1599470033_74b5e132c7_PlaylistManager.createLoadIntent(host.app, "first.playlist"));

        assertEquals("first", host.lastBroadcast(PREFIX_74B5 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXAMPLEDEV_EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1599470033_74b5e132c7_PlaylistManager.getCurrentPlaylist();
        assertEquals("Title of first", loaded.title);
        assertEquals("DJ", loaded.author);
        assertEquals(2, loaded.tracks.size());
        // Compares each saved field of both tracks: title, description, type and URL.
        for (int i = 0; i < 2; i++) {
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).type, loaded.tracks.get(i).type);
            assertEquals(expanded.tracks.get(i).url, loaded.tracks.get(i).url);
        }
        // Loading publishes the result to AudioService as expanding does.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void expanderTakesThePathPrefixOfTheSecondPlayersPlaylist() {
        // This manager's in-memory playlist is set through setLoadedPlaylist rather than
        // setCurrentPlaylist.
        Audioplayer_1599470033_814f4d5f80_PlaylistManager.setLoadedPlaylist(playlist("second"));
        host.deliver(expandExtras(intent(PREFIX_814F, "EXPAND", Audioplayer_1599470033_814f4d5f80_PlaylistManager.class), EXTRA));

        Playlist expanded = Audioplayer_1599470033_814f4d5f80_PlaylistManager.getLoadedPlaylist();
        assertEquals("Mix 1", expanded.tracks.get(0).title);
        assertEquals("mixes/mix1.mp3", expanded.tracks.get(0).path);
        assertEquals("http://127.0.0.1/tracks/mixes/mix1.mp3", expanded.tracks.get(0).url);
        assertEquals("DJ", expanded.author);
        assertEquals(expanded, AudioService.playlist);
    }

    @Test
    public void playlistOlderThanTheMaxAgeIsStale() throws Exception {
        host.listen(PREFIX_31F1 + "broadcast.PLAYLIST_NOT_LOADED", PREFIX_31F1 + "broadcast.PLAYLIST_LOADED");
        Audioplayer_1599470029_31f1ecc33b_PlaylistManager.setCurrentPlaylist(playlist("third"));
        host.deliver(expandExtras(intent(PREFIX_31F1, "EXPAND", Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class), EXTRA));
        // This manager also publishes its expanded playlist to AudioService.
        assertEquals(Audioplayer_1599470029_31f1ecc33b_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        host.deliver(intent(PREFIX_31F1, "SAVE", Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "third.playlist"));
        // After 20 ms the saved file is older than the 10 ms limit given below, so that load finds
        // it stale.
        Thread.sleep(20);

        host.deliver(intent(PREFIX_31F1, "LOAD", Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "third.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        // A stale file is reported through PLAYLIST_NOT_LOADED with status STALE.
        assertEquals("STALE", host.lastBroadcast(PREFIX_31F1 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Without the extra, a day is the limit.
        host.deliver(intent(PREFIX_31F1, "LOAD", Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "third.playlist"));
        // The same file, only milliseconds old, loads under the default limit.
        assertEquals("third", host.lastBroadcast(PREFIX_31F1 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsTheWorkOfTheManager() {
        host.listen(PREFIX_31F1 + "broadcast.ERROR");
        // Built directly instead of through deliver, so CANCEL and the load reach the same
        // instance in a set order.
        Audioplayer_1599470029_31f1ecc33b_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand and the load straight to onHandleIntent, so the
        // cancel is in place before the load runs.
        manager.onStartCommand(intent(PREFIX_31F1, "CANCEL", Audioplayer_1599470029_31f1ecc33b_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(Audioplayer_1599470029_31f1ecc33b_PlaylistManager.createLoadIntent(host.app, "any.playlist"));
        // Local broadcasts are delivered on the main looper, so it is run before reading them.
        host.idle();

        Intent error = host.lastBroadcast(PREFIX_31F1 + "broadcast.ERROR");
        // The error carries the stage that was cancelled and the file name.
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("any.playlist", error.getStringExtra(EXTRA + "FILENAME"));

        // A cancel that comes before an EXPAND is handled is reported once, as a cancel.
        host.listen(PREFIX_814F + "broadcast.ERROR");
        // This manager runs the same cancel, this time ahead of an EXPAND.
        Audioplayer_1599470033_814f4d5f80_PlaylistManager second =
                Robolectric.buildService(Audioplayer_1599470033_814f4d5f80_PlaylistManager.class).create().get();
        Audioplayer_1599470033_814f4d5f80_PlaylistManager.setLoadedPlaylist(playlist("second"));
        second.onStartCommand(intent(PREFIX_814F, "CANCEL", Audioplayer_1599470033_814f4d5f80_PlaylistManager.class), 0, 1);
        second.onHandleIntent(expandExtras(intent(PREFIX_814F, "EXPAND", Audioplayer_1599470033_814f4d5f80_PlaylistManager.class), EXTRA));
        host.idle();

        // The shared list still holds the 31f1 manager's broadcast; dropping it leaves only those
        // of the 814f manager.
        host.broadcasts.removeIf(intent -> !intent.getAction().startsWith(PREFIX_814F));
        // Exactly one broadcast: the cancel, with no separate expand error or result.
        assertEquals(1, host.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1599470033_814f4d5f80_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadWithoutAFileNameAndExpandWithoutAPlaylistAreErrors() {
        host.listen(PREFIX_814F + "broadcast.ERROR");
        // LOAD with no FILENAME extra is reported as ERROR_LOADING.
        host.deliver(intent(PREFIX_814F, "LOAD", Audioplayer_1599470033_814f4d5f80_PlaylistManager.class));
        assertEquals("ERROR_LOADING", host.lastBroadcast(PREFIX_814F + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        // With no in-memory playlist, EXPAND has nothing to fill.
        Audioplayer_1599470033_814f4d5f80_PlaylistManager.setLoadedPlaylist(null);
        host.deliver(expandExtras(intent(PREFIX_814F, "EXPAND", Audioplayer_1599470033_814f4d5f80_PlaylistManager.class), EXTRA));
        Intent error = host.lastBroadcast(PREFIX_814F + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The error carries no playlist id, since there was no playlist.
        assertNull(error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }
}
