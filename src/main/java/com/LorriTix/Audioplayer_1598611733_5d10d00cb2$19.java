package com.LorriTix;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1598611733_5d10d00cb2$19 implements Runnable
{
    final Audioplayer_1598611733_5d10d00cb2 activity;

    Audioplayer_1598611733_5d10d00cb2$19(Audioplayer_1598611733_5d10d00cb2 audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
