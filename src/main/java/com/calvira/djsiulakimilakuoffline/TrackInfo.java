package com.calvira.djsiulakimilakuoffline;

/**
 * What TrackInfoLoader found of a track: its URL or path, its content type and its length in
 * bytes (-1 when unknown).
 */
final class TrackInfo {
    final String source;
    final String contentType;
    final long length;

    TrackInfo(String source, String contentType, long length) {
        this.source = source;
        this.contentType = contentType;
        this.length = length;
    }

    /**
     * Whether the track is a whole audio file whose tags can be read; a stream of unknown length
     * or other content has none to read.
     */
    boolean hasTags() {
        // startsWith("audio/") also accepts a type with parameters. A length of 0 or -1 means no
        // tags, so a stream without Content-Length is never probed.
        return contentType != null && contentType.startsWith("audio/") && length > 0;
    }
}
