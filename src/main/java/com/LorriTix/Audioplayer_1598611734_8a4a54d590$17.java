package com.LorriTix;

/**
 * Always overwrites every track field, with empty strings when trackinfo is null. That way, values
 * from a previously shown item cannot remain.
 */
final class Audioplayer_1598611734_8a4a54d590$17 implements ResultCallback
{

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1598611734_8a4a54d590.clearPendingRequest(outer);
        outer.itemName = item.name;
        if(trackinfo != null)
        {
            outer.trackTitle = trackinfo.title;
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
        } else
        {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackDescription = "";
        outer.itemDescription = item.description;
        Audioplayer_1598611734_8a4a54d590.applyTrackInfo(outer);
        // Set only after every text field has been assigned.
        outer.infoReady = true;
        Audioplayer_1598611734_8a4a54d590.refreshViews(outer);
        outer.showDialog(2);
    }

    Audioplayer_1598611734_8a4a54d590$17(Audioplayer_1598611734_8a4a54d590 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    final Audioplayer_1598611734_8a4a54d590 outer;
    final AudioItem item;
}
