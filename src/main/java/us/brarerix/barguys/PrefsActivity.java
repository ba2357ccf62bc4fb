/*
 * Shows a settings screen where the user picks one of twelve wallpaper thumbnails, turns the lock
 * service and notifications on or off, and chooses time and date text sizes from two spinners.
 * Choices are read from the package-named private SharedPreferences in onCreate, held in fields
 * while the user edits, and written back only when the save layout is tapped. Saving then restarts
 * or stops MainLockService and opens OpenActivity. Most edits and the back key also show an
 * interstitial once the clock passes a fixed millisecond cutoff, using whichever Unity placement
 * has loaded and otherwise a StartApp ad.
 */
package us.brarerix.barguys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

public class PrefsActivity extends Activity {

	private Spinner dateSizeSpinner,timeSizeSpinner;
	/**
	 * Index of the chosen thumbnail, meant to be 0..11 to match imgs; persisted under "wallpaper"
	 * on save.
	 */
	private int wall;
	private SharedPreferences prefs;
	/**
	 * Spinner positions 0..5, where position 0 is the "No time" or "No date" entry; persisted
	 * under "timesize" and "datesize".
	 */
	private int timeSize,dateSize;
	/**
	 * running decides on save whether MainLockService is restarted or only stopped.
	 */
	private boolean notif,running;
	private ToggleButton checkNotifications,checkRunning;
	private Context context = this;
	/**
	 * Slot n holds imageView(n+1), so a thumbnail's array index is exactly the value stored as the
	 * wallpaper.
	 */
	private ImageView[] imgs = new ImageView[12];
	  Activity activity = this;

	  /**
	   * Each flag is set true only by its placement's load callback and is never reset here, so
	   * once true it stays true for this activity.
	   */
	  boolean unityReady = false;
	  boolean unityReady2 = false;

	
	/**
	 * Stores i as the selection, then clears the filter on the thumbnail at i and greys every
	 * other one with a MULTIPLY filter. A value outside 0..11, such as a stray stored number,
	 * matches no slot, so all twelve end up grey while wall still keeps that value.
	 */
	private void setImageCurrent(int i) {
		wall=i;
		for (int n=0;n<imgs.length;n++){
			if (n==i) imgs[n].setColorFilter(null);
			else imgs[n].setColorFilter(Color.GRAY,  PorterDuff.Mode.MULTIPLY);				
		}
	}
	
