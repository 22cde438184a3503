/*
 * Stand-in for the Appodeal SDK (the host that loads ad adapters): the SDK's own settings for a
 * native request, of which the adapter reads none.
 */
package com.appodeal.ads.unified

interface UnifiedNativeParams
