package com.privatia.dev41191;

final class Audioplayer_1591478876_db7c596eb0$17 implements TrackInfoCallback
{
    final AudioItem item;
    final Audioplayer_1591478876_db7c596eb0 owner;

    Audioplayer_1591478876_db7c596eb0$17(Audioplayer_1591478876_db7c596eb0 this$0, AudioItem item)
    {
        owner = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo falls back to empty
        // artist, album and genre.
        owner.removeDialog(3);
        Audioplayer_1591478876_db7c596eb0.resetTrackInfo(owner);
        owner.infoTitle = item.title;
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1591478876_db7c596eb0.updateTrackInfo(owner);
        // Set after updateTrackInfo and before the dialog is prepared and shown.
        owner.hasTrackInfo = true;
        Audioplayer_1591478876_db7c596eb0.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
