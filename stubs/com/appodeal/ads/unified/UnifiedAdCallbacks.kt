/*
 * Stand-in for the Appodeal SDK (the host that loads ad adapters): the callbacks through which an
 * adapter reports one load of each format, with the network's ad or its error description.
 */
package com.appodeal.ads.unified

interface UnifiedAdCallback {
    fun onAdLoadFailed(description: String)
}

interface UnifiedNativeCallback : UnifiedAdCallback {
    fun onAdLoaded(nativeAd: Any)
}

interface UnifiedInterstitialCallback : UnifiedAdCallback {
    fun onAdLoaded(interstitialAd: Any)
}

interface UnifiedRewardedCallback : UnifiedAdCallback {
    fun onAdLoaded(rewardedAd: Any)
}
