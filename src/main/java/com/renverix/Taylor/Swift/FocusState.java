package com.renverix.Taylor.Swift;

/**
 * Whether an AudioService holds the audio focus.
 */
public enum FocusState {
    NO_FOCUS,
    FOCUSED
}
