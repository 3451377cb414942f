/*
 * Runnable that swaps dialog 3 for dialog 2 on the player. In between it clears the track and
 * playback state, takes the path and title from the item, blanks artist, album, genre and comment,
 * refreshes the UI and marks track info as loaded.
 */
package com.calvira.djsiulakimilakuoffline;

final class ApplyTrackRunnable
        implements Runnable
{
  final Audioplayer_1599470033_74b5e132c7 player;
  final AudioItem item;

  ApplyTrackRunnable(Audioplayer_1599470033_74b5e132c7 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.clearTrackState();
    this.player.resetPlayback();
    this.player.trackPath = this.item.path;
    this.player.trackArtist = "";
    this.player.trackAlbum = "";
    this.player.trackGenre = "";
    this.player.trackComment = "";
    this.player.trackTitle = this.item.title;
    this.player.updateTrackUi();
    this.player.trackInfoLoaded = true;
    this.player.showDialog(2);
  }
}
