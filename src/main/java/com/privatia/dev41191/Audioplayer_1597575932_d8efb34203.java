package com.privatia.dev41191;

import android.content.Intent;

/**
 * Player screen of build 1597575932_d8efb34203.
 */
public class Audioplayer_1597575932_d8efb34203 extends AudioplayerActivity {

    String errorMessage = "";
    String uri = "";
    String artist = "";
    String album = "";
    String title = "";
    String genre = "";
    String label = "";
    boolean infoReady;

    static void onTrackLoaded(Audioplayer_1597575932_d8efb34203 activity, AudioItem item, LoadedTrack loadedTrack) {
        activity.trackLoaded(loadedTrack);
    }

    static void resetTrackInfo(Audioplayer_1597575932_d8efb34203 activity) {
        activity.cancelInfoRead();
        activity.uri = "";
        activity.artist = "";
        activity.album = "";
        activity.title = "";
        activity.genre = "";
        activity.label = "";
        activity.infoReady = false;
    }

    static void updateTrackInfo(Audioplayer_1597575932_d8efb34203 activity) {
        activity.infoText = composeInfo(activity.label, activity.title, activity.artist, activity.album,
                activity.genre, activity.uri);
    }

    static void prepareTrackInfoDialog(Audioplayer_1597575932_d8efb34203 activity) {
        activity.refreshControls(activity.infoReady ? activity.infoText : "");
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1597575932_d8efb34203_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1597575932_d8efb34203_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1597575932_d8efb34203_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1597575932_d8efb34203_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.LoaderCallback loaderCallback(AudioItem item) {
        return new Audioplayer_1597575932_d8efb34203$16(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new Audioplayer_1597575932_d8efb34203$17(this, item);
    }

    @Override
    Runnable noFileInfo(AudioItem item) {
        return new Audioplayer_1597575932_d8efb34203$18(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new Audioplayer_1597575932_d8efb34203$19(this);
    }

    @Override
    String keptErrorMessage() {
        return errorMessage;
    }
}
