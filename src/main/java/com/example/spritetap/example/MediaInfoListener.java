/*
 * Drives MainActivity's progress dialog from MediaPlayer info events. Buffering start shows it;
 * buffering end or the first rendered frame hides it.
 */
package com.example.spritetap.example;

import android.media.MediaPlayer;
import android.util.Log;

class MediaInfoListener implements MediaPlayer.OnInfoListener {
	final MainActivity activity;
	
	MediaInfoListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra){
		if (activity.showDebug) {
			Log.d("SpriteTap.Example", "---Got some info!--- what:" + what + " extra:" + extra);
		}
		// Without a progress dialog, no event is acted on at all, including the network check
		// below.
		if (activity._progressDialog != null) {
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
				activity._progressDialog.setMessage("Buffering...");
				activity._progressDialog.show();
			}else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				if (activity._progressDialog.isShowing()) {
					activity._progressDialog.dismiss();
				}
				// If buffering ends with no connected network, the user gets a message and
				// playback is torn down the same way as a fatal error.
				if (!activity.isNetworkAvailable()) {
					activity.showMessage("No network connection is found.");
					activity._imview.stop();
					activity._layout.removeView(activity._imview);
					activity._background.setAlpha(255.0f);
					activity._stopped = true;
				}
			}else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
				if (activity._progressDialog.isShowing()) {
					activity._progressDialog.dismiss();
				}
			}
		}

		// Returning false reports the info event as not handled.
		return false;
	}

}
