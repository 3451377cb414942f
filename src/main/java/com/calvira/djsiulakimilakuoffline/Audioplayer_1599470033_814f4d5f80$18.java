package com.calvira.djsiulakimilakuoffline;

/**
 * Fallback that shows dialog 2 with only the title and URL filled in. The other info fields are
 * set to empty.
 */
final class Audioplayer_1599470033_814f4d5f80$18 implements Runnable
{
    final Audioplayer_1599470033_814f4d5f80 activity;
    final AudioItem item;
    
    Audioplayer_1599470033_814f4d5f80$18(final Audioplayer_1599470033_814f4d5f80 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.dismissLoading();
        // The request is stopped before the fields are set, so a late result does not overwrite
        // them.
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        final String s = "";
        this.activity.infoArtist = s;
        this.activity.infoAlbum = s;
        this.activity.infoGenre = s;
        this.activity.infoComment = s;
        this.activity.infoUrl = this.item.url;
        this.activity.updateTrackInfo();
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
