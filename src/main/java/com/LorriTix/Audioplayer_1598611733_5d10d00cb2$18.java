package com.LorriTix;

/**
 * Fallback that shows the info dialog with only title and description; the other fields are
 * blanked.
 */
final class Audioplayer_1598611733_5d10d00cb2$18 implements Runnable
{
    final Audioplayer_1598611733_5d10d00cb2 activity;
    final AudioItem item;

    Audioplayer_1598611733_5d10d00cb2$18(Audioplayer_1598611733_5d10d00cb2 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1598611733_5d10d00cb2.clearPendingRequest(activity);
        // Unlike the result path, views refresh here before the info fields are set.
        Audioplayer_1598611733_5d10d00cb2.refreshViews(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audioplayer_1598611733_5d10d00cb2.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
