package com.calvira.djsiulakimilakuoffline;

/**
 * Listener for one track's info request. It hands results to the activity for the item given at
 * construction.
 */
final class Audioplayer_1599470033_814f4d5f80$16 implements TrackInfoLoader.Listener
{
    final Audioplayer_1599470033_814f4d5f80 activity;
    final AudioItem item;
    
    Audioplayer_1599470033_814f4d5f80$16(final Audioplayer_1599470033_814f4d5f80 activity, final AudioItem item) {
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
            this.activity.statusMessage = message;
        }
    }
}
