/*
 * Lets the user record a spoken main password and type a backup password, storing both in the
 * package-named SharedPreferences and then starting MainLockService. Tapping the microphone image
 * starts a SpeechRecognizer; the inner listener class puts the first recognized phrase into
 * resultOfSpeech, shows it in the label, and clears the recording state. The save layout first
 * requires that recognition is finished and has produced a phrase, then that the backup field is
 * not empty. onCreate also keeps a first-launch flag, may prompt for a store rating, and sets up
 * the same ad and analytics SDKs as the settings screen, with ads shown after dialog buttons and
 * on the back key once a fixed cutoff has passed.
 */
package us.brarerix.barguys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;

public class SetPasswordActivity extends Activity implements View.OnClickListener {
	
	private TextView mText;
	private ImageView speakButton;
	private SharedPreferences prefs;
	/**
	 * Created for each recording in onClick and dismissed by the listener in onResults or onError.
	 */
	private ProgressDialog progress;
	/**
	 * The empty string means no spoken password yet; both the save check and onResults test for
	 * it.
	 */
	private String resultOfSpeech="";
	/**
	 * True from the microphone tap until end of speech or an error; it blocks a second start and
	 * blocks saving while recording.
	 */
	private boolean recognizing=false;
	private SpeechRecognizer speechRecognizer;
	private Context context = this;
	  Activity activity = this;
	  private EditText pass;
	  boolean unityReady = false;
	  boolean unityReady2 = false;
		   
	 /**
	  * Shows at most one ad after the cutoff: the first Unity placement if loaded, else the
	  * second, else StartApp. The activity stays open afterwards.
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
	    // After the cutoff, a loaded Unity ad is shown and finish() waits for the listener's
	    // completion or failure callback; otherwise StartApp gets the event and the default back
	    // handling closes the screen.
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
	        StartAppAd.onBackPressed(this);
	        super.onBackPressed();
	      }
	    }
	    else super.onBackPressed();
	  }
	  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    // Both placements load only after initialization completes; a failure at either stage
	    // leaves its flag false, so StartApp is used instead.
	    UnityAds.initialize(getApplicationContext(), "YOUR_UNITY_GAME_ID", false, new IUnityAdsInitializationListener() {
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
		setContentView(R.layout.choosepass);
		
		speakButton = (ImageView) findViewById(R.id.rec);
	    speakButton.setImageResource(R.drawable.off);
	
		mText = (TextView) findViewById(R.id.ii);
	
		speakButton.setOnClickListener(this);
	
		// One recognizer serves every recording on this screen and is released in onDestroy.
		speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
		speechRecognizer.setRecognitionListener(new listener());
		
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
	    // On the very first launch only the "fi" flag is written. On later launches the rating
	    // dialog appears until "r" is set; once rated, an ad is shown right away.
	    boolean launchedBefore=prefs.getBoolean("fi",false);
	    if (launchedBefore) {	    	
	   	     boolean rated=prefs.getBoolean("r",false);
	   	     if (!rated) 
	   	      new AlertDialog.Builder(context)
					.setTitle("Can you help?")
		            .setCancelable(false)
					.setMessage("Please rate this app if you like it")
					.setNegativeButton("Not now",new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
				    		ads();
						}
					})
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens the store listing for this package; if starting that activity
							// throws, for example when no app handles the market scheme, an ad is
							// shown instead. "r" is set to true in both cases, so the prompt does
							// not come back.
							try {
						           Intent intent = new Intent(Intent.ACTION_VIEW);
						           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						           intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
						           context.startActivity(intent);
							} catch (Exception ex) {
					    		ads();
							}
				            SharedPreferences.Editor editor = prefs.edit();
				            editor.putBoolean("r", true);
				            editor.commit();							
						}	
					})
				  .show(); 
	   	     else
	   	    	 ads();
	    }
	    else prefs.edit().putBoolean("fi",true).commit();		
		
		pass = (EditText) findViewById(R.id.backup);
		LinearLayout ll=(LinearLayout)findViewById(R.id.save);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	   	       // Saving is refused while recognition is still running or when no phrase has been
	   	       // captured.
	   	       if (recognizing || resultOfSpeech.equals("")) {
	   	    	new AlertDialog.Builder(context)
					.setTitle("No password")
					.setMessage("Please record your main password!")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int whichButton) {
				    		ads();
				        }
				    })
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
	   	       }
	   	       else {
	   		       // The spoken password is committed before the backup field is checked, so an
	   		       // empty backup still leaves the new spoken password stored.
	   		       prefs.edit().putString("password", resultOfSpeech).commit();
		    	   String p=pass.getText().toString();
		    	   if (p.length()==0) {
		    	    new AlertDialog.Builder(context)
						.setTitle("No password")
						.setMessage("Please enter backup password!")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		ads();
					        }
					    })
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
		    	   }
		    	   else {
	   	       	   // Only reached when both passwords are present: the service is started, the
	   	       	   // backup text is saved as typed, and OpenActivity replaces this screen.
	   	       	   startService(new Intent(context,MainLockService.class));
				   prefs.edit().putString("backup", p).commit();
		    	   startActivity(new Intent(getApplicationContext(), OpenActivity.class));
		    	   finish();
		    	   }
	   	       }
			}
		});
		 
	}
	

	/**
	 * Receives the recognizer's callbacks; only end of speech, errors and final results change
	 * state here.
	 */
	class listener implements RecognitionListener {
		public void onBeginningOfSpeech() {}
		public void onBufferReceived(byte[] buffer) {}
		/**
		 * Clears the flag but leaves the progress dialog open until onResults or onError dismisses
		 * it.
		 */
		public void onEndOfSpeech() {recognizing=false;}
		/**
		 * Resets the button, the dialog and the flag, then maps the error to a label. Network and
		 * network timeout give the Internet message, no match and speech timeout ask to retry, and
		 * any other code shows "ERROR".
		 */
		public void onError(int error) {
		 speakButton.setImageResource(R.drawable.off);
		 progress.dismiss();
		 recognizing=false;
		 if (error==SpeechRecognizer.ERROR_NETWORK) mText.setText("Problem with the Internet");
		 else if (error==SpeechRecognizer.ERROR_NETWORK_TIMEOUT) mText.setText("Problem with the Internet");
		 else if (error==SpeechRecognizer.ERROR_NO_MATCH) mText.setText("Please try again");
		 else if (error==SpeechRecognizer.ERROR_SPEECH_TIMEOUT) mText.setText("Please try again");
		 else mText.setText("ERROR");
		}
	
