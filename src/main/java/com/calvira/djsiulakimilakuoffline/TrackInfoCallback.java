/*
 * Applies fetched metadata to the player for one item. It drops dialog 3, clears track state, and
 * takes the path and title from the item. Artist, album and genre come from the metadata, or are
 * blank when it is null. It then refreshes the UI, marks info as loaded, resets playback and shows
 * dialog 2.
 */
package com.calvira.djsiulakimilakuoffline;

final class TrackInfoCallback
        implements TrackMetadataCallback
{
  final Audioplayer_1599470033_74b5e132c7 player;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1599470033_74b5e132c7 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.player.removeDialog(3);
    this.player.clearTrackState();
    this.player.trackPath = this.item.path;

    if (metadata != null)
    {
      this.player.trackArtist = metadata.artist;
      this.player.trackAlbum = metadata.album;
      this.player.trackGenre = metadata.genre;
    }
    else
    {
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackGenre = "";
    }

    this.player.trackComment = "";
    this.player.trackTitle = this.item.title;
    this.player.updateTrackUi();
    this.player.trackInfoLoaded = true;
    this.player.resetPlayback();
    this.player.showDialog(2);
  }
}
