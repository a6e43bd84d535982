/*
 * Logs when the loading dialog is cancelled under the app's tag and takes no other action.
 */
package com.example.spritetap.example;

import android.content.DialogInterface;
import android.util.Log;

class LoadingCancelListener implements DialogInterface.OnCancelListener
{
	
	final MainActivity activity;
	
	LoadingCancelListener(MainActivity mainActivity)
    {
		activity = mainActivity;
	}

	public void onCancel(DialogInterface dialog)
	{
		Log.d("SpriteTap.Example", "onCancel loading dialog called.");
	}
}
