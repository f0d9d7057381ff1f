package com.renverix.Taylor.Swift;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.ServiceCompat;
import android.text.format.DateUtils;

import java.io.IOException;

/**
 * Plays one track at a time on a StatefulMediaPlayer, driven by the intents whose actions the
 * subclass names. It holds the audio focus while it plays, shows a foreground notification, and
 * moves through the playlist that the playlist managers hand over.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The URI of the track that PLAY starts: an android.resource URI, a file or an http URL. */
    public static final String EXTRA_URI = "com.example.Taylor.Swift.extra.URI";
    /** The title of the track, shown in the notification; the URI stands in when it is missing. */
    public static final String EXTRA_TITLE = "com.example.Taylor.Swift.extra.TITLE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist handed over by the playlist managers, and the index of its current track. */
    private static volatile Playlist playlist;
    private static volatile int trackIndex;

    protected PlaybackState playbackState = PlaybackState.Stopped;
    protected StatefulMediaPlayer player;
    protected AudioFocusHelper audioFocusHelper;
    protected FocusState focusState = FocusState.NO_FOCUS;

    private String trackUri;
    private String trackTitle;
    /** Set when a loss of the audio focus paused the playback; the regain resumes it. */
    private boolean resumeOnFocusGain;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Reports the position of the playing track once a second. */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing && player != null) {
                final int position = player.getCurrentPosition() / 1000;
                onTrackProgress(DateUtils.formatElapsedTime(position),
                        Math.max(0, player.getDuration() / 1000 - position));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** The player of the last track was released. */
    protected abstract void onPlaybackReset();

    /** The track is prepared; onPrepared follows. */
    protected abstract void onPlaybackPrepared();

    /** The player failed; playback has stopped. */
    protected abstract void onPlaybackError();

    /** The track played to its end; playback has stopped. */
    protected abstract void onPlaybackCompleted();

    /** A new track is being prepared. */
    protected abstract void onTrackChanged(String trackName);

    /** The elapsed time of the playing track (as "m:ss") and the seconds left of it. */
    protected abstract void onTrackProgress(String segments, long secondsLeft);

    /** The stopForeground flag for the end of playback (ServiceCompat.STOP_FOREGROUND_*). */
    abstract int getPlaybackType();

    /** The stopForeground flag for a pause (ServiceCompat.STOP_FOREGROUND_*). */
    abstract int getPausedType();

    abstract AudioFocusRequest getAudioFocusRequest();

    /** Sets focusState to FOCUSED when the focus is granted. */
    abstract void requestAudioFocus();

    /** Sets focusState to NO_FOCUS when the focus is given up. */
    abstract void abandonAudioFocus();

    /** Hands over the loaded playlist; PLAY and SKIP go on from its first track. */
    public static void onPlaylistLoaded(Playlist loaded) {
        setPlaylist(loaded);
    }

    /** Hands over the expanded playlist; PLAY and SKIP go on from its first track. */
    public static void onPlaylistExpanded(Playlist expanded) {
        setPlaylist(expanded);
    }

    private static void setPlaylist(Playlist handedOver) {
        trackIndex = 0;
        playlist = handedOver;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    this.getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        end();
        super.onDestroy();
    }

    /**
     * PLAY: starts the track that the intent carries. Without one, resumes a paused track, or
     * starts the current track of the playlist when nothing plays. The track that plays or is
     * paused goes on (resumed) when it is asked for again.
     */
    void startPlayback(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_URI);
        String title = intent.getStringExtra(EXTRA_TITLE);
        final Playlist list = playlist;
        if (uri == null && this.playbackState == PlaybackState.Stopped && list != null && !list.tracks.isEmpty()) {
            final AudioItem track = list.tracks.get(trackIndex);
            uri = track.url;
            title = track.title;
        }
        if (uri != null && (this.playbackState == PlaybackState.Stopped || !uri.equals(this.trackUri))) {
            play(uri, title);
        } else if (this.playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /** URL: plays the URL in the intent's data, titled by EXTRA_TITLE or the URL. */
    void playUrl(Intent intent) {
        final Uri url = intent.getData();
        if (url != null) {
            play(url.toString(), intent.getStringExtra(EXTRA_TITLE));
        }
    }

    /**
     * Pauses a playing track. A pause that was asked for (true) stays; one for a loss of the
     * audio focus (false) ends when the focus comes back.
     */
    void pause(boolean requested) {
        if (requested) {
            this.resumeOnFocusGain = false;
        }
        if (this.playbackState != PlaybackState.Playing || !this.player.canPerform(StatefulMediaPlayer.Operation.PAUSE)) {
            return;
        }
        this.handler.removeCallbacks(this.progress);
        this.player.pause();
        this.resumeOnFocusGain = !requested;
        setPlaybackState(PlaybackState.Paused);
        setNotificationText(getTrackTitle());
    }

    void pauseIfPlaying() {
        if (this.playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (this.playbackState == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /** SKIP: plays the next track of the playlist, after the last one the first. */
    void skip() {
        final Playlist list = playlist;
        if (list != null && !list.tracks.isEmpty()) {
            final AudioItem next = list.tracks.get((trackIndex + 1) % list.tracks.size());
            play(next.url, next.title);
        }
    }

    /** STOP: releases the player, gives up the focus and the notification, and stops the service. */
    void stop() {
        end();
        stopSelf();
    }

    /** REWIND: back to the start of the track. */
    void rewind() {
        if (this.player != null && this.player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO)) {
            this.player.seekTo(0);
        }
    }

    /** Paused, the notification is handled by getPausedType; stopped, by getPlaybackType. */
    void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
        if (state == PlaybackState.Paused) {
            ServiceCompat.stopForeground(this, getPausedType());
        } else if (state == PlaybackState.Stopped) {
            ServiceCompat.stopForeground(this, getPlaybackType());
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        }
    }

    /** Shows the notification with the text: in the foreground while playing. */
    void setNotificationText(String text) {
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .build();
        if (this.playbackState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        }
    }

    String getTrackTitle() {
        return this.trackTitle;
    }

    /** Starts the prepared or paused player. */
    void startPlayer() {
        if (this.player != null && this.player.canPerform(StatefulMediaPlayer.Operation.START)) {
            this.player.start();
            this.handler.removeCallbacks(this.progress);
            this.handler.post(this.progress);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** The focus came back: resumes what its loss paused. */
    void resumeAfterFocusLoss() {
        if (this.resumeOnFocusGain && this.playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    private void resume() {
        requestAudioFocus();
        if (this.focusState == FocusState.FOCUSED && this.player.canPerform(StatefulMediaPlayer.Operation.START)) {
            this.resumeOnFocusGain = false;
            setPlaybackState(PlaybackState.Playing);
            setNotificationText(getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        }
    }

    /**
     * Prepares the track on a new player once the focus is granted; onPrepared starts it. Without
     * the focus nothing changes, and the next call asks for it again.
     */
    @SuppressWarnings("deprecation")
    private void play(String uri, String title) {
        requestAudioFocus();
        if (this.focusState != FocusState.FOCUSED) {
            return;
        }
        releasePlayer();
        this.trackUri = uri;
        this.trackTitle = title != null ? title : uri;
        final Playlist list = playlist;
        if (list != null) {
            for (int i = 0; i < list.tracks.size(); i++) {
                if (uri.equals(list.tracks.get(i).url)) {
                    trackIndex = i;
                    break;
                }
            }
        }
        this.player = new StatefulMediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.player.setAudioAttributes(getAudioAttributes());
        } else {
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPlaybackPrepared();
                AudioService.this.onPrepared(mp);
            }
        });
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(this.trackTitle);
        try {
            this.player.setDataSource(this, Uri.parse(uri));
            this.player.prepareAsync();
        } catch (IOException e) {
            onError(this.player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void releasePlayer() {
        this.handler.removeCallbacks(this.progress);
        if (this.player != null) {
            this.player.release();
            this.player = null;
            onPlaybackReset();
        }
    }

    /** Ends playback: the player is released, the notification removed, the focus given up. */
    private void end() {
        releasePlayer();
        this.resumeOnFocusGain = false;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        end();
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        end();
        onPlaybackError();
        return true;
    }
}
