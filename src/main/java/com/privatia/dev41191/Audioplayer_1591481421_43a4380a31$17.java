package com.privatia.dev41191;

final class Audioplayer_1591481421_43a4380a31$17
    implements TrackInfoCallback
{

    Audioplayer_1591481421_43a4380a31$17(Audioplayer_1591481421_43a4380a31 audioplayer_1591481421_43a4380a31, AudioItem audioitem)
    {
        activity = audioplayer_1591481421_43a4380a31;
        item = audioitem;
    }

    /**
     * Title and path always come from item. A null trackinfo leaves artist, album and genre empty,
     * and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audioplayer_1591481421_43a4380a31.cancelTrackInfoLoading(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoGenre = trackinfo.genre;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.uri;
        // Runs before showDialog, so the dialog opens with these values.
        Audioplayer_1591481421_43a4380a31.updateTrackInfo(activity);
        activity.showTrackInfo = true;
        Audioplayer_1591481421_43a4380a31.refreshControls(activity);
        activity.showDialog(2);
    }

    final Audioplayer_1591481421_43a4380a31 activity;
    final AudioItem item;
}
