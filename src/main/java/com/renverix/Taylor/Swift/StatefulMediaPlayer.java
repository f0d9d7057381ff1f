/*
 * Tracks a MediaPlayer's state in a field so that callers can ask canPerform before calling start,
 * pause or seekTo. Each override calls the platform method first and records the new state only if
 * that call returns without throwing. The prepared, completion and error listeners are wrapped so
 * that the state is set before the caller's listener runs. Only these overrides and the three
 * wrapped callbacks change the field.
 */
package com.renverix.Taylor.Swift;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * A MediaPlayer that follows its own state, as in MediaPlayer's state diagram, so that
 * canPerform tells whether a call is legal now.
 */
public class StatefulMediaPlayer extends MediaPlayer {

    /** The calls whose legality depends on the state. */
    public enum Operation { START, PAUSE, SEEK_TO }

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END }

    /**
     * IDLE to match a newly created MediaPlayer.
     */
    private State state = State.IDLE;

    /** Whether the operation is legal in the current state. */
    public boolean canPerform(Operation operation) {
        switch (operation) {
            case START:
            case SEEK_TO:
                // For example, start is allowed once onPrepared has moved the state to PREPARED,
                // but not while it is still PREPARING after prepareAsync.
                return this.state == State.PREPARED || this.state == State.STARTED
                        || this.state == State.PAUSED || this.state == State.COMPLETED;
            case PAUSE:
                // PREPARED is left out here, so pause before the first start is reported as not
                // allowed.
                return this.state == State.STARTED || this.state == State.PAUSED
                        || this.state == State.COMPLETED;
            default:
                // Not reached for the three current operations; a new one stays disallowed until
                // it gets a case.
                return false;
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        super.setDataSource(context, uri);
        // Set after the call, so a setDataSource that throws leaves the state as it was.
        this.state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        this.state = State.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        this.state = State.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        this.state = State.PAUSED;
    }

    @Override
    public void release() {
        super.release();
        this.state = State.END;
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the caller's listener runs, so that listener can call
                // canPerform(START) and get true.
                StatefulMediaPlayer.this.state = State.PREPARED;
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                StatefulMediaPlayer.this.state = State.COMPLETED;
                listener.onCompletion(mp);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // ERROR makes canPerform false for every operation, and it stays that way until
                // one of the overrides changes the state.
                StatefulMediaPlayer.this.state = State.ERROR;
                return listener.onError(mp, what, extra);
            }
        });
    }
}
