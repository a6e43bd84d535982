/*
 * Plays one media file full-screen in landscape inside an IM360View. onCreate reads the intent
 * extras and shows a loading dialog. When the player calls onPlayerInitialized, it loads the
 * media, attaches the media listeners and builds the screen from metadata chosen by "vad". Fatal
 * errors, completion, back presses and back on the loading dialog all end in stopPlayingAndClose,
 * which dismisses the dialog, stops the view and finishes. onTouch times each touch to pick out
 * short taps, which hide the navigation bar again.
 */
package com.example.spritetap.example;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;

import com.im360.player.IM360View;
import com.im360.player.IPlayerDelegate;
import com.im360.scene.BasicScene;

public class PlayerActivity extends Activity implements IPlayerDelegate, OnTouchListener
{
    private static final String TAG = "SpriteTap.Example";
    /**
     * Created in onCreate and null before that, which is why stopPlayingAndClose checks it.
     */
    private IM360View _imview = null;
    private Bundle _extras = null;
    /**
     * Time and position of the last ACTION_DOWN, which onTouch compares on release to tell a tap
     * from a drag or a long press.
     */
    private long _screenTouchStartedAtTime = 0;
    private int _screenStartedTouchX = 0;
    private int _screenStartedTouchY = 0;
    private boolean showDebug = false;
    private ProgressDialog _progressDialog;
    private String _mediaFile = "";
    /**
     * "0" means main media and "1" means an ad; any other value builds no screen from metadata.
     */
    private String _vad = "";
    //extra meta
    private String _extraMeta = null;
    private String _extraAdMeta = null;
    private String _extraFov = null;

	//Media events
 OnErrorListener OnError = new OnErrorListener(){
    @Override
    public boolean onError(MediaPlayer videostream, int what, int extra) {
        boolean rc = false;
        if (showDebug) {
            Log.d(TAG, "On Error:  " + what + "  " + extra);
        }

        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            stopPlayingAndClose();
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            stopPlayingAndClose();
        } else {
            videostream.start();//keep playing
            rc = true; // otherwise if this is false the OnCompletionListener
            //onCompletion gets called.
        }
        return rc;
    }
};

/**
 * Shows the loading dialog while buffering and hides it when buffering ends or the first frame
 * renders. Events are ignored while no dialog exists.
 */
OnInfoListener OnInfo = new OnInfoListener(){
@Override
public boolean onInfo(MediaPlayer mp, int what, int extra) {
    if (showDebug) {
        Log.d(TAG, "---Got some info!--- what:" + what + " extra:" + extra);
    }

    if (_progressDialog != null) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            _progressDialog.setMessage("Buffering...");
            _progressDialog.show();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (_progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
            // Hides navigation again after buffering, since the user may have touched the screen
            // while the dialog was up.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (_progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
        }
    }

    return false;
}
};

/**
 * When the media ends, the player closes and the previous activity on the back stack returns.
 */