		public void onEvent(int eventType, Bundle params) {}
	
		public void onPartialResults(Bundle partialResults) {}
	
		public void onReadyForSpeech(Bundle params) {}
	
		/**
		 * resultOfSpeech is cleared in onClick, so the loop keeps the first non-empty match and
		 * skips the rest. For example, ["open sesame", "open sesame now"] gives "open sesame". An
		 * empty list leaves it "", so the label reads "Password: " and saving stays blocked.
		 */
		public void onResults(Bundle results) {
		 ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		 for (int i=0;i<matches.size();i++) {
		     String w=matches.get(i);
		     if (resultOfSpeech.equals(""))  resultOfSpeech=w;		    	 
		 }
	
		 mText.setText("Password: "+resultOfSpeech);
		 progress.dismiss();
		 speakButton.setImageResource(R.drawable.off);
		}
	
		public void onRmsChanged(float rmsdB) {}
		}
	
	@Override
	public void onClick(View v) {		
	 // A tap while a recording is running is ignored.
	 if (v.getId() == R.id.rec && !recognizing) {
		 speakButton.setImageResource(R.drawable.on);
		 progress = ProgressDialog.show(SetPasswordActivity.this, "Recording",  "Say password", true);
		 recognizing=true;
		 // Cleared so onResults takes the phrase from this recording, not an earlier one.
		 resultOfSpeech="";
		 Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		 intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		 intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
		 // Asks the recognizer for a single best result.
		 intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		 // If startListening throws, an ad is shown in place of recording.
		 try {
			 speechRecognizer.startListening(intent);
		 } catch (Exception e) {
				ads();
		 }
	 }
	
	}
	
	@Override
	protected void onDestroy() {
		// The recognizer is released before the activity is torn down.
		speechRecognizer.destroy();
		super.onDestroy();
	}
	
}
