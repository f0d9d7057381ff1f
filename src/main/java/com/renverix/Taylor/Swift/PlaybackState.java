package com.renverix.Taylor.Swift;

/**
 * Where the playback of an AudioService stands.
 */
public enum PlaybackState {
    /** No track is playing, or none has been started. */
    Stopped,
    /** A track is being prepared and starts once it is ready. */
    Preparing,
    Playing,
    Paused
}
