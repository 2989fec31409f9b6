/*
 * Plays one packaged raw video whose resource id arrives as the int extra "RESOURCE". onCreate
 * builds an android.resource URI and a MediaController, and onStart hands the URI to the
 * VideoView. onPause and onResume share the position field so playback continues where it stopped,
 * and the controller stays detached until the first touch.
 */
package com.tortavio.helotc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.MediaController;
import android.widget.VideoView;

public class MovieActivity extends Activity {
	private static final String TAG = "MovieActivity";
	private static final boolean D = false;
	
	private String uri;
	private VideoView mVideoView;
	MediaController mMedia;
	/**
	 * Playback offset in milliseconds, saved in onPause and sought to in onResume; it is 0 on the
	 * first start.
	 */
	private int position;
	private boolean controllerCreated;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movieactivity);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        
        // Without the extra the id stays 0, giving a URI ending in "/0".
        int resource = 0;
        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
        	resource = extras.getInt("RESOURCE");
        }
        uri = "android.resource://" + getPackageName() + "/" + resource;
        
        // make a MediaController
        mMedia = new MediaController(this);
        // Set it for the VideoView
        mMedia.setMediaPlayer(mVideoView);
        // Set the view to which it'll be anchored.
        mMedia.setAnchorView(mVideoView);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        // Set again on every start, so after a stop the video reloads and the seek in onResume
        // restores the offset.
        mVideoView.setVideoURI(Uri.parse(uri));
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
		// Set music playback volume to half of its maximum
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    	// Integer division rounds down: a maximum of 15 gives 7.
    	int fiftypercent = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, fiftypercent, 0);
		
    	try {
	        if (mVideoView != null) {
	        	mVideoView.seekTo(position);
	            mVideoView.start();
	            // Keeps the controller hidden when playback resumes.
	            mMedia.hide();
	        }
    	} catch (Exception e) {
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	
    	try {
	        if (mVideoView != null) {
	            position = mVideoView.getCurrentPosition();
	            mVideoView.pause();
	        }
    	} catch (Exception e) {
    	}
    }
    
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
    	mVideoView.stopPlayback();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        boolean eventConsumed = false;

        // Returning true for ACTION_DOWN lets the rest of the gesture reach this activity; other
        // actions are reported as unconsumed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
        	// The controller is attached and shown only on the first tap; later taps are consumed
        	// without attaching it again.
        	if (!controllerCreated) { 
        		mVideoView.setMediaController(mMedia);
        		mMedia.show();
        		
        		controllerCreated = true;
        	}
        	eventConsumed = true;
        }
        
		return eventConsumed;
	}
    
}
