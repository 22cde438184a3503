/*
 * Builds the YandexAdLoader the adapter uses, backed directly by the Yandex SDK's interstitial,
 * rewarded and native loader classes. The object keeps no field, so each call is independent and
 * two loads never share a loader or a listener.
 */
package com.appodeal.ads.adapters.yandex

import android.content.Context
import com.appodeal.ads.adapters.yandex.interstitial.InterstitialAdLoadListener
import com.appodeal.ads.adapters.yandex.native_ad.NativeAdLoadListener
import com.appodeal.ads.adapters.yandex.rewarded_video.RewardedVideoAdLoadListener
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

internal object YandexAdLoaderFactory {
    /**
     * Each load gets a new Yandex SDK loader for the given context, with the listener set before
     * the request.
     */
    fun create(): YandexAdLoader = object : YandexAdLoader {
        override fun loadInterstitial(
            context: Context,
            adRequestConfiguration: AdRequestConfiguration,
            adLoadListener: InterstitialAdLoadListener
        ) {
            // The loader is a local, so this method keeps no reference to it after loadAd returns,
            // and the result reaches the app only through adLoadListener.
            val loader = InterstitialAdLoader(context)
            // The adapter's listener class implements the Yandex interstitial listener interface,
            // which is why it can be passed here as it is.
            loader.setAdLoadListener(adLoadListener)
            loader.loadAd(adRequestConfiguration)
        }

        override fun loadRewardedVideo(
            context: Context,
            adRequestConfiguration: AdRequestConfiguration,
            adLoadListener: RewardedVideoAdLoadListener
        ) {
            val loader = RewardedAdLoader(context)
            loader.setAdLoadListener(adLoadListener)
            loader.loadAd(adRequestConfiguration)
        }

        override fun loadNative(
            context: Context,
            nativeAdRequestConfiguration: NativeAdRequestConfiguration,
            adLoadListener: NativeAdLoadListener
        ) {
            val loader = NativeAdLoader(context)
            // Native loaders take their listener through setNativeAdLoadListener, not
            // setAdLoadListener.
            loader.setNativeAdLoadListener(adLoadListener)
            loader.loadAd(nativeAdRequestConfiguration)
        }
    }
}
