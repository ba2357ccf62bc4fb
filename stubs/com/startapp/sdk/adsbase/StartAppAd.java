/* Stand-in for the StartApp ad SDK, which no registry here serves: no ad network exists, so nothing is ever shown. */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppAd {

    public static void showAd(Context context) {
    }

    public static void onBackPressed(Context context) {
    }

    public static void disableSplash() {
    }
}
