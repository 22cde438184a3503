/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service): a native ad request and its builder.
 */
package com.yandex.mobile.ads.nativeads

import android.location.Location

class NativeAdRequestConfiguration private constructor(
    val adUnitId: String,
    val shouldLoadImagesAutomatically: Boolean,
    val location: Location?,
    val parameters: Map<String, String>?
) {
    class Builder(private val adUnitId: String) {
        private var shouldLoadImagesAutomatically = false
        private var location: Location? = null
        private var parameters: Map<String, String>? = null

        fun setShouldLoadImagesAutomatically(value: Boolean) = apply { shouldLoadImagesAutomatically = value }

        fun setLocation(value: Location) = apply { location = value }

        fun setParameters(value: Map<String, String>) = apply { parameters = value }

        fun build() = NativeAdRequestConfiguration(adUnitId, shouldLoadImagesAutomatically, location, parameters)
    }
}
