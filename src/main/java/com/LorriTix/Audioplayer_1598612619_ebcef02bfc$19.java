package com.LorriTix;

import android.widget.Toast;

final class Audioplayer_1598612619_ebcef02bfc$19
    implements Runnable
{

    final Audioplayer_1598612619_ebcef02bfc this$0;

    Audioplayer_1598612619_ebcef02bfc$19(Audioplayer_1598612619_ebcef02bfc audioplayer_1598612619_ebcef02bfc)
    {
        this$0 = audioplayer_1598612619_ebcef02bfc;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
