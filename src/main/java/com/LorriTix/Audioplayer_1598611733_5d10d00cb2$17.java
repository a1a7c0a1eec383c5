package com.LorriTix;

final class Audioplayer_1598611733_5d10d00cb2$17
    implements ResultCallback
{

    final Audioplayer_1598611733_5d10d00cb2 activity;
    final AudioItem item;

    Audioplayer_1598611733_5d10d00cb2$17(Audioplayer_1598611733_5d10d00cb2 audioplayer_1598611733_5d10d00cb2, AudioItem audioitem)
    {
        activity = audioplayer_1598611733_5d10d00cb2;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the pending request cleared before the info dialog opens.
        activity.removeDialog(3);
        Audioplayer_1598611733_5d10d00cb2.clearPendingRequest(activity);
        activity.infoTitle = item.title;
        // A null result leaves artist, album and genre as empty strings rather than null.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Fields are set before applyTrackInfo, which runs before dialog 2 is shown.
        Audioplayer_1598611733_5d10d00cb2.applyTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1598611733_5d10d00cb2.refreshViews(activity);
        activity.showDialog(2);
    }
}
