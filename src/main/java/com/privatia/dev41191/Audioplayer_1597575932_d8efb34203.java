/*
 * Connects the shared player screen to this build's playlist manager and keeps one track's info
 * fields, which callback objects fill when a load or info request finishes. Loader results go
 * through LoadCallback to trackLoaded, and only the message of errors -3 and -1 is kept. Info
 * arrives through InfoCallback or NoFileInfo: each closes dialog 3, clears the fields with
 * resetTrackInfo, sets them, rebuilds infoText with updateTrackInfo, sets infoReady and opens
 * dialog 2. InfoFailure closes dialog 3 and shows a toast instead. The callbacks hold the activity
 * and write its fields directly.
 */
package com.privatia.dev41191;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of build 1597575932_d8efb34203.
 */
public class Audioplayer_1597575932_d8efb34203 extends AudioplayerActivity {

    /**
     * Written by LoadCallback.onError and returned by keptErrorMessage; nothing in this class
     * clears it.
     */
    String errorMessage = "";
    String uri = "";
    String artist = "";
    String album = "";
    String title = "";
    String genre = "";
    String label = "";
    /**
     * Guards what prepareTrackInfoDialog shows: infoText only while this is true, otherwise an
     * empty string.
     */
    boolean infoReady;

    /**
     * Forwards only the loaded track to trackLoaded; the item argument is not used here.
     */
    static void onTrackLoaded(Audioplayer_1597575932_d8efb34203 activity, AudioItem item, LoadedTrack loadedTrack) {
        activity.trackLoaded(loadedTrack);
    }

    /**
     * Calls cancelInfoRead first, then empties every field and clears infoReady, so infoText is
     * not shown until the fields are set again.
     */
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

    /**
     * Rebuilds infoText from the fields in the order label, title, artist, album, genre, uri;
     * infoText changes only when this is called, so call it after the fields are set.
     */
    static void updateTrackInfo(Audioplayer_1597575932_d8efb34203 activity) {
        activity.infoText = composeInfo(activity.label, activity.title, activity.artist, activity.album,
                activity.genre, activity.uri);
    }

    static void prepareTrackInfoDialog(Audioplayer_1597575932_d8efb34203 activity) {
        activity.refreshControls(activity.infoReady ? activity.infoText : "");
    }

    /**
     * These overrides send playlist state, the action prefix and load intents to this build's
     * playlist manager.
     */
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

    /**
     * Each request gets its own callback bound to this activity and its item, so a reply sets uri
     * and label from the item it was made for.
     */
    @Override
    TrackLoader.LoaderCallback loaderCallback(AudioItem item) {
        return new LoadCallback(this, item);
    }

    @Override
    TrackInfoCallback infoCallback(AudioItem item) {
        return new InfoCallback(this, item);
    }

    @Override
    Runnable noFileInfo(AudioItem item) {
        return new NoFileInfo(this, item);
    }

    @Override
    Runnable infoFailure() {
        return new InfoFailure(this);
    }

    @Override
    String keptErrorMessage() {
        return errorMessage;
    }

    /**
     * Passes one item's load result back to the outer player.
     */
    static final class LoadCallback implements TrackLoader.LoaderCallback
    {
        final Audioplayer_1597575932_d8efb34203 outer;
        final AudioItem item;

        LoadCallback(Audioplayer_1597575932_d8efb34203 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedTrack loadedTrack)
        {
            Audioplayer_1597575932_d8efb34203.onTrackLoaded(outer, item, loadedTrack);
        }

        @Override
        public final void onError(String errorMessage, int errorCode)
        {
            // Only error codes -3 and -1 record the message; all others are ignored.
            if (errorCode == -3 || errorCode == -1)
                outer.errorMessage = errorMessage;
        }
    }

    /**
     * Fills the outer player's track fields for one item when track info arrives, then shows dialog 2.
     */
    static final class InfoCallback implements TrackInfoCallback
    {
        final Audioplayer_1597575932_d8efb34203 outer;
        final AudioItem item;

        InfoCallback(Audioplayer_1597575932_d8efb34203 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 opens; NoFileInfo and InfoFailure do the same.
            outer.removeDialog(3);
            // Resetting first also clears infoReady, so the fields are not shown while they are
            // only partly set.
            Audioplayer_1597575932_d8efb34203.resetTrackInfo(outer);
            outer.uri = item.uri;
            // Null info clears artist, album and title, so values from a previous item do not remain.
            if (trackInfo != null)
            {
                outer.artist = trackInfo.artist;
                outer.album = trackInfo.album;
                outer.title = trackInfo.title;
            } else
            {
                outer.artist = "";
                outer.album = "";
                outer.title = "";
            }
            // Genre is always empty here, whatever the track info holds.
            outer.genre = "";
            // The label is taken from the item's own title, apart from the title in the track
            // info.
            outer.label = item.title;
            Audioplayer_1597575932_d8efb34203.updateTrackInfo(outer);
            // Set only after every field has been assigned.
            outer.infoReady = true;
            Audioplayer_1597575932_d8efb34203.prepareTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Same result as receiving null track info: the text fields are empty, and the item's uri and
     * label are kept, then dialog 2 is shown.
     */
    static final class NoFileInfo implements Runnable
    {
        final Audioplayer_1597575932_d8efb34203 outer;
        final AudioItem item;

        NoFileInfo(Audioplayer_1597575932_d8efb34203 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audioplayer_1597575932_d8efb34203.resetTrackInfo(outer);
            // Runs right after the reset, while infoReady is false, so refreshControls gets an
            // empty string and the fields set below are not shown by this call.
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

    /**
     * Closes dialog 3 and tells the user track info could not be fetched.
     */
    static final class InfoFailure implements Runnable
    {
        final Audioplayer_1597575932_d8efb34203 outer;

        InfoFailure(Audioplayer_1597575932_d8efb34203 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 2 is not opened on failure; the user sees only this long toast.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
