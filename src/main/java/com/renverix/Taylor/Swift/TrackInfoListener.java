package com.renverix.Taylor.Swift;

/**
 * Hears the tags read for a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
