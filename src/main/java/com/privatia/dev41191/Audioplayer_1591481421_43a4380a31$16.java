package com.privatia.dev41191;

/**
 * Forwards a loaded track together with the activity and item this callback was created for.
 */
final class Audioplayer_1591481421_43a4380a31$16
    implements TrackLoader.LoaderCallback
{

    Audioplayer_1591481421_43a4380a31$16(Audioplayer_1591481421_43a4380a31 audioplayer_1591481421_43a4380a31, AudioItem audioitem)
    {
        this.activity = audioplayer_1591481421_43a4380a31;
        this.item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedtrack)
    {
        Audioplayer_1591481421_43a4380a31.onTrackLoaded(activity, item, loadedtrack);
    }

    /**
     * Other error codes leave lastErrorMessage unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        // only these codes keep their message
        if(i == -3 || i == -1)
            activity.lastErrorMessage = s;
    }

    final Audioplayer_1591481421_43a4380a31 activity;
    final AudioItem item;
}
