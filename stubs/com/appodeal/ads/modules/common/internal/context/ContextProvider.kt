/*
 * Stand-in for the Appodeal SDK (the host that loads ad adapters): gives an adapter the app's
 * context.
 */
package com.appodeal.ads.modules.common.internal.context

import android.content.Context

interface ContextProvider {
    val applicationContext: Context
}
