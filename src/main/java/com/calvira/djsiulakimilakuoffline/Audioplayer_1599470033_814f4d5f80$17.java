package com.calvira.djsiulakimilakuoffline;

/**
 * Fills the activity's info fields from tags read for one item, then shows dialog 2.
 */
final class Audioplayer_1599470033_814f4d5f80$17 implements TrackMetadataCallback
{
    final Audioplayer_1599470033_814f4d5f80 activity;
    final AudioItem item;
    
    Audioplayer_1599470033_814f4d5f80$17(final Audioplayer_1599470033_814f4d5f80 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata tags) {
        this.activity.removeDialog(3);
        this.activity.dismissLoading();
        this.activity.infoTitle = this.item.title;
        // With no tags, every tag field is set to empty, so values from an earlier track are not
        // shown.
        if (tags != null) {
            this.activity.infoArtist = tags.artist;
            this.activity.infoAlbum = tags.album;
            this.activity.infoGenre = tags.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        this.activity.updateTrackInfo();
        // infoReady is set only after updateTrackInfo has filled the fields, and before the dialog
        // is shown.
        this.activity.infoReady = true;
        this.activity.stopTrackInfoRequest();
        this.activity.showDialog(2);
    }
}
