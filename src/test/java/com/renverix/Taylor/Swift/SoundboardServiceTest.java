/*
 * Checks the playback service's response to each intent action under Robolectric. A shadow media
 * player plays two 60-second tracks, and a shadow audio manager records or refuses focus requests.
 * setUp hands AudioService the two-track playlist before the service is created. send() starts the
 * service with one intent and then advances the main looper clock. The played position therefore
 * grows only with time spent playing. The tests read the service's fields for playback state,
 * focus and player directly.
 */
package com.renverix.Taylor.Swift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The playback service, started by intents as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow records each focus request and each abandonment, and it can be told to refuse the
     * next request.
     */
    private final ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    private static String uri(String name) {
        // Tracks are named as raw resource URIs. Only the shadow's registered media info makes
        // them playable.
        return "android.resource://com.renverix.Taylor.Swift/raw/" + name;
    }

    @Before
    public void setUp() {
        Playlist playlist = new Playlist("1", "Sounds");
        for (String name : new String[] {"a", "b"}) {
            // Each URI gets a duration of 60000 ms and no preparation delay, so the player is
            // ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(uri(name))),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            playlist.tracks.add(new AudioItem("Track " + name, uri(name), "", ""));
        }
        // The playlist is handed over before the service exists, so SKIP and PLAY without a track
        // have tracks to pick from.
        AudioService.onPlaylistExpanded(playlist);
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    /** Starts the service with the action, and the track when a name is given; runs for the seconds. */
    private void send(String action, String track, int seconds) {
        Intent intent = new Intent("com.example.Taylor.Swift.soundboard.action." + action);
        if (track != null) {
            // Title and URI are given only for a named track. Without them, the service works on
            // its current track.
            intent.putExtra("com.example.Taylor.Swift.extra.URI", uri(track))
                    .putExtra("com.example.Taylor.Swift.extra.TITLE", "Track " + track);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // idleFor advances the clock. For example, PLAY then 2 s then PAUSE then 2 s leaves the
        // position at 2000, because paused time does not count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String notificationText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsTrackWithFocusAndNotification() {
        send("PLAY", "a", 0);

        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
        // The notification text is the title followed by the state in parentheses.
        assertEquals("Track a (Playing)", notificationText());
        assertEquals(FocusState.FOCUSED, service.focusState);
        // The request sent to the audio manager is the service's own focusRequest object, and no
        // focus has been given up yet.
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, service.focusRequest.getFocusGain());
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        // a bound caller gets the service itself
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void pausesAndResumes() {
        send("PLAY", "a", 2);
        send("PAUSE", null, 2);
        assertEquals(PlaybackState.Paused, service.playbackState);
        assertFalse(service.player.isPlaying());
        // Two seconds played and two seconds paused give 2000 ms.
        assertEquals(2000, service.player.getCurrentPosition());

        send("PLAY", null, 1);
        assertEquals(PlaybackState.Playing, service.playbackState);
        // Resuming continues from 2000, and one more second gives 3000.
        assertEquals(3000, service.player.getCurrentPosition());

        // a loss of the focus pauses, its regain resumes
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.playbackState);
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void playingAgainStartsOverAndRewindGoesBack() {
        send("PLAY", "a", 3);
        StatefulMediaPlayer player = service.player;
        // Playing the same URI again keeps the same player and seeks back to 0.
        send("PLAY", "a", 0);
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of play, REWIND leaves the position at 0.
        send("REWIND", null, 0);
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void stopReleasesPlayerAndAbandonsFocus() {
        send("PLAY", "a", 1);
        send("STOP", null, 0);

        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
        assertEquals(FocusState.NO_FOCUS, service.focusState);
        // The request given up is the same one that was granted.
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void skipPlaysNextTrackOfPlaylist() {
        send("PLAY", "a", 1);
        send("SKIP", null, 0);
        // SKIP moves to the next track of the playlist, b.
        assertEquals(Uri.parse(uri("b")), shadowOf(service.player).getSourceUri());
        assertEquals("Track b (Playing)", notificationText());

        // PLAY without a track starts the current one of the playlist
        send("STOP", null, 0);
        // After STOP, PLAY without a track plays b, so the playlist's current track survives the
        // stop and the player's release.
        send("PLAY", null, 0);
        assertEquals(Uri.parse(uri("b")), shadowOf(service.player).getSourceUri());
        assertEquals(PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void unpluggedHeadphonesPause() {
        send("PLAY", "a", 1);
        // The broadcast is only delivered when the main looper is idled.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackState.Paused, service.playbackState);
        assertFalse(service.player.isPlaying());
    }

    @Test
    public void refusedFocusIsAskedAgain() {
        // A refused request leaves the service stopped, with no player and no focus.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", "a", 0);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
        assertEquals(FocusState.NO_FOCUS, service.focusState);

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Focus is asked again on the next PLAY, and this time it is granted.
        send("PLAY", "a", 0);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(FocusState.FOCUSED, service.focusState);
    }
}
