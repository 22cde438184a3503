/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service): the native ad loader, its listener and
 * the loaded ad, which carries what its request set.
 */
package com.yandex.mobile.ads.nativeads

import android.content.Context
import android.location.Location
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.answerLoad

class NativeAd(
    val adUnitId: String,
    val imagesLoaded: Boolean,
    val location: Location?,
    val parameters: Map<String, String>?
) {
    override fun toString() =
        "NativeAd(adUnitId=$adUnitId, imagesLoaded=$imagesLoaded, location=$location, parameters=$parameters)"
}

interface NativeAdLoadListener {
    fun onAdLoaded(nativeAd: NativeAd)

    fun onAdFailedToLoad(error: AdRequestError)
}

class NativeAdLoader(private val context: Context) {
    private var listener: NativeAdLoadListener? = null

    fun setNativeAdLoadListener(listener: NativeAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: NativeAdRequestConfiguration) = answerLoad(
        configuration.adUnitId,
        {
            NativeAd(
                configuration.adUnitId,
                configuration.shouldLoadImagesAutomatically,
                configuration.location,
                configuration.parameters
            )
        },
        { listener?.onAdLoaded(it) },
        { listener?.onAdFailedToLoad(it) }
    )
}
