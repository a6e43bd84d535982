/*
 * Watches keys on MainActivity's loading dialog. Back hides the dialog and shuts playback down
 * through stopPlayingAndClose.
 */
package com.example.spritetap.example;

import android.content.DialogInterface;
import android.view.KeyEvent;

class LoadingKeyListener implements DialogInterface.OnKeyListener
{

	final MainActivity activity;

	LoadingKeyListener(MainActivity mainActivity)
	{
		activity = mainActivity;
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// Only back triggers an action, but the true return below marks every key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			activity._progressDialog.hide();
			activity.stopPlayingAndClose();
		}
		return true; // To prevent the default key behavior
	}
}
