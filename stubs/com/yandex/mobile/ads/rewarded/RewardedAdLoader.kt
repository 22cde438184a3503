/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service): the rewarded ad loader, its listener
 * and the loaded ad.
 */
package com.yandex.mobile.ads.rewarded

import android.content.Context
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.answerLoad

class RewardedAd(val adUnitId: String) {
    override fun toString() = "RewardedAd(adUnitId=$adUnitId)"
}

interface RewardedAdLoadListener {
    fun onAdLoaded(rewardedAd: RewardedAd)

    fun onAdFailedToLoad(error: AdRequestError)
}

class RewardedAdLoader(private val context: Context) {
    private var listener: RewardedAdLoadListener? = null

    fun setAdLoadListener(listener: RewardedAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: AdRequestConfiguration) = answerLoad(
        configuration.adUnitId,
        { RewardedAd(configuration.adUnitId) },
        { listener?.onAdLoaded(it) },
        { listener?.onAdFailedToLoad(it) }
    )
}
