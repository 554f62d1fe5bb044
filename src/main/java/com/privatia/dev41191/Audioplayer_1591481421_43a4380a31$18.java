package com.privatia.dev41191;

final class Audioplayer_1591481421_43a4380a31$18
    implements Runnable
{

    Audioplayer_1591481421_43a4380a31$18(Audioplayer_1591481421_43a4380a31 audioplayer_1591481421_43a4380a31, AudioItem audioitem)
    {
        activity = audioplayer_1591481421_43a4380a31;
        item = audioitem;
    }

    /**
     * Shows only the item's title and path, with every other field empty. Controls are refreshed
     * before the fields are set, not after.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1591481421_43a4380a31.cancelTrackInfoLoading(activity);
        Audioplayer_1591481421_43a4380a31.refreshControls(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.uri;
        Audioplayer_1591481421_43a4380a31.updateTrackInfo(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }

    final Audioplayer_1591481421_43a4380a31 activity;
    final AudioItem item;
}
