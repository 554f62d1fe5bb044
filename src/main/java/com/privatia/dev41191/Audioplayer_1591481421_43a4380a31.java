/*
 * Player screen that ties AudioplayerActivity to this build's PlaylistManager and supplies the
 * load and info callbacks. Info is kept as title, artist, album, genre, comment and the item's
 * URI. cancelTrackInfoLoading clears them and cancels the pending read, the callbacks fill them,
 * and updateTrackInfo joins them into infoText for dialog 2. The static refreshControls copies
 * infoText to the info view only when showTrackInfo is set. lastErrorMessage keeps the latest load
 * error with code -3 or -1 for the status line.
 */
package com.privatia.dev41191;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of build 1591481421_43a4380a31.
 */
public class Audioplayer_1591481421_43a4380a31 extends AudioplayerActivity {

    /**
     * Starts empty, so the status line is blank until a kept error arrives; a successful load
     * leaves it unchanged.
     */
    String lastErrorMessage = "";
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoGenre = "";
    String trackInfoComment = "";
    /**
     * Holds the item's URI, not a local file path, and is the last line of infoText.
     */
    String trackInfoPath = "";
    /**
     * Chooses whether the static refreshControls shows infoText or empties the info view.
     */
    boolean showTrackInfo;

    static void onTrackLoaded(Audioplayer_1591481421_43a4380a31 activity, AudioItem item, LoadedTrack loadedTrack) {
        // trackLoaded keeps the track for later info reads and starts AudioService on its path.
        activity.trackLoaded(loadedTrack);
    }

    static void cancelTrackInfoLoading(Audioplayer_1591481421_43a4380a31 activity) {
        // Cancelling first means a read still running posts nothing once the fields are cleared.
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
        // Empty fields are skipped; title "Intro" and URI "x/intro.mp3" alone give
        // "Intro\nx/intro.mp3".
        activity.infoText = composeInfo(activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoPath);
    }

    static void refreshControls(Audioplayer_1591481421_43a4380a31 activity) {
        // A one-argument static overload of the base method: it passes infoText or "" by
        // showTrackInfo, and the base method sets the view and the status line.
        activity.refreshControls(activity.showTrackInfo ? activity.infoText : "");
    }

    @Override
    String managerPrefix() {
        // The base class builds its broadcast and expand action names from this prefix.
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
        return lastErrorMessage;
    }

    /**
     * Forwards a loaded track together with the activity and item this callback was created for.
     */
    static final class LoadCallback
        implements TrackLoader.LoaderCallback
    {

        LoadCallback(Audioplayer_1591481421_43a4380a31 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedTrack loadedTrack)
        {
            // trackLoaded keeps the track and starts AudioService on its path.
            Audioplayer_1591481421_43a4380a31.onTrackLoaded(activity, item, loadedTrack);
        }

        /**
         * Other error codes leave lastErrorMessage unchanged.
         */
        @Override
        public final void onError(String errorMessage, int errorCode)
        {
            // only these codes keep their message
            if(errorCode == -3 || errorCode == -1)
                activity.lastErrorMessage = errorMessage;
        }

        /**
         * Declared after the methods and set once in the constructor.
         */
        final Audioplayer_1591481421_43a4380a31 activity;
        final AudioItem item;
    }

    static final class InfoCallback
        implements TrackInfoCallback
    {

        InfoCallback(Audioplayer_1591481421_43a4380a31 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Title and path always come from item. A null trackInfo leaves artist, album and genre empty,
         * and the comment is always cleared.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            activity.removeDialog(3);
            // Also sets infoReader to null, which does not matter here as the worker already
            // passed its check.
            Audioplayer_1591481421_43a4380a31.cancelTrackInfoLoading(activity);
            activity.trackInfoTitle = item.title;
            if(trackInfo != null)
            {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoGenre = trackInfo.genre;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoGenre = "";
            }
            activity.trackInfoComment = "";
            // The item's URI is shown, not the loaded file's path.
            activity.trackInfoPath = item.uri;
            // Runs before showDialog, so the dialog opens with these values.
            Audioplayer_1591481421_43a4380a31.updateTrackInfo(activity);
            activity.showTrackInfo = true;
            // showTrackInfo is true by now, so the info view gets the new infoText.
            Audioplayer_1591481421_43a4380a31.refreshControls(activity);
            // Dialog 2 is reused, and the base class's onPrepareDialog puts the new infoText into
            // it.
            activity.showDialog(2);
        }

        final Audioplayer_1591481421_43a4380a31 activity;
        final AudioItem item;
    }

    static final class NoFileInfo
        implements Runnable
    {

        NoFileInfo(Audioplayer_1591481421_43a4380a31 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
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
            // showTrackInfo was just cleared, so this empties the info view; the fields set below
            // reach only infoText and dialog 2.
            Audioplayer_1591481421_43a4380a31.refreshControls(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
            activity.trackInfoComment = "";
            activity.trackInfoPath = item.uri;
            Audioplayer_1591481421_43a4380a31.updateTrackInfo(activity);
            activity.showTrackInfo = true;
            // Dialog 2 shows the title and URI, as infoText was composed just before.
            activity.showDialog(2);
        }

        final Audioplayer_1591481421_43a4380a31 activity;
        final AudioItem item;
    }

    /**
     * Dismisses dialog 3 and reports the failure in a toast.
     */
    static final class InfoFailure
        implements Runnable
    {

        InfoFailure(Audioplayer_1591481421_43a4380a31 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // No field is reset, so infoText and the info view keep any earlier text.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1591481421_43a4380a31 activity;
    }
}
