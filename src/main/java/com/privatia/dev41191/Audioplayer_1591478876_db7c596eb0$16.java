package com.privatia.dev41191;

/**
 * Forwards to the owner together with the item captured when this was created.
 */
final class Audioplayer_1591478876_db7c596eb0$16 implements TrackLoader.LoaderCallback
{
    final AudioItem item;
    final Audioplayer_1591478876_db7c596eb0 owner;

    Audioplayer_1591478876_db7c596eb0$16(Audioplayer_1591478876_db7c596eb0 this$0, AudioItem item)
    {
        owner = this$0;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedTrack)
    {
        Audioplayer_1591478876_db7c596eb0.onTrackLoaded(owner, item, loadedTrack);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -3 and -1 record the message. All other codes are dropped without effect.
        if(errorCode == -3 || errorCode == -1)
            owner.lastErrorMessage = errorMessage;
    }
}
