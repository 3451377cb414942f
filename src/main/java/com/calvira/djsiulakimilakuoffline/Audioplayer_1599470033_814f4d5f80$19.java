package com.calvira.djsiulakimilakuoffline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audioplayer_1599470033_814f4d5f80$19 implements Runnable
{
    final Audioplayer_1599470033_814f4d5f80 activity;
    
    Audioplayer_1599470033_814f4d5f80$19(final Audioplayer_1599470033_814f4d5f80 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
