/*
 * Declares one load call per ad format. Each takes the Android context, that format's Yandex
 * request configuration and the adapter's listener, which later carries the Yandex SDK's answer to
 * the Appodeal callback, so none of the calls returns a result.
 */
package com.appodeal.ads.adapters.yandex

import android.content.Context
import com.appodeal.ads.adapters.yandex.interstitial.InterstitialAdLoadListener
import com.appodeal.ads.adapters.yandex.native_ad.NativeAdLoadListener
import com.appodeal.ads.adapters.yandex.rewarded_video.RewardedVideoAdLoadListener
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration

/**
 * Loads each ad format through the Yandex SDK; the listener hands the result to Appodeal.
 */
internal interface YandexAdLoader {
    fun loadInterstitial(
        context: Context,
        adRequestConfiguration: AdRequestConfiguration,
        adLoadListener: InterstitialAdLoadListener
    )

    fun loadRewardedVideo(
        context: Context,
        adRequestConfiguration: AdRequestConfiguration,
        adLoadListener: RewardedVideoAdLoadListener
    )

    /**
     * Native requests take NativeAdRequestConfiguration rather than AdRequestConfiguration.
     */
    fun loadNative(
        context: Context,
        nativeAdRequestConfiguration: NativeAdRequestConfiguration,
        adLoadListener: NativeAdLoadListener
    )
}