OnCompletionListener OnCompletion  = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp){
            stopPlayingAndClose();
        }
};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // requestWindowFeature has to be called before setContentView, which is why the content
        // view is set later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

       // Without extras, or without "vad", _vad stays "" and matches neither "0" nor "1", so no
       // screen metadata is applied.
       _extras = getIntent().getExtras();
       if (_extras != null) {
           _vad = _extras.getString("vad", _vad);
           _mediaFile = _extras.getString("mediaFile");
           _extraMeta = _extras.getString("extraMeta");
           _extraAdMeta = _extras.getString("extraAdMeta");
           _extraFov = _extras.getString("extraFov");
       }

        // The view is built with the application context. Setting the delegate right after means
        // onPlayerInitialized calls back into this activity.
        _imview = new IM360View(getApplicationContext());
        setContentView(_imview);
        _imview.getPlayer().setPlayerDelegate(this);
        _imview.setOnTouchListener(this);

        // The dialog stays up until OnInfo sees buffering end or rendering start, or until back
        // closes the activity.
        startProgress();      
    }

   @Override
    public void onPlayerInitialized() {
   		Log.wtf("Hey", "onPlayerInitialized");
        // Media is loaded only into a BasicScene; any other scene type just gets a log line.
        if(_imview.getPlayer().getScene() instanceof BasicScene) {
  
	        final BasicScene scene = (BasicScene) _imview.getPlayer().getScene();
	        
	        // Listeners are attached only after loadMedia succeeds. On failure the loading dialog
	        // stays up, and back is the way out.
	        if (!_imview.getPlayer().loadMedia(_mediaFile))
	        {
	            Log.wtf("Hey","failed to load media url");
	        }
	        else 
	        {	
	          	scene.registerMediaEvents();
	          	scene.setOnInfoListener(OnInfo);
                scene.setOnErrorListener(OnError);
                scene.setOnCompletionListener(OnCompletion);

				// Each vad value uses its own metadata from the intent when it is present and
				// non-empty; otherwise it uses a fixed fallback JSON string.
				if (_vad.equals("0")) {
                     if (_extraMeta != null && !_extraMeta.isEmpty()) {
                         scene.buildScreenFromMeta(_extraMeta);
                     }
                     else {
                         scene.buildScreenFromMeta("{\"proj\":\"eq\"}");
                     }
                 }
	             if (_vad.equals("1")) {
                     if (_extraAdMeta != null && !_extraAdMeta.isEmpty()) {
                         scene.buildScreenFromMeta(_extraAdMeta);
                     }
                     else {
                         scene.buildScreenFromMeta("{\"proj\":\"pl\"}");
                     }
                 }
                 // The text is parsed as a float: "90" sets a 90-degree field of view, and a
                 // non-numeric value throws NumberFormatException.
                 if (_extraFov != null && !_extraFov.isEmpty()) {
                     scene.getCamera().setFov(Float.parseFloat(_extraFov));
                 }

	        }
        }
        else {
             Log.d("Hey", "ERROR with getting scene");
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	
		boolean isReleased = false;
		boolean isPressed = false;
		
		// ACTION_CANCEL counts as a release, so an interrupted gesture still ends the timing.
		if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
    	{
    		isReleased = true;
    	}
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
    	{
    		isPressed = true;
    	}
    	
    	if(isReleased)
        {
    		
    		long diff = SystemClock.elapsedRealtime() - _screenTouchStartedAtTime;
    		
			if (showDebug) {
				Log.d(TAG, "touch down for: " + diff);
			}
    		
    		// A tap is a touch shorter than 160 ms that moves less than 20 px on each axis. For
    		// example, down at (100,100) and up at (112,95) after 120 ms gives diffX 12 and diffY
    		// 5, which counts as a tap.
    		if(diff < 160)
    		{
    			int diffX = Math.abs(_screenStartedTouchX - (int)event.getX());
    			int diffY = Math.abs(_screenStartedTouchY - (int)event.getY());
    			if(diffX < 20 && diffY < 20)
        		{
    				//a short touch without movement counts as a tap
    				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        		}
    		}
        }
        else if(isPressed)
        {
        	_screenTouchStartedAtTime = SystemClock.elapsedRealtime();
        	
			if (showDebug) {
				Log.d(TAG, "touch is now down. ");
			}
        	
        	_screenStartedTouchX = (int)event.getX();
        	_screenStartedTouchY = (int)event.getY();
        }
        // Returning false leaves the touch unconsumed, so the IM360View also receives it.
        return false;
	}
	
    @Override
    public void onBackPressed() {
        // Back closes the player directly; super.onBackPressed is not called.
        stopPlayingAndClose();
    }
	
    /**
     * Single exit path for back, fatal errors, completion and back on the loading dialog. The
     * dialog is dismissed before finish, so it is not left on a finishing window.
     */
    public void stopPlayingAndClose()
    {
        if( _progressDialog != null )
            _progressDialog.dismiss();
        if (_imview != null)
            _imview.stop();
        finish();
    }
    
    private void startProgress()
    {
        // The dialog is indeterminate and not cancelable, so back never cancels it and
        // LoadingKeyListener handles back instead. These names resolve to the nested classes
        // below, not to the package-level ones.
        _progressDialog = ProgressDialog.show(this, "", "Loading...", true, false, new LoadingCancelListener(this));
        _progressDialog.setOnKeyListener(new LoadingKeyListener(this));
    }
    
    /**
     * Does the same as the package-level LoadingKeyListener but calls back into this activity;
     * every key, not just back, is consumed.
     */
    private class LoadingKeyListener implements DialogInterface.OnKeyListener
	{
		
    	final PlayerActivity activity;
    	
		LoadingKeyListener(PlayerActivity playerActivity)
	    {
			activity = playerActivity;
		}

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				activity._progressDialog.hide();
				activity.stopPlayingAndClose();
			}
			return true; // To prevent the default key behavior
		}
	}
    
    /**
     * Only logs cancellation; with the dialog built as not cancelable, back does not trigger it.
     */
    private class LoadingCancelListener implements DialogInterface.OnCancelListener
	{
		
		final PlayerActivity activity;
		
		LoadingCancelListener(PlayerActivity playerActivity)
	    {
			activity = playerActivity;
		}

		public void onCancel(DialogInterface dialog)
		{
			Log.d(TAG, "onCancel loading dialog called.");
		}
	}
    
}
