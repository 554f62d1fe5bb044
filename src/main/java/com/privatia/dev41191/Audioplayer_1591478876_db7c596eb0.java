/*
 * Player screen that ties AudioplayerActivity to this build's PlaylistManager and supplies the
 * load and info callbacks. Info is kept as separate strings. resetTrackInfo clears them and
 * cancels the pending read, the callbacks fill them, and updateTrackInfo joins them into infoText
 * for dialog 2. prepareTrackInfoDialog copies infoText to the info view when hasTrackInfo is set.
 * lastErrorMessage holds the latest load error with code -3 or -1 and feeds the status line.
 */
package com.privatia.dev41191;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of build 1591478876_db7c596eb0.
 */
public class Audioplayer_1591478876_db7c596eb0 extends AudioplayerActivity {

    /**
     * Starts empty, so the status line is blank until a kept error arrives; a later successful
     * load does not clear it.
     */
    String lastErrorMessage = "";
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Chooses whether prepareTrackInfoDialog shows infoText or empties the info view.
     */
    boolean hasTrackInfo;

    static void onTrackLoaded(Audioplayer_1591478876_db7c596eb0 activity, AudioItem item, LoadedTrack loadedTrack) {
        // trackLoaded keeps the track for later info reads and starts AudioService on its path.
        activity.trackLoaded(loadedTrack);
    }

    static void resetTrackInfo(Audioplayer_1591478876_db7c596eb0 activity) {
        // Cancelling first means a read still running posts nothing after the fields are cleared.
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
        // Order is title, artist, album, genre, comment, description, with empty ones skipped;
        // title "Intro" and description "Live" alone give "Intro\nLive".
        activity.infoText = composeInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoDescription);
    }

    static void prepareTrackInfoDialog(Audioplayer_1591478876_db7c596eb0 activity) {
        // Puts infoText in the info view only when hasTrackInfo is set, else empties it, and
        // refreshes the status line either way.
        activity.refreshControls(activity.hasTrackInfo ? activity.infoText : "");
    }

    @Override
    String managerPrefix() {
        // The base class builds its broadcast and expand action names from this prefix.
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
     * Forwards to the owner together with the item captured when this was created.
     */
    static final class LoadCallback implements TrackLoader.LoaderCallback
    {
        final AudioItem item;
        final Audioplayer_1591478876_db7c596eb0 owner;

        LoadCallback(Audioplayer_1591478876_db7c596eb0 owner, AudioItem item)
        {
            this.owner = owner;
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

    static final class InfoCallback implements TrackInfoCallback
    {
        final AudioItem item;
        final Audioplayer_1591478876_db7c596eb0 owner;

        InfoCallback(Audioplayer_1591478876_db7c596eb0 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown. A null trackInfo falls back to empty
            // artist, album and genre.
            owner.removeDialog(3);
            // Also sets infoReader to null, which does not matter here as the worker already
            // passed its check.
            Audioplayer_1591478876_db7c596eb0.resetTrackInfo(owner);
            owner.infoTitle = item.title;
            if(trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            // Example: title "T", artist "A", empty album, genre "G", description "D" give
            // infoText "T\nA\nG\nD".
            Audioplayer_1591478876_db7c596eb0.updateTrackInfo(owner);
            // Set after updateTrackInfo and before the dialog is prepared and shown.
            owner.hasTrackInfo = true;
            Audioplayer_1591478876_db7c596eb0.prepareTrackInfoDialog(owner);
            // Dialog 2 is reused, and the base class's onPrepareDialog puts the new infoText into
            // it.
            owner.showDialog(2);
        }
    }

    static final class NoFileInfo
        implements Runnable
    {

        final AudioItem item;
        final Audioplayer_1591478876_db7c596eb0 owner;

        NoFileInfo(Audioplayer_1591478876_db7c596eb0 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows only the item's title and description.
            owner.removeDialog(3);
            Audioplayer_1591478876_db7c596eb0.resetTrackInfo(owner);
            // Here prepareTrackInfoDialog runs before the info fields are filled, the reverse of the
            // order in InfoCallback.
            Audioplayer_1591478876_db7c596eb0.prepareTrackInfoDialog(owner);
            // hasTrackInfo was false during the call just above, so the view was emptied, and the
            // fields set from here on reach only infoText and dialog 2.
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            Audioplayer_1591478876_db7c596eb0.updateTrackInfo(owner);
            owner.hasTrackInfo = true;
            // Dialog 2 shows the title and description, as infoText was composed just before.
            owner.showDialog(2);
        }
    }

    static final class InfoFailure
        implements Runnable
    {

        final Audioplayer_1591478876_db7c596eb0 owner;

        InfoFailure(Audioplayer_1591478876_db7c596eb0 owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Removes dialog 3.
            owner.removeDialog(3);
            // No field is reset, so infoText and the info view keep any earlier text.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
