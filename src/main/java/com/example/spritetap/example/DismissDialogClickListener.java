/*
 * Handles the OK button of the alert from MainActivity.showMessage. It closes that alert, then
 * closes the activity's progress dialog when one exists.
 */
package com.example.spritetap.example;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener{
	
	final MainActivity activity;
	
	DismissDialogClickListener(MainActivity mainActivity) {
		activity = mainActivity;
	}

	public void onClick(DialogInterface dialog, int which){
		dialog.dismiss();
		if(activity._progressDialog != null)
			activity._progressDialog.dismiss();
	}

}
