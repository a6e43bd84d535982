/*
 * Wraps Activity.finish in a Runnable so that stopPlayingAndClose can post it to the UI thread.
 */
package com.example.spritetap.example;

class FinishActivityRunnable implements Runnable {
	final MainActivity activity;

	FinishActivityRunnable(MainActivity mainActivity) {
	activity = mainActivity;
	}

	public void run() {
		activity.finish();
	}
}
