/*
 * Loads native ads for ad unit ids, keeps at most one loaded ad per id and reports per-id events
 * plus batch summaries. preloadAll starts a batch and sets totalToLoad. Every load, whether from
 * preloadAll or preloadOne, ends in checkFinish, which counts completions against that total and
 * then fires the summary callbacks and flushes the collected paid events. adStates and
 * preloadedAds together decide which ids a later call skips, and resetAllStates or clearAll empty
 * the cache so every id can be requested again.
 */
package com.zalnevik.aar.ads.core.load

import android.content.Context
import android.util.Log
import com.zalnevik.aar.ads.model.AdState
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.zalnevik.aar.ads.model.NativeAdsInfo
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

class AdPreloader(
    private val onLoaded: (String) -> Unit,
    internal val onFailed: (String, String) -> Unit,
    internal val onClicked: ((String) -> Unit)? = null,
    internal val onOpened: ((String) -> Unit)? = null,
    private val onClosed: ((String) -> Unit)? = null,
    private val onPaid: ((NativeAdsInfo) -> Unit)? = null,
    private val onAdDisplayable: (() -> Unit)? = null,
    private val onAllFailed: (() -> Unit)? = null,
    private val onAllSuccess: (() -> Unit)? = null,
    private val onAllPaid: ((Array<NativeAdsInfo>) -> Unit)? = null,
    private val onFullScreenDisplayed: (() -> Unit)? = null,
    private val onFullScreenClosed: (() -> Unit)? = null
) {
    /**
     * Keyed by ad unit id. resetAllStates keeps the keys but marks them FAILED, while clearAll
     * drops them.
     */
    val adStates = mutableMapOf<String, AdState>()
    val preloadedAds = mutableMapOf<String, NativeAd>()

    private val paidInfos = mutableListOf<NativeAdsInfo>()

    private var loadedCount = 0
    private var finishedCount = 0
    private var totalToLoad = 0

    fun notifyFullScreenDisplayed() {
        onFullScreenDisplayed?.invoke()
    }
    fun notifyFullScreenClosed() {
        // The reset runs before the listener, so the listener already sees an empty cache with
        // every id marked FAILED.
        resetAllStates() // ✅ 关闭后重置所有广告状态
        onFullScreenClosed?.invoke()
    }

    fun preloadOne(context: Context, adUnit: String) {
        // This path does not reset the batch counters, so its completion counts toward the total
        // of the last preloadAll.
        if (adStates[adUnit] == AdState.LOADING || adUnit in preloadedAds) return
        adStates[adUnit] = AdState.LOADING
        loadAd(context, adUnit) { ad ->
            preloadedAds[adUnit]?.destroy() // ✅ 防止重复
            preloadedAds[adUnit] = ad
        }
    }

    fun preloadAll(context: Context, config: AndroidNAConfig) {
        loadedCount = 0
        finishedCount = 0
        paidInfos.clear()

        // LOADING ids and ids with a cached ad are skipped. The others are requested, including a
        // LOADED id whose ad was shown and removed.
        val idsToLoad = config.adUnitIds.filter { id ->
            adStates[id] != AdState.LOADING && id !in preloadedAds
        }

        Log.d("AdPreloader", "🟢 preloadAll: idsToLoad=$idsToLoad")


        totalToLoad = idsToLoad.size
        // With nothing to request, the summary is judged from the cache alone: for ids [a, b, c],
        // three cached ads give onAllSuccess, one or two give onAdDisplayable, and none gives
        // onAllFailed.
        if (totalToLoad == 0) {
            if (preloadedAds.isEmpty()) {
                onAllFailed?.invoke()
            } else if (preloadedAds.size == config.adUnitIds.size) {
                onAllSuccess?.invoke()
            } else {
                onAdDisplayable?.invoke()
            }
            if (paidInfos.isNotEmpty()) {
                onAllPaid?.invoke(paidInfos.toTypedArray())
                paidInfos.clear()
            }
            return
        }

        idsToLoad.forEach { adUnit ->
            adStates[adUnit] = AdState.LOADING
            loadAd(context, adUnit) { ad ->
                preloadedAds[adUnit]?.destroy()
                preloadedAds[adUnit] = ad
            }
        }
    }


    internal fun loadAd(context: Context, adUnit: String, onSuccess: (NativeAd) -> Unit) {
        Log.d("AdPreloader", "▶️ Start loading ad: $adUnit")  // ✅ 日志1：开始加载

        val adLoader = AdLoader.Builder(context, adUnit)
            .forNativeAd { nativeAd ->
                Log.d("AdPreloader", "✅ NativeAd loaded for $adUnit")  // ✅ 日志2：广告加载成功
                onLoaded(adUnit)
                loadedCount++
                adStates[adUnit] = AdState.LOADED

                nativeAd.setOnPaidEventListener { adValue ->
                    val info = NativeAdsInfo(
                        adUnit = adUnit,
                        valueMicros = adValue.valueMicros,
                        currencyCode = adValue.currencyCode,
                        precisionType = adValue.precisionType,
                        mediationAdapter = nativeAd.responseInfo?.mediationAdapterClassName ?: "unknown"
                    )
                    // Paid events are buffered until a batch finishes. Events arriving later wait
                    // for the next flush, and preloadAll clears them when a new batch starts.
                    paidInfos.add(info)
                    Log.d("AdPreloader", "💰 onPaid event for $adUnit, value=${adValue.valueMicros}")
                    onPaid?.invoke(info)
                }

                Log.d("AdPreloader", "🚀 Calling onSuccess(nativeAd) for $adUnit")
                // The ad is stored before checkFinish, so the summary callbacks already find it in
                // preloadedAds.
                onSuccess(nativeAd)

                checkFinish()
            }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    adStates[adUnit] = AdState.FAILED
                    onFailed(adUnit, error.message)
                    // A failure also counts as a finished load, so a batch completes even when
                    // every request fails.
                    checkFinish()
                }

                override fun onAdClicked() {
                    onClicked?.invoke(adUnit)
                }

                override fun onAdOpened() {
                    onOpened?.invoke(adUnit)
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }


    /** 全部加载完毕后统一回调 */
    internal fun checkFinish() {
        // The check uses >=, so any completion after the total is reached fires the summary again.
        // With totalToLoad 3: 2 loaded and 1 failed gives only onAdDisplayable, 3 loaded gives
        // onAllSuccess and onAdDisplayable, and 0 loaded gives only onAllFailed.
        finishedCount++
        if (finishedCount >= totalToLoad) {
            if (loadedCount == totalToLoad) onAllSuccess?.invoke()
            else if (loadedCount == 0) onAllFailed?.invoke()
            if (loadedCount > 0) onAdDisplayable?.invoke()
            if (paidInfos.isNotEmpty()) {
                onAllPaid?.invoke(paidInfos.toTypedArray())
                paidInfos.clear()
            }
        }
    }

    fun resetAllStates() {
        Log.d("AdPreloader", "⚡ resetAllStates() called. Keys=${adStates.keys}, preloadedAds=${preloadedAds.keys}")
        adStates.keys.forEach { adStates[it] = AdState.FAILED } // ✅ 失败状态
        // With the states set to FAILED and no cache entry left, the next preloadAll requests all
        // these ids again.
        preloadedAds.values.forEach { it.destroy() }
        preloadedAds.clear()
        Log.d("AdPreloader", "✅ resetAllStates() finished. Keys now=${adStates.keys}, preloadedAds=${preloadedAds.keys}")
    }

    fun clearAll() {
        preloadedAds.values.forEach { it.destroy() }
        preloadedAds.clear()
        adStates.clear()
    }
}
