/*
 * Checks that YandexNativeAdLoader passes each format's request to the Yandex SDK and hands its
 * answer to the Appodeal callback. It borrows the example's context provider, params, location and
 * main-looper runner. Each test issues its loads first, runs the main looper once and only then
 * asserts, since that is where the answers arrive. Successes and failures are both checked: an
 * empty ad unit id comes back through onAdLoadFailed with the SDK's description.
 */
package com.appodeal.ads.adapters.yandex

import com.appodeal.ads.adapters.yandex.YandexAdapterExample.Companion.contextProvider
import com.appodeal.ads.adapters.yandex.YandexAdapterExample.Companion.location
import com.appodeal.ads.adapters.yandex.YandexAdapterExample.Companion.params
import com.appodeal.ads.adapters.yandex.YandexAdapterExample.Companion.runEvents
import com.appodeal.ads.adapters.yandex.interstitial.InterstitialAdLoadListener
import com.appodeal.ads.adapters.yandex.native_ad.YandexNativeAdLoader
import com.appodeal.ads.adapters.yandex.rewarded_video.RewardedVideoAdLoadListener
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.nativeads.NativeAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YandexNativeAdLoaderTest {

    @Test
    fun nativeLoadHandsTheAdWithTheRequestToTheCallback() {
        var loaded: Any? = null
        val callback = object : com.appodeal.ads.unified.UnifiedNativeCallback {
            override fun onAdLoaded(nativeAd: Any) {
                loaded = nativeAd
            }

            // A failed load throws AssertionError from the callback, so the test fails instead of
            // leaving loaded null.
            override fun onAdLoadFailed(description: String) = throw AssertionError(description)
        }
        val location = location()
        YandexNativeAdLoader().load(contextProvider, params, YandexNetworkParams("R-M-1", location, mapOf("age" to "25")), callback)
        runEvents()
        // The cast fails unless a Yandex NativeAd arrived, and the fields below show that the
        // request's ad unit id, location and parameters travelled with it.
        val ad = loaded as NativeAd
        assertEquals("R-M-1", ad.adUnitId)
        assertTrue(ad.imagesLoaded)
        assertEquals(location, ad.location)
        assertEquals(mapOf("age" to "25"), ad.parameters)
    }

    @Test
    fun nativeLoadWithoutLocationOrParametersAndAnEmptyIdReportsTheLoadError() {
        val received = YandexAdapterExample.Received()
        val loader = YandexNativeAdLoader()
        loader.load(contextProvider, params, YandexNetworkParams("R-M-2", null, null), received)
        // Both loads go out before the looper runs, and the expected list shows their answers
        // arrive in request order, with the success first.
        loader.load(contextProvider, params, YandexNetworkParams("", null, null), received)
        runEvents()
        assertEquals(
            listOf(
                "loaded NativeAd(adUnitId=R-M-2, imagesLoaded=true, location=null, parameters=null)",
                "failed: Invalid request: the ad unit id is empty"
            ),
            received.lines
        )
    }

    @Test
    fun interstitialAndRewardedLoadsReachTheirCallbacks() {
        val received = YandexAdapterExample.Received()
        val loader = YandexNativeAdLoader()
        val context = contextProvider.applicationContext
        loader.loadInterstitial(context, AdRequestConfiguration.Builder("R-M-3").build(), InterstitialAdLoadListener(received))
        // An empty id on the rewarded path checks that its failure, like the native one, carries
        // the SDK's description.
        loader.loadRewardedVideo(context, AdRequestConfiguration.Builder("").build(), RewardedVideoAdLoadListener(received))
        runEvents()
        assertEquals(
            listOf("loaded InterstitialAd(adUnitId=R-M-3)", "failed: Invalid request: the ad unit id is empty"),
            received.lines
        )
    }
}
