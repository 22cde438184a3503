/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service): how each stand-in loader answers. The
 * answer comes on the main thread: the ad for a non-empty ad unit id, else a load error.
 */
package com.yandex.mobile.ads.common

import android.os.Handler
import android.os.Looper

internal fun <Ad> answerLoad(adUnitId: String, ad: () -> Ad, loaded: (Ad) -> Unit, failed: (AdRequestError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        if (adUnitId.isEmpty()) {
            failed(AdRequestError(2, "Invalid request: the ad unit id is empty"))
        } else {
            loaded(ad())
        }
    }
}
