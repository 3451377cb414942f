/*
 * Runnable that dismisses dialog 3 on the player and shows the unable_to_get_track_info string as
 * a long toast, using the player as the Context.
 */
package com.calvira.djsiulakimilakuoffline;

import android.widget.Toast;

final class ToastRunnable
        implements Runnable
{
  final Audioplayer_1599470033_74b5e132c7 player;

  ToastRunnable(Audioplayer_1599470033_74b5e132c7 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
