package com.LorriTix;

import android.widget.Toast;

final class Audioplayer_1598611734_8a4a54d590$19 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1598611734_8a4a54d590$19(Audioplayer_1598611734_8a4a54d590 activity)
    {
        outer = activity;
    }

    final Audioplayer_1598611734_8a4a54d590 outer;
}
