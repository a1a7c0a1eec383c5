package com.LorriTix;

/**
 * Forwards item info for the captured activity and item.
 */
final class Audioplayer_1598611733_5d10d00cb2$16 implements ItemInfoFetcher.Listener
{
    final Audioplayer_1598611733_5d10d00cb2 activity;
    final AudioItem item;

    Audioplayer_1598611733_5d10d00cb2$16(Audioplayer_1598611733_5d10d00cb2 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onItemInfo(ItemInfo iteminfo)
    {
        Audioplayer_1598611733_5d10d00cb2.handleItemInfo(activity, item, iteminfo);
    }

    // Only codes -3 and -1 record the error message
    @Override
    public final void onError(String s, int i)
    {
        // Other error codes are dropped without touching errorMessage.
        if (i == -3 || i == -1)
        {
            activity.errorMessage = s;
        }
    }
}
