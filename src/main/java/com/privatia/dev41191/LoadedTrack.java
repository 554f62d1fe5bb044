/*
 * Pairs an audio item with the local file path of its cached audio; both fields are final.
 */
package com.privatia.dev41191;

/**
 * A track whose audio is in the cache, at a local file path.
 */
final class LoadedTrack {
    final AudioItem item;
    final String path;

    LoadedTrack(AudioItem item, String path) {
        this.item = item;
        this.path = path;
    }
}
