/*
 * Shows a fullscreen splash, then fetches a JSON document on a background thread. From the first
 * "vid" entry it takes the media address, metadata, field of view and ad address, storing them in
 * fields that the splash timer reads. A one-second Timer runs a fixed schedule on its own thread,
 * choosing one of three paths: no ad, an image ad loaded through LoadImage, or a video ad played
 * by PlayerActivity. Each path ends by turning the starter into a play image whose hotspot
 * launches PlayerActivity with the main media. onDestroy cancels the timer. The package-level
 * listener classes call showMessage, isNetworkAvailable and stopPlayingAndClose.
 */
package com.example.spritetap.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.im360.player.IM360View;
import com.im360.util.LibraryUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity
{

	//Used for logging
	private static final String TAG = "SpriteTap.Example";

	/**
	 * Runs once when the class is first loaded, so the im360 libraries are loaded before any
	 * instance of this activity exists.
	 */
	static 
	{
		Log.d(TAG, "im360 load core");
		LibraryUtil.loadLibs();
	}
	 
	/**
	 * Holds the last image decoded by LoadImage; it is written on the AsyncTask's background
	 * thread.
	 */
	Bitmap bitmap;

	private Timer _splashtime;
    /**
     * Counts timer ticks: 1 on the first tick, then one more each second. The whole splash
     * schedule keys off this value.
     */
    private Integer splashaway = 0;
    /**
     * Main media address from the first "vid" entry. It stays empty if the download or the parse
     * fails before it is read.
     */
    private String url = "";
    /**
     * Ad address; while it is null the splash takes the no-ad path and arms the play button on
     * tick 3.
     */
    private String ads = null;
    private String all = null;
    /**
     * Becomes true when ads ends in "mp4", which selects the video-ad path instead of the image-ad
     * path.
     */
    private boolean vads = false;
    /**
     * JSON text of the metadata objects named by the entry's "meta" and "admeta" keys. Each stays
     * null when its name is empty or the lookup fails.
     */
    private String meta = null;
    private String admeta = null;
    private String fov = null;
	//UI
	private ImageView starter;
	private Button hotspot;
	View _uiLayout;
	//Used by the package-level handlers
	boolean showDebug = false;
	ProgressDialog _progressDialog;
	IM360View _imview;
	VideoView _videoView;
	ViewGroup _layout;
	View _background;
	boolean _stopped = false;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
 	    super.onCreate(savedInstanceState);
 	    Log.d(TAG, "SpriteTap app onCreate Called");               
        splashaway = 0;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The same flag is set again whenever the splash changes the UI, because the system clears
        // hide-navigation once the user touches the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		setContentView(R.layout.activity_main);
		
        starter = findViewById(R.id.starter);
        hotspot = findViewById(R.id.hotspot);
        _uiLayout = findViewById(R.id.ui_layout);
        

        // Network I/O is not allowed on the UI thread, so the download and parse run here. Results
        // reach the timer only through the shared fields.
        Thread thread = new Thread() {
        	public void run() {
        		 StringBuilder builder = new StringBuilder();
        	        try {
        	        	
        	            // The "update.url" system property, when set, replaces the default
        	            // address.
        	            URL url_json = new URL(System.getProperty("update.url", "https://media.example/content/update.json"));
        	            try (BufferedReader in = new BufferedReader(new InputStreamReader(url_json.openStream()))) {
        	            String read;
        	              while ((read=in.readLine()) != null) {
        	    			  builder.append(read);
        	    			  }
        	            }
        		} 
        		catch (Exception e) {
        			Log.e("hey", e.toString());
        		}
        	      // After a failed download the builder holds only what was read, often nothing.
        	      // Parsing that throws JSONException, which is caught, leaving url empty and ads
        	      // null.
        	      all = builder.toString();
        	      if (all != null) {
        	    	  try {
        				// Keys are read in order, and any missing key throws and skips the rest.
        				// For example, a missing "fov" leaves url, meta and admeta set but fov and
        				// ads null, so the splash takes the no-ad path.
        				JSONObject jo = new JSONObject(all);
        				JSONObject metaJ = jo.getJSONObject("meta");
        				JSONArray arr = jo.getJSONArray("vid");
        				url = arr.getJSONObject(0).getString("url");
        				String metaName = arr.getJSONObject(0).getString("meta");

        				String adMetaName = arr.getJSONObject(0).getString("admeta");
        				// An empty metadata name skips the lookup, so that field stays null and
        				// PlayerActivity falls back to its fixed metadata.
        				if(metaName != null && !metaName.isEmpty()) {
        					meta = metaJ.getJSONObject(metaName).toString();
        				}
        				if(adMetaName != null && !adMetaName.isEmpty()) {
        					admeta = metaJ.getJSONObject(adMetaName).toString();
        				}
        				fov = arr.getJSONObject(0).getString("fov");
        				ads = arr.getJSONObject(0).getString("ad");
        	    	  } catch (JSONException e) {
        				e.printStackTrace();
        			}
        	      }
        	      else {
        	        Log.e("ServiceHandler", "Couldn't get any data from the url");
        	      }
        	      if (ads != null) {
        				// The last three characters decide the ad type. "promo.mp4" gives "mp4"
        				// and selects video. "promo.jpg" gives "jpg" and keeps the image path. A
        				// two-character address is compared whole, because Math.max clamps the
        				// start index to 0.
        				if(ads.substring(Math.max(0, ads.length() - 3)).equals("mp4") && !vads) {
        					vads = true;
        				}
        	      }
        	    }  
        	};
        	thread.start();

		// The task first runs immediately, then every 1000 ms, so tick 3 arrives about two seconds
		// after onCreate. Any view change is posted through runOnUiThread.
		_splashtime = new Timer();
		_splashtime.schedule(new TimerTask() {
			@Override
			public void run() {
				splashaway++;
				// The path is chosen again on every tick, from whatever values of ads and vads the
				// download thread has stored so far.
				if (ads == null) {
				    // No-ad path: on tick 3 the starter shows the play image, and the hotspot
				    // launches the main media with vad "0".
				    if (splashaway == 3) {
				        runOnUiThread(new Runnable() {
				             public void run() {
				            	 starter.setImageResource(R.drawable.play);
				            	 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				            	 hotspot.setOnClickListener(new View.OnClickListener() {
				            				public void onClick(View v) {
				            					Intent iVideo = new Intent(MainActivity.this, PlayerActivity.class);
				            				    iVideo.putExtra("vad", "0");
				            					iVideo.putExtra("mediaFile", url);
				            					iVideo.putExtra("extraMeta", meta);
				            					iVideo.putExtra("extraFov", fov);
				            					startActivity(iVideo);
				            				}
				            			});
				             }
				        });
                    }
				}
				else {
					if (vads == false) { //image adplayer
						// Image-ad path: the ad image starts loading on tick 3, and the play
						// button replaces it on tick 8, about five seconds later.
						if (splashaway == 3) {
						    runOnUiThread(new Runnable() {
						        public void run() {
						        	new LoadImage().execute(ads);
						        }
                            });
                        }
                        if (splashaway == 8) {
						    runOnUiThread(new Runnable() {
						         public void run() {
						        	 starter.setImageResource(R.drawable.play);
						        	 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                                     hotspot.setOnClickListener(new View.OnClickListener() {
				            				public void onClick(View v) {
				            					Intent iVideo = new Intent(MainActivity.this, PlayerActivity.class);
				            					iVideo.putExtra("vad", "0");
				            					iVideo.putExtra("mediaFile", url);
				            					iVideo.putExtra("extraMeta", meta);
				            					iVideo.putExtra("extraFov", fov);
				            					startActivity(iVideo);
				            				}
				            			});
						         }
						    });
						}
					}
					else { //video adplayer
						// Video-ad path: tick 3 starts PlayerActivity on the ad with vad "1" and
						// the ad metadata. Tick 4 arms the play button underneath, so it is ready
						// when the ad activity finishes.
						if (splashaway == 3) {
    						Intent iVideo = new Intent(MainActivity.this, PlayerActivity.class);
                            iVideo.putExtra("vad", "1");
                            iVideo.putExtra("mediaFile", ads);
                            iVideo.putExtra("extraAdMeta", admeta);
                            iVideo.putExtra("extraFov", fov);
                            startActivity(iVideo);
                        }
                        if (splashaway == 4) {
						    runOnUiThread(new Runnable() {
						         public void run() {
						        	 starter.setImageResource(R.drawable.play);
						        	 getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						        	 hotspot.setOnClickListener(new View.OnClickListener() {
				            				public void onClick(View v) {
				            					Intent iVideo = new Intent(MainActivity.this, PlayerActivity.class);
				            					iVideo.putExtra("vad", "0");
				            					iVideo.putExtra("mediaFile", url);
				            					iVideo.putExtra("extraMeta", meta);
				            					iVideo.putExtra("extraFov", fov);
				            					startActivity(iVideo);
				            				}
				            			});
						        	 }
						    });
						}
					}
				}
			}
		}, 0, 1000);
	}

	/** Stops the splash timer, so a finished or recreated activity no longer ticks. */
	@Override
	protected void onDestroy()
	{
		_splashtime.cancel();
		super.onDestroy();
	}

	/**
	 * Shows a modal alert with a single OK button, whose listener also closes any open progress
	 * dialog.
	 */
	void showMessage(String message)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton("OK", new DismissDialogClickListener(this))
			.show();
	}

	/**
	 * Returns true only when an active network exists and reports itself connected. With no active
	 * network the info is null and the result is false.
	 */
	boolean isNetworkAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Posts finish through runOnUiThread, so listeners may call this from any thread. The dialog
	 * and the view are checked for null before they are stopped.
	 */
	void stopPlayingAndClose()
	{
		if (_progressDialog != null)
			_progressDialog.dismiss();
		if (_imview != null)
			_imview.stop();
		runOnUiThread(new FinishActivityRunnable(this));
	}

   /**
    * Decodes the image at args[0] on a background thread. If the download fails, bitmap keeps its
    * previous value, which is null on the first run.
    */
   private class LoadImage extends AsyncTask<String, String, Bitmap> {

       @Override
       protected Bitmap doInBackground(String... args) {
           try {
               bitmap = BitmapFactory.decodeStream((InputStream)new URL(args[0]).getContent());
           } catch (Exception e) {
               e.printStackTrace();
           }
           return bitmap;
       }

       @Override
       protected void onPostExecute(Bitmap image) {

           // An image arriving at tick 5 or later is dropped. For example, one that finishes at
           // tick 6 leaves the starter unchanged until tick 8 sets the play image.
           if(image != null && splashaway < 5){
        	   starter.setImageBitmap(image);
           }
       }
   }

}
