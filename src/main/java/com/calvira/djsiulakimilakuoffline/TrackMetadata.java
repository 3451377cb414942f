package com.calvira.djsiulakimilakuoffline;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track that the info dialog shows; a missing tag is "".
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String genre;

    private TrackMetadata(String artist, String album, String genre) {
        // Null tags become "" so the dialog can show each field as it is.
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.genre = (genre != null) ? genre : "";
    }

    /**
     * Reads the tags of the track at a URL or file path, or returns null when it has none or
     * cannot be read.
     */
    static TrackMetadata read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(source)) {
                // The String overload of setDataSource takes a local path, so URLs go through the
                // one that takes headers, here an empty map.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A track without any of the three tags counts as having none.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackMetadata(artist, album, genre);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every return path. Newer API levels declare IOException on release.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
