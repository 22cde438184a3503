/*
 * Plays the Appodeal SDK's part: creates the adapter, asks it for a native ad (once with an empty
 * ad unit id), an interstitial and a rewarded ad, prints what each callback receives and destroys
 * the adapter.
 * Run: mvn test -Dtest=YandexAdapterExample
 */
package com.appodeal.ads.adapters.yandex

import android.content.Context
import android.location.Location
import android.os.Looper
import com.appodeal.ads.adapters.yandex.interstitial.InterstitialAdLoadListener
import com.appodeal.ads.adapters.yandex.native_ad.YandexNativeAdLoader
import com.appodeal.ads.adapters.yandex.rewarded_video.RewardedVideoAdLoadListener
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.unified.UnifiedInterstitialCallback
import com.appodeal.ads.unified.UnifiedNativeCallback
import com.appodeal.ads.unified.UnifiedNativeParams
import com.appodeal.ads.unified.UnifiedRewardedCallback
import com.yandex.mobile.ads.common.AdRequestConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YandexAdapterExample {

    /** Every callback keeps what it receives as one line, in order. */
    class Received : UnifiedNativeCallback, UnifiedInterstitialCallback, UnifiedRewardedCallback {
        val lines = mutableListOf<String>()

        override fun onAdLoaded(nativeAd: Any) = keep("loaded $nativeAd")

        override fun onAdLoadFailed(description: String) = keep("failed: $description")

        private fun keep(line: String) {
            lines.add(line)
            println(line)
        }
    }

    companion object {
        val contextProvider = object : ContextProvider {
            override val applicationContext: Context
                get() = RuntimeEnvironment.getApplication()
        }
        val params = object : UnifiedNativeParams {}

        fun location() = Location("gps").apply {
            latitude = 55.75
            longitude = 37.62
        }

        /** Runs the main looper, where the Yandex SDK answers. */
        fun runEvents() = shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun main() {
        val loader = YandexNativeAdLoader()
        val received = Received()
        loader.load(contextProvider, params, YandexNetworkParams("R-M-1234567-1", location(), mapOf("age" to "25")), received)
        loader.load(contextProvider, params, YandexNetworkParams("", null, null), received)
        val context = contextProvider.applicationContext
        loader.loadInterstitial(context, AdRequestConfiguration.Builder("R-M-1234567-2").build(), InterstitialAdLoadListener(received))
        loader.loadRewardedVideo(context, AdRequestConfiguration.Builder("R-M-1234567-3").build(), RewardedVideoAdLoadListener(received))
        runEvents()
        loader.onDestroy()
    }
}
