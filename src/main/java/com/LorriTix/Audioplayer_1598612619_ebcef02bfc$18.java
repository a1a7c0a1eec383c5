package com.LorriTix;

final class Audioplayer_1598612619_ebcef02bfc$18
    implements Runnable
{

    final Audioplayer_1598612619_ebcef02bfc this$0;
    final AudioItem val$item;

    Audioplayer_1598612619_ebcef02bfc$18(Audioplayer_1598612619_ebcef02bfc audioplayer_1598612619_ebcef02bfc, AudioItem audioitem)
    {
        this$0 = audioplayer_1598612619_ebcef02bfc;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback without any track info; it clears every field except the title and
        // description, then shows dialog 2.
        this$0.removeDialog(3);
        Audioplayer_1598612619_ebcef02bfc.clearPendingRequest(this$0);
        Audioplayer_1598612619_ebcef02bfc.refreshViews(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1598612619_ebcef02bfc.applyTrackInfo(this$0);
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
