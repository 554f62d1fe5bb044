package com.privatia.dev41191;

/**
 * Passes one item's load result back to the outer player.
 */
final class Audioplayer_1597575932_d8efb34203$16 implements TrackLoader.LoaderCallback
{
    final Audioplayer_1597575932_d8efb34203 outer;
    final AudioItem item;

    Audioplayer_1597575932_d8efb34203$16(Audioplayer_1597575932_d8efb34203 audioplayer_1597575932_d8efb34203, AudioItem audioitem)
    {
        outer = audioplayer_1597575932_d8efb34203;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedtrack)
    {
        Audioplayer_1597575932_d8efb34203.onTrackLoaded(outer, item, loadedtrack);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the message; all others are ignored.
        if (i == -3 || i == -1)
            outer.errorMessage = s;
    }
}
