package com.privatia.dev41191;

final class Audioplayer_1591478876_db7c596eb0$18
    implements Runnable
{

    final AudioItem item;
    final Audioplayer_1591478876_db7c596eb0 owner;

    Audioplayer_1591478876_db7c596eb0$18(Audioplayer_1591478876_db7c596eb0 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the item's title and description.
        owner.removeDialog(3);
        Audioplayer_1591478876_db7c596eb0.resetTrackInfo(owner);
        // Here prepareTrackInfoDialog runs before the info fields are filled, the reverse of the
        // order in Audioplayer_1591478876_db7c596eb0$17.
        Audioplayer_1591478876_db7c596eb0.prepareTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1591478876_db7c596eb0.updateTrackInfo(owner);
        owner.hasTrackInfo = true;
        owner.showDialog(2);
    }
}
