package com.LorriTix;

final class Audioplayer_1598612619_ebcef02bfc$17
    implements ResultCallback
{

    final Audioplayer_1598612619_ebcef02bfc this$0;
    final AudioItem val$item;

    Audioplayer_1598612619_ebcef02bfc$17(Audioplayer_1598612619_ebcef02bfc audioplayer_1598612619_ebcef02bfc, AudioItem audioitem)
    {
        this$0 = audioplayer_1598612619_ebcef02bfc;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1598612619_ebcef02bfc.clearPendingRequest(this$0);
        this$0.infoTitle = val$item.title;
        // Without track info, the fields are cleared so an earlier item's values are not shown.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1598612619_ebcef02bfc.applyTrackInfo(this$0);
        // The flag is set before dialog 2 is requested.
        this$0.infoDialogShown = true;
        Audioplayer_1598612619_ebcef02bfc.refreshViews(this$0);
        this$0.showDialog(2);
    }
}
