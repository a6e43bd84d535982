/*
 * Runs when the video finishes. It stops the VideoView, drops the activity's reference to it and
 * brings the UI layout to the front.
 */
package com.example.spritetap.example;

import android.media.MediaPlayer;

class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
	final MainActivity activity;
	
	MediaCompletionListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public void onCompletion(MediaPlayer mp) {
		activity._videoView.stopPlayback();
		// Once this field is cleared, any later code using _videoView has to check for null.
		activity._videoView = null;
		activity._uiLayout.bringToFront();
	}

}
