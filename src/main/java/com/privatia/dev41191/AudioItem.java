/*
 * Immutable data for one playlist track: title and description for display, the audio URI that
 * readTrackInfo compares against the loaded track, and a type string.
 */
package com.privatia.dev41191;

/**
 * One track of a {@link Playlist}: its title, description, the URI of its audio and its type.
 */
public class AudioItem {
    public final String title;
    public final String description;
    public final String uri;
    public final String type;

    public AudioItem(String title, String description, String uri, String type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }
}
