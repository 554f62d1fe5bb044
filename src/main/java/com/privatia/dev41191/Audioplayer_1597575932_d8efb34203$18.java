package com.privatia.dev41191;

/**
 * Same result as receiving null track info: the text fields are empty, and the item's uri and
 * label are kept, then dialog 2 is shown.
 */
final class Audioplayer_1597575932_d8efb34203$18 implements Runnable
{
    final Audioplayer_1597575932_d8efb34203 outer;
    final AudioItem item;

    Audioplayer_1597575932_d8efb34203$18(Audioplayer_1597575932_d8efb34203 audioplayer_1597575932_d8efb34203, AudioItem audioitem)
    {
        outer = audioplayer_1597575932_d8efb34203;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1597575932_d8efb34203.resetTrackInfo(outer);
        Audioplayer_1597575932_d8efb34203.prepareTrackInfoDialog(outer);
        outer.uri = item.uri;
        outer.artist = "";
        outer.album = "";
        outer.title = "";
        outer.genre = "";
        outer.label = item.title;
        Audioplayer_1597575932_d8efb34203.updateTrackInfo(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
