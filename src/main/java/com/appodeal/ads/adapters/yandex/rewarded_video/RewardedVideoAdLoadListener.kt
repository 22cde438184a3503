/*
 * Adapts the Yandex SDK's rewarded load callbacks to Appodeal's UnifiedRewardedCallback.
 */
package com.appodeal.ads.adapters.yandex.rewarded_video

import com.appodeal.ads.unified.UnifiedRewardedCallback
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener

/**
 * Hands the Yandex SDK's rewarded load result on to the Appodeal callback.
 */
internal class RewardedVideoAdLoadListener(
    private val callback: UnifiedRewardedCallback
) : RewardedAdLoadListener {
    override fun onAdLoaded(rewardedAd: RewardedAd) = callback.onAdLoaded(rewardedAd)

    /**
     * Only the description is passed on. For a request with an empty ad unit id the tests expect
     * "Invalid request: the ad unit id is empty".
     */
    override fun onAdFailedToLoad(error: AdRequestError) = callback.onAdLoadFailed(error.description)
}
