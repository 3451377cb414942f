package com.calvira.djsiulakimilakuoffline;

/**
 * Receives the tags read from a track, or null when it has none.
 */
interface TrackMetadataCallback {
    /**
     * metadata is null for a track without tags or one that could not be read.
     */
    void onMetadata(TrackMetadata metadata);
}
