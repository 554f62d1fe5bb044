package com.privatia.dev41191;

import android.content.Intent;

/**
 * Player screen of build 1591481421_43a4380a31.
 */
public class Audioplayer_1591481421_43a4380a31 extends AudioplayerActivity {

    String lastErrorMessage = "";
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    String trackInfoPath = "";
    boolean showTrackInfo;

    static void onTrackLoaded(Audioplayer_1591481421_43a4380a31 activity, AudioItem item, LoadedTrack loadedTrack) {
        activity.trackLoaded(loadedTrack);
    }

    static void cancelTrackInfoLoading(Audioplayer_1591481421_43a4380a31 activity) {
        activity.cancelInfoRead();
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = "";
        activity.showTrackInfo = false;
    }

    static void updateTrackInfo(Audioplayer_1591481421_43a4380a31 activity) {
        activity.infoText = composeInfo(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoPath);
    }

    static void refreshControls(Audioplayer_1591481421_43a4380a31 activity) {
        activity.refreshControls(activity.showTrackInfo ? activity.infoText : "");
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1591481421_43a4380a31_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591481421_43a4380a31_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1591481421_43a4380a31_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591481421_43a4380a31_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoaderCallback loaderCallback(AudioItem item) {
        return new Audioplayer_1591481421_43a4380a31$16(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1591481421_43a4380a31$17(this, item);
    }

    @Override
    Runnable noFileInfo(AudioItem item) {
        return new Audioplayer_1591481421_43a4380a31$18(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audioplayer_1591481421_43a4380a31$19(this);
    }

    @Override
    String keptErrorMessage() {
        return lastErrorMessage;
    }
}
