/*
 * Runs as a foreground service that draws a full-screen lock overlay through the WindowManager.
 * The overlay shows the time, the date and a chosen background, and it is removed when the user
 * speaks the stored password or types the stored backup PIN. onStartCommand rebuilds the overlay
 * on each call; an intent whose "kill" extra equals 1 instead re-enables the system keyguard and
 * stops the service. Voice input goes from onClick to the SpeechRecognizer and then to the
 * listener's onResults, while keypad digits collect in passCurrent until OK is pressed. Both
 * paths, and a ringing call when the "calls" preference is on, end in closeIt.
 */
package us.brarerix.barguys;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MainLockActivity extends Service implements View.OnClickListener {

    /**
     * Built in onStartCommand from the measured screen size and passed to addView, so the overlay
     * covers the whole display.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Recreated on every start command after the previous instance is destroyed, so only one
     * recognizer is alive at a time; onDestroy releases the last one.
     */
    private SpeechRecognizer speechRecognizer;
    private ImageView speakButton;
    RelativeLayout mRootLayout;
    private WindowManager windowManager;
    ImageView screen;
    private TextView mText,time,date;
    /**
     * First recognized phrase of the current listening session; onClick clears it when a session
     * starts, so onResults keeps only the earliest candidate.
     */
    private String resultOfSpeech = "";
    /**
     * Digits typed since the last OK press; emptied on each start command and after every OK.
     */
    private String passCurrent= "";
    private TextView pass;
    /**
     * True from the start of listening until end of speech or an error; while it is true, further
     * taps on the speak button do nothing.
     */
    private boolean recognizing=false;
    private ImageView backup;
    LinearLayout backuppass;
    private Context context=this;
    /**
     * Toggled by the backup icon and decides whether the keypad layout is visible.
     */
    boolean visibleBackup=false;
    /**
     * Static, so it can be read without an instance: true once an overlay is being built, false
     * after a kill intent or closeIt.
     */
    static boolean active=false;
    private SharedPreferences prefs;
    /**
     * Set only in startMyOwnForeground, so on Android O and later the channel and notification are
     * set up once per instance; below O it stays false and startForeground runs again on every
     * call.
     */
    boolean foreground=false;
    /**
     * Screen size in pixels, used as the overlay window's width and height.
     */
    int measuredWidth=0;
    int measuredHeight=0;
    boolean showing=true;
    /**
     * Created only when the "calls" preference is on and kept so onDestroy can unregister it with
     * LISTEN_NONE.
     */
    private StateListener phoneStateListener;
    /**
     * Static so disableKeyguard and enableKeyguard act on the same lock object, even across
     * service instances; re-enabling only works on the lock that disabled the keyguard.
     */
    private static KeyguardManager.KeyguardLock mKL;
    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in both onCreate and onStartCommand is guarded by the flag so the O+
        // setup is not repeated within one instance.
        if (!foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startMyOwnForeground();
            else
                startForeground(1, new Notification());
        }
    }
    private void startMyOwnForeground(){
        foreground=true;
        // Same channel id and name as MainLockService, so both services post to one notification
        // channel.
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "Working in background";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setContentTitle(channelName)
                .setContentText("OK").setSmallIcon(R.drawable.ic_launcher).build();
        startForeground(1, notification);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // removeView throws when the overlay was never added or was already removed by
            // closeIt; the empty catch lets the rest of the teardown run.
            windowManager.removeView(mRootLayout);}catch (Exception e){}
        if (speechRecognizer != null) speechRecognizer.destroy();
        // Stops call-state callbacks so a ring after destruction cannot reach closeIt.
        if (phoneStateListener != null)
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startMyOwnForeground();
            else
                startForeground(1, new Notification());
        }

        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        // Point-based getSize from Honeycomb MR2 on; older versions fall back to Display.getWidth
        // and getHeight.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            measuredWidth = size.x;
            measuredHeight = size.y;
        }else{
            Display display = windowManager.getDefaultDisplay();
            measuredWidth = display.getWidth();
            measuredHeight = display.getHeight();
        }


        int layoutType;
        // TYPE_APPLICATION_OVERLAY is the overlay window type apps may use from Android O; earlier
        // versions use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // From Android M the flags omit FLAG_NOT_FOCUSABLE and add FLAG_LAYOUT_IN_SCREEN, so the
        // overlay can take input focus; below M the computed layoutType is not used.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            layoutParams = new WindowManager.LayoutParams(
                    measuredWidth,
                    measuredHeight,
                layoutType,
WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSPARENT);
        else
            layoutParams = new WindowManager.LayoutParams(
                    measuredWidth,
                    measuredHeight,
                    256,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    PixelFormat.TRANSPARENT);


        screen=new ImageView(this);
        screen.setImageResource(R.drawable.ic_launcher);

        try{
            // Removes an overlay left by an earlier start command before inflating a new one, so
            // repeated starts do not stack windows; on the first run mRootLayout is null and the
            // failure is swallowed.
            windowManager.removeView(mRootLayout);}catch (Exception e){}
        mRootLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.mainlock, null);
        backuppass=(LinearLayout)mRootLayout.findViewById(R.id.layback);
        // The backup keypad starts hidden; the backup icon's handler toggles it with
        // visibleBackup.
        backuppass.setVisibility(View.INVISIBLE);

        active=true;

        speakButton = (ImageView) mRootLayout.findViewById(R.id.reccc);
        speakButton.setImageResource(R.drawable.off);

        backup=(ImageView)mRootLayout.findViewById(R.id.backuppasss);
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibleBackup=!visibleBackup;
                if(visibleBackup)
                    backuppass.setVisibility(View.VISIBLE);
                else
                    backuppass.setVisibility(View.INVISIBLE);
            }
        });

        passCurrent="";
        TextView ok=(TextView)mRootLayout.findViewById(R.id.ok);
        pass=(TextView)mRootLayout.findViewById(R.id.shown);
        TextView zero=(TextView)mRootLayout.findViewById(R.id.t0);
        // Each digit key appends its character and mirrors the whole entry in the shown field,
        // with no length limit; pressing 4, 2, then 7 displays "427".
        zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="0";
                pass.setText(passCurrent);
            }
        });
        TextView b1 =(TextView)mRootLayout.findViewById(R.id.t1);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="1";
                pass.setText(passCurrent);
            }
        });
        TextView b2 =(TextView)mRootLayout.findViewById(R.id.t2);
        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="2";
                pass.setText(passCurrent);
            }
        });
        TextView b3 =(TextView)mRootLayout.findViewById(R.id.t3);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="3";
                pass.setText(passCurrent);
            }
        });
        TextView b4 =(TextView)mRootLayout.findViewById(R.id.t4);
        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="4";
                pass.setText(passCurrent);
            }
        });
        TextView b5 =(TextView)mRootLayout.findViewById(R.id.t5);
        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="5";
                pass.setText(passCurrent);
            }
        });
        TextView b6 =(TextView)mRootLayout.findViewById(R.id.t6);
        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="6";
                pass.setText(passCurrent);
            }
        });
        TextView b7 =(TextView)mRootLayout.findViewById(R.id.t7);
        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="7";
                pass.setText(passCurrent);
            }
        });
        TextView b8 =(TextView)mRootLayout.findViewById(R.id.t8);
        b8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="8";
                pass.setText(passCurrent);
            }
        });
        TextView b9 =(TextView)mRootLayout.findViewById(R.id.nine);
        b9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passCurrent+="9";
                pass.setText(passCurrent);
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compared with the "backup" preference; the keypad only produces digits, so when
                // no backup PIN is saved the default can never match.
                if(passCurrent.equals(prefs.getString("backup","xxXXxx"))){
                    Toast.makeText(context,"Correct!",Toast.LENGTH_SHORT).show();
                    closeIt();
                }
                else {
                    Toast.makeText(context,"Wrong!",Toast.LENGTH_SHORT).show();
                    pass.setText("");
                }
                // Cleared in both branches, so every OK press starts a fresh entry.
                passCurrent="";
            }
        });
        mText = (TextView)mRootLayout.findViewById(R.id.info);
        speakButton.setOnClickListener(this);
        if (speechRecognizer != null) speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new listener());

        // Handlers above read prefs only when clicked, which happens after this assignment.
        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // The kill path re-enables the keyguard and stops without attaching the views inflated
        // above; START_NOT_STICKY keeps the system from recreating the service afterwards.
        if (intent != null && intent.hasExtra("kill") && intent.getExtras().getInt("kill") == 1) {
            enableKeyguard();
            active=false;
            stopSelf();
            return START_NOT_STICKY;
        } else {
            try {
                // Disables the system keyguard so this overlay is the only lock; exceptions from
                // keyguard or telephony calls are swallowed and the overlay is still shown.
                disableKeyguard();
                // Ringing calls close the lock only when the "calls" preference is true; the
                // listener object is reused across start commands.
                if(prefs.getBoolean("calls",false)) {
                    if (phoneStateListener == null) phoneStateListener = new StateListener();
                    TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    telephonyManager.listen(phoneStateListener,
                            android.telephony.PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception e) {
            }
        }

        time = (TextView)mRootLayout.findViewById(R.id.hour);
        int[] sizes = {0, 10, 15, 20, 25, 30};
        // Time size comes from a six-entry table indexed by "timesize"; the default index 3 gives
        // 40, while the date uses the sizes table, where index 3 gives 20.
        time.setTextSize(new int[]{0,25,35,40,45,55}[prefs.getInt("timesize",3)]);
        try{
            Calendar c = Calendar.getInstance();
            // 24-hour time set once when the overlay is built.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            String currentTime = timeFormat.format(c.getTime());
            time.setText(currentTime);
        }catch (Exception e){}
        date=(TextView)mRootLayout.findViewById(R.id.day);
        date.setTextSize(sizes[prefs.getInt("datesize", 3)]);
        date.setText(getDate());

        RelativeLayout back=(RelativeLayout)mRootLayout.findViewById(R.id.back);
        // Background index from "wallpaper", default 6, which selects R.drawable.eight; a value
        // matching no branch leaves the layout's own background.
        int wallpaper=prefs.getInt("wallpaper",6);

            if(wallpaper==0)
                back.setBackgroundResource(R.drawable.one);
            else if(wallpaper==1)
                back.setBackgroundResource(R.drawable.two);
            else if(wallpaper==2)
                back.setBackgroundResource(R.drawable.three);
            else if(wallpaper==3)
                back.setBackgroundResource(R.drawable.five);
            else if(wallpaper==4)
                back.setBackgroundResource(R.drawable.six);
            else if(wallpaper==5)
                back.setBackgroundResource(R.drawable.seven);
            else if(wallpaper==6)
                back.setBackgroundResource(R.drawable.eight);
            else if(wallpaper==7)
                back.setBackgroundResource(R.drawable.nine);
            else if(wallpaper==8)
                back.setBackgroundResource(R.drawable.ten);
            else if(wallpaper==9)
                back.setBackgroundResource(R.drawable.eleven);
            else if(wallpaper==10)
                back.setBackgroundResource(R.drawable.twelve);
            else if(wallpaper==11)
                back.setBackgroundResource(R.drawable.thirteen);


        try {

            // An exception from addView is swallowed, so the service keeps running without a
            // visible overlay.
            windowManager.addView(mRootLayout, layoutParams);
        }
        catch(Exception e1)
        {

        }
        // START_STICKY lets the system restart the service; a restart delivers a null intent,
        // which takes the locking branch.
        return START_STICKY;
    }

    /**
     * Joins day of month, month name and year with spaces; Time.month is zero-based, so month 2
     * becomes "March".
     */
    public static String getDate(){
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        return now.monthDay+" "+getMonthName(now.month)+" "+now.year;
    }
    /**
     * Walks the running-service list and matches by fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        // Only the speak button is handled here, and a tap is ignored while a session is already
        // running.
        if (view.getId() == R.id.reccc) {
            if(!recognizing) {
                speakButton.setImageResource(R.drawable.on);
                recognizing=true;
                resultOfSpeech="";
                Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
                // A single result is requested, which matches onResults keeping just one phrase.
                speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                speechRecognizer.startListening(speechRecognizerIntent);
            }
        }

    }



    private class StateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only the ringing state closes the lock; idle and off-hook changes are ignored.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                closeIt();
            }
        }
    }
    /**
     * Tries removeView and then removeViewImmediate, each with its own catch, so the overlay is
     * removed whichever call succeeds.
     */
    private void closeIt(){
        try{
            windowManager.removeView(mRootLayout);
        }catch(Exception e3){}
        try{
            windowManager.removeViewImmediate(mRootLayout);
        }catch(Exception e1){}
        active=false;
        // Starts MainLockService if it is not running; on O and later this uses
        // startForegroundService.
        if(!(isMyServiceRunning(MainLockService.class))){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                startForegroundService(new Intent(this, MainLockService.class));}
            else
                startService(new Intent(this,MainLockService.class));
        }

        // Sends the user to the home screen, then drops this service's notification and stops it.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        stopForeground(true);
        stopSelf();
    }

    class listener implements RecognitionListener
    {
        public void onReadyForSpeech(Bundle params)
        {

        }
        public void onBeginningOfSpeech()
        {

        }
        public void onRmsChanged(float rmsdB)
        {

        }
        public void onBufferReceived(byte[] buffer)
        {

        }
        public void onEndOfSpeech()
        {
            // Clears the flag but leaves the icon on "on" until onResults or onError switches it
            // off.
            recognizing=false;
        }
        public void onError(int error) {
            speakButton.setImageResource(R.drawable.off);
            recognizing=false;
        }
        public void onResults(Bundle results)
        {
            // Keeps the first non-empty candidate, because once resultOfSpeech is set the check
            // fails for later entries.
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (int i = 0; i < data.size(); i++) {
                String result = data.get(i);
                if(resultOfSpeech.equals(""))
                    resultOfSpeech = result;
            }
            mText.setText(""+resultOfSpeech);
            speakButton.setImageResource(R.drawable.off);
            // Exact string match against the "password" preference, so case and spacing must be
            // identical to the stored value.
            if(resultOfSpeech.equals(prefs.getString("password","XxxXXX"))){
                closeIt();
            }else
                Toast.makeText(context,"Wrong password!",Toast.LENGTH_SHORT).show();
        }
        public void onPartialResults(Bundle partialResults)
        {

        }
        public void onEvent(int eventType, Bundle params)
        {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public boolean dispatchKeyEvent(KeyEvent event) {

        if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_POWER)) {
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }
    private void disableKeyguard() {
        KeyguardManager mKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is created lazily with the tag "IN" and then shared through the static field.
        if (mKL == null) mKL = mKM.newKeyguardLock("IN");
        mKL.disableKeyguard();
    }
    private void enableKeyguard() {
        KeyguardManager mKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (mKL == null) mKL = mKM.newKeyguardLock("IN");
        mKL.reenableKeyguard();
    }
    /**
     * Maps a zero-based month index to its English name; values outside 0 to 11 return an empty
     * string.
     */
    public static String getMonthName(int month){
        String s="";
        switch (month){
            case 0: s="January";
                break;
            case 1: s="February";
                break;
            case 2: s="March";
                break;
            case 3: s="April";
                break;
            case 4: s="May";
                break;
            case 5: s="June";
                break;
            case 6: s="July";
                break;
            case 7: s="August";
                break;
            case 8: s="September";
                break;
            case 9: s="October";
                break;
            case 10: s="November";
                break;
            case 11: s="December";
                break;
        }
        return s;
    }

}
