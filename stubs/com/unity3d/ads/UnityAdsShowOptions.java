/* Stand-in for the Unity Ads SDK, which no registry here serves: no ad network exists, so nothing is ever shown. */
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
