/*
 * Stand-in for the Appodeal SDK (the host that loads ad adapters): the base of a native ad
 * adapter, which the SDK creates, asks to load and destroys.
 */
package com.appodeal.ads.unified

import com.appodeal.ads.modules.common.internal.context.ContextProvider

abstract class UnifiedNative<NetworkRequestParams> {
    abstract fun load(
        contextProvider: ContextProvider,
        params: UnifiedNativeParams,
        networkParams: NetworkRequestParams,
        callback: UnifiedNativeCallback
    )

    abstract fun onDestroy()
}
