package com.privatia.dev41191;

import android.content.Intent;

/**
 * Player screen of build 1591478876_db7c596eb0.
 */
public class Audioplayer_1591478876_db7c596eb0 extends AudioplayerActivity {

    String lastErrorMessage = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    boolean hasTrackInfo;

    static void onTrackLoaded(Audioplayer_1591478876_db7c596eb0 activity, AudioItem item, LoadedTrack loadedTrack) {
        activity.trackLoaded(loadedTrack);
    }

    static void resetTrackInfo(Audioplayer_1591478876_db7c596eb0 activity) {
        activity.cancelInfoRead();
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = "";
        activity.hasTrackInfo = false;
    }

    static void updateTrackInfo(Audioplayer_1591478876_db7c596eb0 activity) {
        activity.infoText = composeInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    static void prepareTrackInfoDialog(Audioplayer_1591478876_db7c596eb0 activity) {
        activity.refreshControls(activity.hasTrackInfo ? activity.infoText : "");
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1591478876_db7c596eb0_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1591478876_db7c596eb0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1591478876_db7c596eb0_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591478876_db7c596eb0_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoaderCallback loaderCallback(AudioItem item) {
        return new Audioplayer_1591478876_db7c596eb0$16(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1591478876_db7c596eb0$17(this, item);
    }

    @Override
    Runnable noFileInfo(AudioItem item) {
        return new Audioplayer_1591478876_db7c596eb0$18(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audioplayer_1591478876_db7c596eb0$19(this);
    }

    @Override
    String keptErrorMessage() {
        return lastErrorMessage;
    }
}
