/* Stand-in for the StartApp ad SDK, which no registry here serves: no ad network exists, so nothing is ever shown. */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }
}
