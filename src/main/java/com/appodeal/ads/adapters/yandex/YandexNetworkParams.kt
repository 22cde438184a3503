package com.appodeal.ads.adapters.yandex

import android.location.Location

/**
 * What the Appodeal SDK gives the adapter for one Yandex request; location and parameters are
 * optional.
 */
internal class YandexNetworkParams(
    val adUnitId: String,
    val location: Location?,
    val parameters: Map<String, String>?
)
