/*
 * Adapts the Yandex SDK's interstitial load callbacks to Appodeal's UnifiedInterstitialCallback,
 * one call for each.
 */
package com.appodeal.ads.adapters.yandex.interstitial

import com.appodeal.ads.unified.UnifiedInterstitialCallback
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.interstitial.InterstitialAd

/**
 * Hands the Yandex SDK's interstitial load result on to the Appodeal callback.
 */
internal class InterstitialAdLoadListener(
    private val callback: UnifiedInterstitialCallback
) : com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener {
    override fun onAdLoaded(interstitialAd: InterstitialAd) = callback.onAdLoaded(interstitialAd)

    /**
     * Only the error's description reaches Appodeal, and every other field of AdRequestError is
     * dropped.
     */
    override fun onAdFailedToLoad(error: AdRequestError) = callback.onAdLoadFailed(error.description)
}
