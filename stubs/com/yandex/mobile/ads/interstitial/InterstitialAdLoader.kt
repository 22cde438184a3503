/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service): the interstitial ad loader, its
 * listener and the loaded ad.
 */
package com.yandex.mobile.ads.interstitial

import android.content.Context
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.answerLoad

class InterstitialAd(val adUnitId: String) {
    override fun toString() = "InterstitialAd(adUnitId=$adUnitId)"
}

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)

    fun onAdFailedToLoad(error: AdRequestError)
}

class InterstitialAdLoader(private val context: Context) {
    private var listener: InterstitialAdLoadListener? = null

    fun setAdLoadListener(listener: InterstitialAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: AdRequestConfiguration) = answerLoad(
        configuration.adUnitId,
        { InterstitialAd(configuration.adUnitId) },
        { listener?.onAdLoaded(it) },
        { listener?.onAdFailedToLoad(it) }
    )
}
