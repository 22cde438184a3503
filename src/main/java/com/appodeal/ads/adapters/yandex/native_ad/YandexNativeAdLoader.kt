/*
 * Loads native ads through the Yandex mobile ads SDK for the Appodeal unified native flow. load
 * turns the network params into a NativeAdRequestConfiguration and passes it, with the application
 * context and a NativeAdLoadListener wrapping the callback, to loadNative. All three
 * YandexAdLoader methods forward to one loader, made once per instance by
 * YandexAdLoaderFactory.create(). onDestroy releases nothing.
 */
package com.appodeal.ads.adapters.yandex.native_ad

import android.content.Context
import android.location.Location
import com.appodeal.ads.adapters.yandex.YandexAdLoader
import com.appodeal.ads.adapters.yandex.YandexAdLoaderFactory
import com.appodeal.ads.adapters.yandex.YandexNetworkParams
import com.appodeal.ads.adapters.yandex.interstitial.InterstitialAdLoadListener
import com.appodeal.ads.adapters.yandex.rewarded_video.RewardedVideoAdLoadListener
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.unified.UnifiedNative
import com.appodeal.ads.unified.UnifiedNativeCallback
import com.appodeal.ads.unified.UnifiedNativeParams
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration

/**
 * Serves both as the unified native ad for the mediation layer and as a YandexAdLoader, so native,
 * interstitial and rewarded requests can all be routed through one object.
 */
internal class YandexNativeAdLoader : UnifiedNative<YandexNetworkParams>(), YandexAdLoader {
    /**
     * Created when the instance is constructed and shared by every load call made on this
     * instance.
     */
    private val adapter = YandexAdLoaderFactory.create()

    override fun load(
        contextProvider: ContextProvider,
        params: UnifiedNativeParams,
        networkParams: YandexNetworkParams,
        callback: UnifiedNativeCallback
    ) {
        val applicationContext = contextProvider.applicationContext
        val builder = NativeAdRequestConfiguration.Builder(networkParams.adUnitId)
        // Asks the SDK to fetch the ad's images itself instead of leaving that to the app.
        builder.setShouldLoadImagesAutomatically(true)
        val location: Location? = networkParams.location
        // Location and parameters are set only when present, so a null value leaves the builder's
        // default in place.
        if (location != null) {
            builder.setLocation(location)
        }
        val parameters: Map<String, String>? = networkParams.parameters
        if (parameters != null) {
            builder.setParameters(parameters)
        }
        val configuration = builder.build()
        // Goes through this class's own loadNative override, so native requests reach the shared
        // adapter by the same path as the other formats.
        loadNative(
            applicationContext,
            configuration,
            NativeAdLoadListener(callback)
        )
    }

    override fun loadInterstitial(
        context: Context,
        adRequestConfiguration: AdRequestConfiguration,
        adLoadListener: InterstitialAdLoadListener
    ) = adapter.loadInterstitial(
        context,
        adRequestConfiguration,
        adLoadListener
    )

    override fun loadRewardedVideo(
        context: Context,
        adRequestConfiguration: AdRequestConfiguration,
        adLoadListener: RewardedVideoAdLoadListener
    ) = adapter.loadRewardedVideo(
        context,
        adRequestConfiguration,
        adLoadListener
    )

    override fun loadNative(
        context: Context,
        nativeAdRequestConfiguration: NativeAdRequestConfiguration,
        adLoadListener: NativeAdLoadListener
    ) = adapter.loadNative(
        context,
        nativeAdRequestConfiguration,
        adLoadListener
    )

    /**
     * The adapter field is not cleared or released here.
     */
    override fun onDestroy() {
        // no op
    }
}
