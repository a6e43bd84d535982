/*
 * Handles MediaPlayer errors for MainActivity's views. A dead media server or an unknown error
 * tears playback down; any other code restarts the stream.
 */
package com.example.spritetap.example;

import android.media.MediaPlayer;
import android.util.Log;

class MediaErrorListener implements MediaPlayer.OnErrorListener {
	final MainActivity activity;
	
	MediaErrorListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public boolean onError(MediaPlayer videostream, int what, int extra){
		boolean rc = false;
		if (activity.showDebug) {
			Log.d("SpriteTap.Example", "On Error:  " + what + "  " + extra);
		}
		// Only the server-died case shows a message. Both fatal cases stop the view, remove it
		// from the layout, raise the background's alpha and set _stopped.
		if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED){
			activity.showMessage("Error: Media server died.");
			activity._imview.stop();
			activity._layout.removeView(activity._imview);
			activity._background.setAlpha(255.0f);
			activity._stopped = true;
		}else if(what    == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			activity._imview.stop();
			activity._layout.removeView(activity._imview);
			activity._background.setAlpha(255.0f);
			activity._stopped = true;
		}else{
			videostream.start();//keep playing
			rc = true; // otherwise if this is false the OnCompletionListener
					//onCompletion gets called.
		}
		return rc;
	}

}
