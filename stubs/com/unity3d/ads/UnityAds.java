/* Stand-in for the Unity Ads SDK, which no registry here serves: no ad network exists, so nothing is ever shown. */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;

public class UnityAds {

    public enum UnityAdsInitializationError { INTERNAL_ERROR }
    public enum UnityAdsLoadError { }
    public enum UnityAdsShowError { }
    public enum UnityAdsShowCompletionState { }

    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        listener.onInitializationFailed(UnityAdsInitializationError.INTERNAL_ERROR, "No ad network");
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
    }

    public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
    }
}
