/*
 * Declares the events that one alias sends back to the game: per ad unit, per preload batch, for
 * paid impressions, and for full-screen, overlay and banner changes. AdsManager relays each event
 * to the listener that is registered for the alias at that moment.
 */
package com.zalnevik.aar.ads.callback

import com.zalnevik.aar.ads.model.NativeAdsInfo

/** The events of one alias, sent back to the game. */
interface AdCallbackListener {
    fun onAdLoaded(adUnit: String)
    fun onAdFailedToLoad(adUnit: String, error: String)
    fun onAdOpened(adUnit: String)
    fun onAdClosed(adUnit: String)
    fun onAdClicked(adUnit: String)
    fun onAdDisplayed(adUnit: String)
    fun onPaidAdImpressionEvent(info: NativeAdsInfo)
    /**
     * The tests see it after a single load and after any batch with at least one loaded ad, but
     * not after a batch where every ad failed.
     */
    fun onAdDisplayable()
    fun onAllAdsFailed()
    fun onAllAdsSuccess()
    fun onAllPaidAdImpressionEvent(infos: Array<NativeAdsInfo>)
    fun onAdFullScreenDisplayed()
    fun onAdFullScreenClosed()
    fun onAdOverlayDisplayed()
    fun onAdOverlayClosed()
    fun onBannerCollapsed()
    // The ad inspector's result, which only the bridge reports, so AdsManager's listeners skip it.
    fun onAdInspectorOpened(result: String) {}
    fun onAdInspectorFailed(error: String) {}
}
