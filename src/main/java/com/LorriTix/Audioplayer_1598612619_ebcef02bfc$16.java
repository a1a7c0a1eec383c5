package com.LorriTix;

final class Audioplayer_1598612619_ebcef02bfc$16
    implements ItemInfoFetcher.Listener
{

    final Audioplayer_1598612619_ebcef02bfc this$0;
    final AudioItem val$item;

    Audioplayer_1598612619_ebcef02bfc$16(Audioplayer_1598612619_ebcef02bfc audioplayer_1598612619_ebcef02bfc, AudioItem audioitem)
    {
        this$0 = audioplayer_1598612619_ebcef02bfc;
        val$item = audioitem;
    }

    @Override
    public final void onItemInfo(ItemInfo iteminfo)
    {
        // Forwards the item and its info to the outer activity.
        Audioplayer_1598612619_ebcef02bfc.handleItemInfo(this$0, val$item, iteminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message; all other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastErrorMessage = s;
    }
}
