package com.LorriTix;

/**
 * Fallback with no track details: all track fields are cleared to empty strings, and info is still
 * marked ready using only the item's name and description.
 */
final class Audioplayer_1598611734_8a4a54d590$18 implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1598611734_8a4a54d590.clearPendingRequest(outer);
        Audioplayer_1598611734_8a4a54d590.refreshViews(outer);
        outer.itemName = item.name;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackDescription = "";
        outer.itemDescription = item.description;
        Audioplayer_1598611734_8a4a54d590.applyTrackInfo(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }

    Audioplayer_1598611734_8a4a54d590$18(Audioplayer_1598611734_8a4a54d590 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    final Audioplayer_1598611734_8a4a54d590 outer;
    final AudioItem item;
}
