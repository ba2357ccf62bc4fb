/*
 * Shows the app's full-screen start page. On Android 6 and later it first sends the user to the
 * system screen for drawing over other apps if that isn't allowed yet, and asks for microphone
 * access. It then wires two buttons that open the password screen and the settings screen.
 */
package us.brarerix.barguys;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

public class OpenActivity extends Activity {

	/**
	 * Kept so the anonymous click listeners below can start activities, since inside them `this`
	 * is the listener.
	 */
	private Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.open);

		// canDrawOverlays and requestPermissions exist only from API 23, so older devices skip
		// both.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(context))
				startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
			// startActivity above does not wait, so the microphone request runs at once, whether
			// or not the overlay screen was opened.
			requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
		}

		findViewById(R.id.setpass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, SetPasswordActivity.class));
			}
		});
		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(context, PrefsActivity.class));
			}
		});
	}
}