	   /**
	    * Shows at most one ad: the first Unity placement if loaded, else the second, else
	    * StartApp; before the cutoff it does nothing. No show listener is passed, so the screen
	    * stays open after the ad.
	    */
	   private void ads() {
		    if (System.currentTimeMillis() > 1697094000000L) {
		      if (unityReady) UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(),null);
		      else if (unityReady2) UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(),null);
		      else StartAppAd.showAd(activity);
		    }		    	
		  }

		  @Override
		  public void onBackPressed() {
		    // Before the cutoff, back behaves normally. After it, a loaded Unity ad is shown and
		    // finish() runs only from the listener, once the ad completes or fails to show;
		    // unsaved edits are dropped in every branch.
		    if (System.currentTimeMillis() > 1697094000000L) {
		      if (unityReady) UnityAds.show(activity, "Interstitial_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
		        @Override
		        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
		        	finish();
		        }
		        @Override
		        public void onUnityAdsShowStart(String s) {
		        }
		        @Override
		        public void onUnityAdsShowClick(String s) {
		        }
		        @Override
		        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
		        	finish();
		        }
		      });
		      else if (unityReady2) UnityAds.show(activity, "Android_Interstitial", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
		        @Override
		        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
		        	finish();
		        }
		        @Override
		        public void onUnityAdsShowStart(String s) {
		        }
		        @Override
		        public void onUnityAdsShowClick(String s) {
		        }
		        @Override
		        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
		        	finish();
		        }
		      });
		      else {
		        // StartApp is handed the back event before the default handling closes the
		        // activity.
		        StartAppAd.onBackPressed(this);
		        super.onBackPressed();
		      }
		    }
		    else super.onBackPressed();
		  }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Context appContext = getApplicationContext();
	    // Initialization is asynchronous; both placements are requested only after it completes. A
	    // failed init or load leaves both flags false, so ads() and onBackPressed fall through to
	    // StartApp.
	    UnityAds.initialize(appContext, "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener() {
	        @Override
	        public void onInitializationComplete() {
	          UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
	            @Override
	            public void onUnityAdsAdLoaded(String s) {
	              unityReady = true;
	            }
	            @Override
	            public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
	            }
	          });
	       	  UnityAds.load("Android_Interstitial", new IUnityAdsLoadListener() {
			        @Override
			        public void onUnityAdsAdLoaded(String s) {
			          unityReady2 = true;
			        }
			        @Override
			        public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
			        }
			      });
	        }
	        @Override
	        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
	        }
	      });

	    StartAppSDK.setUserConsent(this, "pas", System.currentTimeMillis(), true);
	    StartAppAd.disableSplash();
	    new FlurryAgent.Builder().withLogEnabled(true).withCaptureUncaughtExceptions(true).build(this,"YOUR_FLURRY_API_KEY");
		
		setContentView(R.layout.prefs);
		
		 // Same file name as SetPasswordActivity uses, so both screens read and write the same
		 // keys.
		 prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		 imgs[0] = (ImageView) findViewById(R.id.imageView1);
		 imgs[1] = (ImageView) findViewById(R.id.imageView2);
		 imgs[2] = (ImageView) findViewById(R.id.imageView3);
		 imgs[3] = (ImageView) findViewById(R.id.imageView4);
		 imgs[4] = (ImageView) findViewById(R.id.imageView5);
		 imgs[5] = (ImageView) findViewById(R.id.imageView6);
		 imgs[6] = (ImageView) findViewById(R.id.imageView7);
		 imgs[7] = (ImageView) findViewById(R.id.imageView8);
		 imgs[8] = (ImageView) findViewById(R.id.imageView9);
		 imgs[9] = (ImageView) findViewById(R.id.imageView10);
		 imgs[10] = (ImageView) findViewById(R.id.imageView11);
		 imgs[11] = (ImageView) findViewById(R.id.imageView12);
		 
		 // index is copied into a final local so each listener captures its own position instead
		 // of the shared loop variable.
		 for (int i=0;i<imgs.length;i++) {
			 final int index = i;
			 imgs[i].setOnClickListener(new View.OnClickListener() {  
		          @Override  
		          public void onClick(View view) {  
		            setImageCurrent(index);
		          }  
		        });  
		 }
	
		 // With nothing saved yet, thumbnail 6 (the seventh image) starts selected.
		 setImageCurrent(prefs.getInt("wallpaper", 6));
	
		 checkRunning = (ToggleButton) findViewById(R.id.l);
		 checkNotifications = (ToggleButton) findViewById(R.id.n);

		 timeSizeSpinner = (Spinner) findViewById(R.id.w);
		 dateSizeSpinner = (Spinner) findViewById(R.id.e);
		 
		 // Both toggles default to on. setChecked runs before the listener is attached, so
		 // restoring the stored state does not call ads().
		 running = prefs.getBoolean("running", true);
		 checkRunning.setChecked(running);
		 checkRunning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
		        	running=isChecked;
		    		ads();
		        }
		 }); 
		 
		 notif = prefs.getBoolean("notifications", true);
		 checkNotifications.setChecked(notif);
		 checkNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		        @Override
		        public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
		        	notif=isChecked;
		    		ads();
		        }
		 });  
		 
		// Labels map to positions 0..5; the stored timesize is that position, so the default 3
		// selects "Medium".
		String[] font = { "No time", "Extra small", "Small","Medium","Big","Large" };
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, font);
		timeSizeSpinner.setAdapter(dataAdapter);
		timeSize = prefs.getInt("timesize", 3);
		timeSizeSpinner.setSelection(timeSize);
		
		timeSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view,
					int pos, long id) {
				timeSize = pos;
	    		ads();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
			
		String[] size = { "No date", "Extra small", "Small","Medium","Big","Large" };
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, size);
		dateSizeSpinner.setAdapter(dataAdapter2);
		dateSize = prefs.getInt("datesize", 3);
		dateSizeSpinner.setSelection(dateSize);
		
		dateSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view,
					int pos, long id) {
				dateSize = pos;
	    		ads();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		LinearLayout ll=(LinearLayout)findViewById(R.id.save);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	       	 // Every value is committed synchronously before the service is touched, so the new
	       	 // settings are on disk when the service starts.
	       	 prefs.edit().putInt("wallpaper",wall ).commit();
	       	 prefs.edit().putInt("datesize",dateSize ).commit();
	       	 prefs.edit().putInt("timesize",timeSize ).commit();
	       	 prefs.edit().putBoolean("notifications",notif ).commit();
	       	 prefs.edit().putBoolean("running",running ).commit();
	       	// Stopping first and then starting makes an already running service start over; when
	       	// running is off, the service is only stopped.
	       	if (running){
	        	   stopService(new Intent(context,MainLockService.class));
	       	   startService(new Intent(context,MainLockService.class));
	       	} else stopService(new Intent(context,MainLockService.class));

	       	 // Finishing after opening OpenActivity means back from there does not return to this
	       	 // screen.
	       	 startActivity(new Intent(getApplicationContext(), OpenActivity.class));
	       	 finish();
			}
		});

	}
}
