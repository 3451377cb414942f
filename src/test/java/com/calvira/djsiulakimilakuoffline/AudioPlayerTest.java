/*
 * Robolectric tests for two player activities, each listing two tracks whose files come from the
 * Host's local HTTP server. Setup starts that server and writes its base URL into the
 * "track_base_url" preference before any activity is built. Tapping a track fetches its info, then
 * a dialog shows it or a toast reports the failure. Long-pressing a track starts a FileDownloader
 * service.
 */
package com.calvira.djsiulakimilakuoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and server.
     */
    private final Host host = new Host();
    private String base;

    @Before
    public void setUp() throws Exception {
        // The server binds port 0, so the real port is known only after serve() returns; the
        // preference below must be written afterwards.
        base = host.serve() + "tracks/";
        // commit() writes synchronously, so the URL is stored before start() builds the activity.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("track_base_url", base).commit();
        // Makes bindService for AudioCacheService return a real binder instead of failing to
        // connect.
        host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Starts a player and does the host's part until its expanded playlist is listed. */
    private <T extends AudioPlayerActivity> T start(Class<T> type) {
        T player = Robolectric.buildActivity(type).setup().get();
        // Delivers on this thread the services the activity started during setup, and any they
        // start in turn, so the list holds its tracks when this returns.
        host.runStartedServices();
        return player;
    }

    private ListView tracks(AudioPlayerActivity player) {
        return (ListView) player.findViewById(R.id.track_list);
    }

    /** Taps a track and waits for the outcome. */
    private void tap(AudioPlayerActivity player, int position, BooleanSupplier done) {
        // Passes a null view and id 0; only the position matters to the listener.
        tracks(player).performItemClick(null, position, 0);
        // The info arrives over HTTP, so the main looper is polled until the condition holds,
        // failing after five seconds.
        host.waitFor(done);
    }

    private void serveTracks(String directory, String first, String second) {
        // Request paths start with "/tracks/" to match the "tracks/" ending of base.
        host.served.put("/tracks/" + directory + "/" + first, new String[] { "audio/mpeg", "ID3 tagged audio" });
        host.served.put("/tracks/" + directory + "/" + second, new String[] { "application/octet-stream", "data" });
        // Metadata is keyed by the full track URL, so only the first track has an artist and
        // genre; the second track's fields come out blank.
        ShadowMediaMetadataRetriever.addMetadata(base + directory + "/" + first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Siulaki");
        ShadowMediaMetadataRetriever.addMetadata(base + directory + "/" + first, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dance");
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title and message are joined with "|" so one assertion checks both.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void firstPlayerListsItsTracksAndShowsTheirInfo() {
        serveTracks("music", "track1.mp3", "track2.mp3");
        Audioplayer_1599470033_74b5e132c7 player = start(Audioplayer_1599470033_74b5e132c7.class);
        assertEquals(2, tracks(player).getCount());
        assertEquals("Track 1", tracks(player).getItemAtPosition(0));

        tap(player, 0, () -> player.trackInfoLoaded);
        // For this player, Location shows the path relative to base.
        assertEquals("Track 1|Artist: Siulaki\nAlbum: \nGenre: Dance\nComment: \nLocation: music/track1.mp3", dialogText());

        // The flag stays true after the first load, so it is cleared or the next wait would pass
        // at once.
        player.trackInfoLoaded = false;
        tap(player, 1, () -> player.trackInfoLoaded);
        assertEquals("Track 2|Artist: \nAlbum: \nGenre: \nComment: \nLocation: music/track2.mp3", dialogText());

        // With no paths left, the server answers 404 to every request.
        host.served.clear();
        tap(player, 0, () -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failure names the full URL that was requested.
        assertEquals("Not found: " + base + "music/track1.mp3", player.statusMessage);
    }

    @Test
    public void secondPlayerListsItsTracksAndShowsTheirInfo() {
        serveTracks("mixes", "mix1.mp3", "mix2.mp3");
        Audioplayer_1599470033_814f4d5f80 player = start(Audioplayer_1599470033_814f4d5f80.class);
        assertEquals(2, tracks(player).getCount());
        assertEquals("Mix 2", tracks(player).getItemAtPosition(1));

        tap(player, 0, () -> player.infoReady);
        // Unlike the first player, this one shows the full URL as Location.
        assertEquals("Mix 1|Artist: Siulaki\nAlbum: \nGenre: Dance\nComment: \nLocation: " + base + "mixes/mix1.mp3", dialogText());

        player.infoReady = false;
        tap(player, 1, () -> player.infoReady);
        assertEquals("Mix 2|Artist: \nAlbum: \nGenre: \nComment: \nLocation: " + base + "mixes/mix2.mp3", dialogText());

        host.served.clear();
        tap(player, 1, () -> ShadowToast.getLatestToast() != null);
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Not found: " + base + "mixes/mix2.mp3", player.statusMessage);
    }

    @Test
    public void longPressDownloadsTheTrackForOfflineUse() {
        Audioplayer_1599470033_814f4d5f80 player = start(Audioplayer_1599470033_814f4d5f80.class);
        // Calls the listener directly with a null view, position 0 and id 0.
        tracks(player).getOnItemLongClickListener().onItemLongClick(tracks(player), null, 0, 0);

        // start() already drained the services started at launch, so the next started service is
        // the download.
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(base + "mixes/mix1.mp3", download.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // For this player, the cache file name is its class's simple name plus ".cache".
        assertEquals("Audioplayer_1599470033_814f4d5f80.cache",
                download.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME"));
    }
}
