package com.appodeal.ads.adapters.yandex.native_ad

import com.appodeal.ads.unified.UnifiedNativeCallback
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.nativeads.NativeAd

/**
 * Hands the Yandex SDK's native load result on to the Appodeal callback.
 */
internal class NativeAdLoadListener(
    private val callback: UnifiedNativeCallback
) : com.yandex.mobile.ads.nativeads.NativeAdLoadListener {
    override fun onAdLoaded(nativeAd: NativeAd) = callback.onAdLoaded(nativeAd)

    override fun onAdFailedToLoad(error: AdRequestError) = callback.onAdLoadFailed(error.description)
}
