/*
 * Listener that forwards loaded track info for its item to the player's applyTrackInfo and keeps
 * the status message for two codes.
 */
package com.calvira.djsiulakimilakuoffline;

final class TrackListener implements TrackInfoLoader.Listener
{
  final Audioplayer_1599470033_74b5e132c7 player;
  final AudioItem item;

  TrackListener(Audioplayer_1599470033_74b5e132c7 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.applyTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code is ignored and leaves the previous
    // message in place.
    if ((code == -3) || (code == -1))
    {
      this.player.statusMessage = message;
    }
  }
}
