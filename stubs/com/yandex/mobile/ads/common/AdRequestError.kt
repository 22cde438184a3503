/*
 * Stand-in for the Yandex Mobile Ads SDK (an ad service): why a load failed.
 */
package com.yandex.mobile.ads.common

class AdRequestError(val code: Int, val description: String)
