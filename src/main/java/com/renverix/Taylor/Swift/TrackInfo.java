package com.renverix.Taylor.Swift;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * The tags of a track: artist, album and genre, each empty when the track has none.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Reads the tags of the track at the URL; slow, so not on the main thread. Throws a
     * RuntimeException when the track can't be read.
     */
    static TrackInfo read(Context context, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(context, Uri.parse(url));
            }
            return new TrackInfo(retriever);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }
}
