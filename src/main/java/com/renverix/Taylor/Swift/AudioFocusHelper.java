package com.renverix.Taylor.Swift;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons the audio focus for an AudioService, through an AudioFocusRequest on
 * API 26+ or the legacy calls before, and tells the service when the focus changes: a loss
 * pauses the playback, a regain resumes what the loss paused.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** True when the focus is granted now; a delayed or refused request gives false. */
    @TargetApi(Build.VERSION_CODES.O)
    public boolean requestFocus(AudioFocusRequest request) {
        return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean requestFocusLegacy(int streamType) {
        return this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean abandonFocus(AudioFocusRequest request) {
        return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocusLegacy() {
        return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            this.service.focusState = FocusState.FOCUSED;
            this.service.resumeAfterFocusLoss();
        } else if (focusChange < 0) {
            // AUDIOFOCUS_LOSS, LOSS_TRANSIENT and LOSS_TRANSIENT_CAN_DUCK are negative; the request
            // asks to pause rather than be ducked.
            this.service.focusState = FocusState.NO_FOCUS;
            this.service.pause(false);
        }
    }
}
