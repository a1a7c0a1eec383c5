package com.LorriTix;

/**
 * Bound to a single item. Only error codes -3 and -1 are kept in lastError; other errors are
 * ignored.
 */
final class Audioplayer_1598611734_8a4a54d590$16 implements ItemInfoFetcher.Listener
{

    @Override
    public final void onItemInfo(ItemInfo itemInfo)
    {
        Audioplayer_1598611734_8a4a54d590.handleItemInfo(outer, item, itemInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            outer.lastError = s;
    }

    Audioplayer_1598611734_8a4a54d590$16(Audioplayer_1598611734_8a4a54d590 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    final Audioplayer_1598611734_8a4a54d590 outer;
    final AudioItem item;
}
