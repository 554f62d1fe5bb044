package com.privatia.dev41191;

/**
 * Fills the outer player's track fields for one item when track info arrives, then shows dialog 2.
 */
final class Audioplayer_1597575932_d8efb34203$17 implements TrackInfoCallback
{
    final Audioplayer_1597575932_d8efb34203 outer;
    final AudioItem item;

    Audioplayer_1597575932_d8efb34203$17(Audioplayer_1597575932_d8efb34203 audioplayer_1597575932_d8efb34203, AudioItem audioitem)
    {
        outer = audioplayer_1597575932_d8efb34203;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1597575932_d8efb34203.resetTrackInfo(outer);
        outer.uri = item.uri;
        // Null info clears artist, album and title, so values from a previous item do not remain.
        if (trackinfo != null)
        {
            outer.artist = trackinfo.artist;
            outer.album = trackinfo.album;
            outer.title = trackinfo.title;
        } else
        {
            outer.artist = "";
            outer.album = "";
            outer.title = "";
        }
        outer.genre = "";
        outer.label = item.title;
        Audioplayer_1597575932_d8efb34203.updateTrackInfo(outer);
        // Set only after every field has been assigned.
        outer.infoReady = true;
        Audioplayer_1597575932_d8efb34203.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
