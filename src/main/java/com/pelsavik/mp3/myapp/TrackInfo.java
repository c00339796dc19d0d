/*
 * Reads the artist, album and genre tags of a file path once, in the constructor, and keeps them
 * in final fields; any tag the file lacks is left null.
 */
package com.pelsavik.mp3.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file, read with MediaMetadataRetriever. Slow: read it off the main thread.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        } finally {
            // Released in finally, so the retriever is freed even when setDataSource throws.
            retriever.release();
        }
    }
}
