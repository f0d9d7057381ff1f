/*
 * A soundboard playback service built on AudioService. onStartCommand matches each intent action
 * against the action strings here and calls the matching playback method. Audio focus is requested
 * and abandoned through audioFocusHelper, using a cached AudioFocusRequest on API 26 and later and
 * the legacy stream call on older versions. focusState is changed only when the helper reports
 * success. onCreate registers a receiver for the audio-becoming-noisy broadcast, which is removed
 * in onDestroy; that receiver turns the broadcast into a pause intent and passes it back into
 * onStartCommand.
 */
package com.renverix.Taylor.Swift;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ServiceCompat;

public class SoundboardService extends AudioService 
{	
	/**
	 * This is built on first use and then reused, so the abandon call receives the same request
	 * object as the request call.
	 */
	protected AudioFocusRequest focusRequest = null;
	
	@Override
    public final String getPlayAction() 
	{
		// onStartCommand compares the incoming intent action against these exact strings.
		return "com.example.Taylor.Swift.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() 
    {
		return "com.example.Taylor.Swift.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
		return "com.example.Taylor.Swift.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() 
    {
        return "com.example.Taylor.Swift.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() 
    {
        return "com.example.Taylor.Swift.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackReset() 
    {
    }  

    @Override
    protected final void onPlaybackPrepared() 
    {
    }
    
    @Override
    protected final void onPlaybackError() 
    {
    }
    
    @Override
    protected final void onPlaybackCompleted() 
    {
    }
        
	@Override
	final void startPlayback(Intent intent) 
	{
		// a sound that is already playing starts over from the beginning
		if(playbackState == PlaybackState.Playing && player != null && player.canPerform(StatefulMediaPlayer.Operation.SEEK_TO))
        	player.seekTo(0);

		super.startPlayback(intent);
	}
	
    @Override
    protected final void onTrackChanged(String trackName) 
    {
    }
    
    @Override
    protected final void onTrackProgress(String segments, long secondsLeft) 
    {
    }
	
    @Override
    final int getPlaybackType()
    {
    	// This constant stops foreground mode and also removes the notification, unlike DETACH
    	// below, which leaves the notification showing.
    	return ServiceCompat.STOP_FOREGROUND_REMOVE;
    }
    
    @Override
    final int getPausedType()
    {
    	return ServiceCompat.STOP_FOREGROUND_DETACH;    	
    }
    
	@TargetApi(Build.VERSION_CODES.O)
	@Override
	final AudioFocusRequest getAudioFocusRequest()
	{
		// The builder runs only while the field is null, so every later call returns the same
		// instance.
		if(focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
		            .setAcceptsDelayedFocusGain(true)
		            .setWillPauseWhenDucked(true)
		            .setOnAudioFocusChangeListener(audioFocusHelper)
		            .build();
		
		return focusRequest;
	}

	@TargetApi(Build.VERSION_CODES.O)
	@SuppressWarnings("deprecation")
    @Override
	final void requestAudioFocus() 
	{
		// From API 26 focus goes through the request object; on older versions it goes through the
		// STREAM_MUSIC stream type.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// An already focused service skips the request. If the helper is null or the request
			// fails, focusState stays unchanged.
			if(focusState != FocusState.FOCUSED)
				if(audioFocusHelper != null)
					if(audioFocusHelper.requestFocus(getAudioFocusRequest()))
						focusState = FocusState.FOCUSED;
		}
		else
		{
			if(focusState != FocusState.FOCUSED)
				if(audioFocusHelper != null)
					if(audioFocusHelper.requestFocusLegacy(AudioManager.STREAM_MUSIC))
						focusState = FocusState.FOCUSED;
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	@SuppressWarnings("deprecation")
	@Override
	final void abandonAudioFocus() 
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Abandoning only happens while FOCUSED, and NO_FOCUS is set only when the helper
			// reports success.
			if(focusState == FocusState.FOCUSED)
				if(audioFocusHelper != null)
					if(audioFocusHelper.abandonFocus(getAudioFocusRequest()))
						focusState = FocusState.NO_FOCUS;
		}
		else
		{
			if(focusState == FocusState.FOCUSED)
				if(audioFocusHelper != null)
					if(audioFocusHelper.abandonFocusLegacy())
						focusState = FocusState.NO_FOCUS;
		}
	}

    @Override
    public IBinder onBind(Intent intent) 
    {
    	// Each bind returns a new binder that wraps this service instance.
    	return new ServiceBinder<SoundboardService>(this);
    }
    
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() 
    {
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) 
			{
                  // The IGNORE_PAUSE_IF_STOPPED extra goes with this pause request, which is made
                  // when output is about to switch away from a private device such as headphones.
                  Intent i = new Intent(getPauseAction(), null, context, AudioService.class);
                  i.putExtra("com.example.Taylor.Swift.extra.IGNORE_PAUSE_IF_STOPPED", true); 
                  // Calling onStartCommand directly reuses the same action dispatch as an
                  // externally started intent.
                  onStartCommand(i, 0, 0);
              }
        }
    };

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	try
    	{
        	// If the receiver was never registered, unregisterReceiver throws
        	// IllegalArgumentException. Any exception here is discarded, so destruction still
        	// finishes.
        	getApplicationContext().unregisterReceiver(noisyReceiver);
    	}
    	catch(java.lang.Exception e) {}
    }
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    	
    	try
    	{
	        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	        getApplicationContext().registerReceiver(noisyReceiver, noisyFilter);
    	}
    	catch(java.lang.Exception e) {}
    }
       
    @Override
    public void onPrepared(MediaPlayer mediaplayer) 
    {
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the track title followed by the localized playing label in
        // parentheses.
        setNotificationText(getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        
        // The state and notification are updated before the player starts.
        startPlayer();        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // A null intent, or an action that matches none of the strings below, changes nothing.
        if (intent != null) 
        {
            final String action = intent.getAction();

            if(getPlayAction().equals(action))
                startPlayback(intent);
              else if (getPauseAction().equals(action))
                pause(true);
              else if (getSkipAction().equals(action))
                  skip();
              else if (getStopAction().equals(action))
                  stop();
              else if (getRewindAction().equals(action))
                  rewind();
              else if("com.example.Taylor.Swift.soundboard.action.URL".equals(action))
            	  playUrl(intent);
              else if("com.example.Taylor.Swift.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            	  pauseIfPlaying();
              else if("com.example.Taylor.Swift.soundboard.action.PLAY_IF_PAUSED".equals(action))
            	  playIfPaused(intent);
        }

        // With START_NOT_STICKY, the system does not recreate the service on its own after it is
        // killed.
        return START_NOT_STICKY;
    }
}
