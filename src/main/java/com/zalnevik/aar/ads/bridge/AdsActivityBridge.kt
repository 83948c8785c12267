/*
 * Connects a caller, identified by string aliases, to the native-ad layer through static entry
 * points. Per-alias state lives in five maps: two ready flags, two status flags, and a callback.
 * createInstance parses the JSON config into AdsManager and then runs initAds, which registers a
 * listener that sets the ready flags and forwards each event as an (event name, string payload)
 * pair. setUnityCallback turns those pairs back into typed AdCallbackListener calls, so it must be
 * called before any event is delivered. Preload methods reset the ready flags, show methods check
 * the network and then start an activity or call AdsManager, and clear drops everything for an
 * alias.
 */
package com.zalnevik.aar.ads.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zalnevik.aar.R
import com.zalnevik.aar.ads.callback.AdCallbackListener
import com.zalnevik.aar.ads.core.AdsManager
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.zalnevik.aar.ads.model.Environment
import com.zalnevik.aar.ads.model.NativeAdsInfo
import com.zalnevik.aar.ui.feature.nativeads.fullscreen.multiple.MultipleNativeAdsFullScreenActivity
import com.zalnevik.aar.ui.feature.nativeads.fullscreen.sequence.SequenceNativeAdsActivity
import com.zalnevik.aar.ui.feature.nativeads.fullscreen.single.SingleNativeAdFullScreenActivity
import com.zalnevik.aar.ui.feature.nativeads.fullscreen.singletransparent.SingleTransparentNativeAdFullScreenActivity
import com.zalnevik.aar.utils.Logger
import com.zalnevik.aar.utils.NetworkUtils
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.gson.Gson

@Suppress("unused")
object AdsActivityBridge {

    /**
     * Defaults to RELEASE. DEBUG makes isReady and isReadyAll answer true without looking at the
     * maps, and STAGING makes initAds register test devices. Any other value only reads the maps.
     */
    @JvmStatic
    var environment: Environment = Environment.RELEASE

    @JvmStatic
    fun setEnvironment(env: String) {
        // The name is uppercased before lookup, so "staging" selects STAGING. An unknown name such
        // as "prod" makes valueOf throw IllegalArgumentException, which is caught here and falls
        // back to RELEASE instead of keeping the previous value.
        environment = try {
            Environment.valueOf(env.uppercase())
        } catch (e: Exception) {
            Environment.RELEASE
        }
        Logger.d("AdsBridge", "🌍 Environment set to $environment")
    }

    private fun isDebug() = environment == Environment.DEBUG
    private fun isStaging() = environment == Environment.STAGING

    /**
     * Single-ad readiness per alias. It is set true by the listener's onAdDisplayable or by
     * markIsReady, and removed by resetReady and clear. A missing key reads as false in isReady.
     */
    private val readyMap = mutableMapOf<String, Boolean>()
    /**
     * All-ads readiness per alias, following the same rules as readyMap but set by onAllAdsSuccess
     * or markAllReady.
     */
    private val readyAllMap = mutableMapOf<String, Boolean>()
    /**
     * Maps an alias to a function of (event name, payload string). setUnityCallback fills it; the
     * initAds listener and openAdInspector read it, and clear removes it.
     */
    private val unityCallbacks = mutableMapOf<String, (String, String) -> Unit>()
    /**
     * Only setOverlayOrBannerStatus writes this and only isOverlayOrBannerShowing reads it. The
     * overlay events in initAds do not change it, so it holds just what callers report.
     */
    private val overlayStatusMap = mutableMapOf<String, Boolean>()
    /**
     * Same pattern as overlayStatusMap: only the two banner-collapse accessors touch it, and
     * hideBannerCollapsed leaves it unchanged.
     */
    private val bannerCollapseMap = mutableMapOf<String, Boolean>()

    // --- Status Getter / Setter ---
    @JvmStatic
    fun setBannerCollapse(alias: String, enableCollapse: Boolean) {
        bannerCollapseMap[alias] = enableCollapse
    }

    @JvmStatic
    fun isBannerCollapseEnabled(alias: String): Boolean {
        // An alias that was never set reads as false, which is the same answer as after clear.
        return bannerCollapseMap[alias] ?: false
    }

    @JvmStatic
    fun isOverlayOrBannerShowing(alias: String): Boolean {
        // An alias with no reported status counts as not showing.
        return overlayStatusMap[alias] ?: false
    }

    @JvmStatic
    fun setOverlayOrBannerStatus(alias: String, isShowing: Boolean) {
        overlayStatusMap[alias] = isShowing
    }

    // --- Ready checks ---
    @JvmStatic
    fun isReady(alias: String): Boolean = when (environment) {
        // Outside DEBUG the result is the stored flag. It turns true after onAdDisplayable or
        // markIsReady, and false again once preloadOneAd or preloadAllAds calls resetReady.
        Environment.DEBUG -> true// In DEBUG, showing is allowed right away
        else -> readyMap[alias] ?: false
    }

    @JvmStatic
    fun isReadyAll(alias: String): Boolean = when (environment) {
        // Only onAllAdsSuccess or markAllReady make this true outside DEBUG. A single displayable
        // ad does not.
        Environment.DEBUG -> true// In DEBUG, showing is allowed right away

        else -> readyAllMap[alias] ?: false
    }

    // --- Initialize flow ---
    @JvmStatic
    fun createInstance(activity: Activity, alias: String, jsonConfig: String) {
        // The config is handed to AdsManager before the listener is registered. If the JSON fails
        // to parse, setConfigFromUnity only logs, AdsManager.setConfig is skipped, and initAds
        // still runs.
        setConfigFromUnity(activity, alias, jsonConfig)
        initAds(activity, alias)
        Logger.d("AdsBridge", "✅ Instance created & preloaded for alias=$alias")
    }

    @JvmStatic
    fun initAds(activity: Activity, alias: String) {
        // MobileAds.initialize runs on every initAds call, so once per alias. Its completion
        // lambda only logs the adapter status.
        MobileAds.initialize(activity) { Logger.d("AdsInit", "SDK initialized: $it") }
        if (isStaging()) {
            // Three device IDs are read from string resources and registered as test devices. The
            // request configuration is global to MobileAds, so it applies to every alias, not just
            // this one.
            val testDeviceIds = listOf(
                activity.getString(R.string.REDMI_NOTE_12_TURBO),
                activity.getString(R.string.ZTE_BLADE_A55),
                activity.getString(R.string.EMU_SAMSUNG)
            )
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            MobileAds.setRequestConfiguration(configuration)
            Logger.d("AdsInit", "✅ Mobile Init test devices: $testDeviceIds")
        }
        // Register an internal listener that forwards events to the Unity callback of this alias
        AdsManager.setAdCallbackListener(alias, object : AdCallbackListener {

            override fun onAdLoaded(adUnit: String) {
                // Every forward uses ?.invoke, so events for an alias before setUnityCallback are
                // dropped silently.
                unityCallbacks[alias]?.invoke("onAdLoaded", adUnit)
            }

            // Unit and error are joined with '|' into one payload. setUnityCallback splits at the
            // first '|', so "unitA|timeout" becomes onAdFailedToLoad("unitA", "timeout").
            override fun onAdFailedToLoad(adUnit: String, error: String) {
                unityCallbacks[alias]?.invoke("onAdFailedToLoad", "$adUnit|$error")
            }

            override fun onAdOpened(adUnit: String) {
                unityCallbacks[alias]?.invoke("onAdOpened", adUnit)
            }

            override fun onAdClosed(adUnit: String) {
                unityCallbacks[alias]?.invoke("onAdClosed", adUnit)
            }

            override fun onAdClicked(adUnit: String) {
                unityCallbacks[alias]?.invoke("onAdClicked", adUnit)
            }

            override fun onAdDisplayed(adUnit: String) {
                unityCallbacks[alias]?.invoke("onAdDisplayed", adUnit)
            }

            override fun onPaidAdImpressionEvent(info: NativeAdsInfo) {
                // A fresh Gson serialises the info to JSON. setUnityCallback decodes it back into
                // NativeAdsInfo with default Gson, so the fields round-trip by name.
                val json = Gson().toJson(info)
                unityCallbacks[alias]?.invoke("onPaidAdImpressionEvent", json)
            }

            override fun onAdDisplayable() {
                Logger.d("AdsBridge", "onAdDisplayable called for alias=$alias, readyMap=${readyMap[alias]}")// Sets the flag so a manual single show works as soon as one ad is ready
                readyMap[alias] = true
                // From here on, the aggregate, fullscreen, overlay and banner events carry the
                // alias as payload rather than an ad unit. The receiving callbacks ignore that
                // payload.
                unityCallbacks[alias]?.invoke("onAdDisplayable", alias)
            }

            // A failure does not clear readyMap or readyAllMap. Flags set by earlier successes
            // stay until resetReady or clear.
            override fun onAllAdsFailed() {
                unityCallbacks[alias]?.invoke("onAllAdsFailed", alias)
            }

            override fun onAllAdsSuccess() {
                Logger.d("AdsBridge", "onAllAdsSuccess called for alias=$alias, readyAllMap=${readyAllMap[alias]}")
                // Sets the flag so a manual show of all ads works once enough ads are ready
                readyAllMap[alias] = true
                unityCallbacks[alias]?.invoke("onAllAdsSuccess", alias)
            }

            override fun onAllPaidAdImpressionEvent(infos: Array<NativeAdsInfo>) {
                // The whole array becomes one JSON string and is decoded as Array<NativeAdsInfo>
                // on the other side.
                val json = Gson().toJson(infos)
                unityCallbacks[alias]?.invoke("onAllPaidAdImpressionEvent", json)
            }

            override fun onAdFullScreenDisplayed() {
                unityCallbacks[alias]?.invoke("onAdFullScreenDisplayed", alias)
            }

            override fun onAdFullScreenClosed() {
                unityCallbacks[alias]?.invoke("onAdFullScreenClosed", alias)
            }

            // Overlay and banner events are only forwarded. They do not update overlayStatusMap or
            // bannerCollapseMap.
            override fun onAdOverlayDisplayed() {
                unityCallbacks[alias]?.invoke("onAdOverlayDisplayed", alias)
            }

            override fun onAdOverlayClosed() {
                unityCallbacks[alias]?.invoke("onAdOverlayClosed", alias)
            }

            override fun onBannerCollapsed() {
                unityCallbacks[alias]?.invoke("onBannerCollapsed", alias)
            }
        })

        Logger.d("AdsBridge", "✅ initAds done for alias=$alias")
    }

    // --- Unity callback registration ---
    @JvmStatic
    fun setUnityCallback(alias: String, callback: AdCallbackListener) {
        // Stored as the alias's Unity callback, which the listener of initAds and the ad inspector
        // forward to by event name, so that listener stays and keeps setting the ready flags.
        unityCallbacks[alias] = { event, data ->
            when (event) {
                "onAdLoaded" -> callback.onAdLoaded(data)
                "onAdFailedToLoad" -> callback.onAdFailedToLoad(data.substringBefore('|'), data.substringAfter('|'))
                "onAdOpened" -> callback.onAdOpened(data)
                "onAdClosed" -> callback.onAdClosed(data)
                "onAdClicked" -> callback.onAdClicked(data)
                "onAdDisplayed" -> callback.onAdDisplayed(data)
                "onPaidAdImpressionEvent" -> callback.onPaidAdImpressionEvent(Gson().fromJson(data, NativeAdsInfo::class.java))
                "onAdDisplayable" -> callback.onAdDisplayable()
                "onAllAdsFailed" -> callback.onAllAdsFailed()
                "onAllAdsSuccess" -> callback.onAllAdsSuccess()
                "onAllPaidAdImpressionEvent" -> callback.onAllPaidAdImpressionEvent(Gson().fromJson(data, Array<NativeAdsInfo>::class.java))
                "onAdFullScreenDisplayed" -> callback.onAdFullScreenDisplayed()
                "onAdFullScreenClosed" -> callback.onAdFullScreenClosed()
                "onAdOverlayDisplayed" -> callback.onAdOverlayDisplayed()
                "onAdOverlayClosed" -> callback.onAdOverlayClosed()
                "onBannerCollapsed" -> callback.onBannerCollapsed()
                "onAdInspectorOpened" -> callback.onAdInspectorOpened(data)
                "onAdInspectorFailed" -> callback.onAdInspectorFailed(data)
            }
        }
        // A later call for the same alias overwrites the earlier callback, so only the newest one
        // receives events. Event names missing from the when are ignored without error.
        Logger.d("AdsBridge", "✅ Unity callback set for alias=$alias")
    }

    // --- Resolve layout name -> R.layout id ---
    @JvmStatic
    fun resolveLayout(context: Context, name: String, defaultLayout: Int = R.layout.fs_multi_01): Int {
        // The layout name is looked up at runtime against the app's package name.
        val pkg = context.packageName
        val id = context.resources.getIdentifier(name, "layout", pkg)
        // getIdentifier returns 0 when no layout has that name, so an unknown name such as
        // "fs_missing" gives defaultLayout. Without @JvmOverloads, Java callers must pass all
        // three arguments.
        return if (id != 0) id else defaultLayout
    }

    @JvmStatic
    fun setConfigFromUnity(activity: Activity, alias: String, json: String) {
        try {
            Logger.d("AdsBridge", "📦 Raw JSON from Unity for $alias = $json")
            // Malformed JSON throws here and lands in the catch below.
            val config = Gson().fromJson(json, AndroidNAConfig::class.java)
            AdsManager.setConfig(alias, config, activity)
            Logger.d("AdsBridge", "✅ Config set for alias=$alias: ids=${config.adUnitIds}")
        } catch (ex: Exception) {
            // Every failure is logged and swallowed, whether from parsing, reading adUnitIds, or
            // AdsManager.setConfig, so the caller gets no error back.
            Logger.e("AdsBridge", "❌ Failed to parse config for alias=$alias: ${ex.message}")
        }
    }

    // --- Mark ready from Unity if needed ---
    @JvmStatic
    fun markAllReady(alias: String) {
        // Sets the flag directly without any ad event and without invoking the alias's callback.
        readyAllMap[alias] = true
        Logger.d("AdsBridge", "🔥 markAllReady: readyAllMap[$alias]=${readyAllMap[alias]}")
    }

    @JvmStatic
    fun markIsReady(alias: String) {
        // Like markAllReady but for the single-ad flag, letting isReady pass before
        // onAdDisplayable has arrived.
        readyMap[alias] = true
        Logger.d("AdsBridge", "🔥 markIsReady: readyMap[$alias]=${readyMap[alias]}")
    }
    @JvmStatic
    fun resetReady(alias: String) {
        // Removing the keys has the same effect as setting them false, because both getters
        // default to false.
        readyAllMap.remove(alias)
        readyMap.remove(alias)
        Logger.d("AdsBridge", "♻ resetReady for alias=$alias")
    }

     // 1) Preload
    @JvmStatic
    fun preloadOneAd(alias: String, adUnitId: String, activity: Activity) {
        // Without a connection nothing happens, and the ready flags keep their previous values.
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet connection — skip preloadOneAd for $alias")
            return
        }
        // Both flags are cleared, not just readyMap, so isReadyAll also goes false until
        // onAllAdsSuccess fires again.
        resetReady(alias);
        AdsManager.preloadOne(alias, adUnitId, activity)
    }

    @JvmStatic
    fun preloadAllAds(alias: String, activity: Activity) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet connection — skip preloadAllAds for $alias")
            return
        }
        // Like preloadOneAd, this clears both flags before the new load starts.
        resetReady(alias);
        AdsManager.preloadMultipleNativeAds(alias, activity)
    }

    // 2) Fullscreen
    @JvmStatic
    fun showAllAdsAtSameTime(activity: Activity, alias: String, layout: String, duration: Int) {
        // No show method consults isReady or isReadyAll. The only gate here is the network check.
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showAllAdsAtSameTime for $alias")
            return
        }
        // The activity receives the alias and settings only through these extras. The layout goes
        // as a name string, not a resource id.
        val intent = Intent(activity, MultipleNativeAdsFullScreenActivity::class.java).apply {
            putExtra("mode", "all"); putExtra("alias", alias); putExtra("layout", layout); putExtra("duration", duration)
        }
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showSingleAd(activity: Activity, alias: String, layout: String, duration: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showSingleAd for $alias")
            return
        }
        // Uses mode "single", the same as showSingleAdTransparent. Only the target activity class
        // differs.
        val intent = Intent(activity, SingleNativeAdFullScreenActivity::class.java).apply {
            putExtra("mode", "single"); putExtra("alias", alias); putExtra("layout", layout); putExtra("duration", duration)
        }
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showSingleAdTransparent(activity: Activity, alias: String, layout: String, duration: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showSingleAdTransparent for $alias")
            return
        }
        val intent = Intent(activity, SingleTransparentNativeAdFullScreenActivity::class.java).apply {
            putExtra("mode", "single"); putExtra("alias", alias); putExtra("layout", layout); putExtra("duration", duration)
        }
        activity.startActivity(intent)
    }

    @JvmStatic
    fun showAdsInSequence(activity: Activity, alias: String, layout: String, durations: IntArray) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showAdsInSequence for $alias")
            return
        }
        val intent = Intent(activity, SequenceNativeAdsActivity::class.java).apply {
            // Sends an IntArray under "durations", where the other show methods send a single Int
            // under "duration".
            putExtra("mode", "sequence"); putExtra("alias", alias); putExtra("layout", layout); putExtra("durations", durations)
        }
        activity.startActivity(intent)
    }

    // 3) Overlay
    @JvmStatic
    fun showManualOverlayAtCoordinate(alias: String, activity: Activity,layoutName: String, timeShow: Int, xDp: Float, yDp: Float) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showOverlayManualClose for $alias")
            return
        }
        // xDp and yDp are passed through unchanged as dp coordinates, and timeShow as given.
        AdsManager.showManualOverlayAtCoordinate(alias, activity,layoutName, timeShow, xDp, yDp)
    }

    @JvmStatic
    fun showAutoOverlayAtCoordinate(alias: String, activity: Activity, layoutName: String, timeShow: Int, xDp: Float, yDp: Float) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showOverlayManualClose for $alias")
            return
        }
        AdsManager.showAutoOverlayAtCoordinate(alias, activity,layoutName, timeShow, xDp, yDp)
    }

    @JvmStatic
    fun hideOverlay(alias: String, activity: Activity) {
        // The hide, close and collapse-hide methods skip the network check, so they still run
        // offline.
        AdsManager.hideOverlayAd(alias, activity)
    }

    @JvmStatic
    fun closeOverlay(alias: String, activity: Activity) {
        AdsManager.closeOverlayAd(alias, activity)
    }

    // 4) Overlay Time
    @JvmStatic
    fun showOverlayTime(alias: String, activity: Activity, layoutName: String, timeClose: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showOverlayTime for $alias")
            return
        }
        // timeClose is passed through unchanged to AdsManager.
        AdsManager.showOverlayTime(alias, activity, layoutName, timeClose)
    }

    @JvmStatic
    fun hideOverlayTime(alias: String, activity: Activity) {
        AdsManager.hideOverlayTime(alias, activity)
    }

    // 5) Overlay Loading
    @JvmStatic
    fun showOverlayLoading(alias: String, activity: Activity, layoutName: String, timeClose: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showOverlayLoading for $alias")
            return
        }
        AdsManager.showOverlayLoading(alias,  activity, layoutName, timeClose)
    }

    @JvmStatic
    fun hideOverlayLoading(alias: String, activity: Activity) {
        AdsManager.hideOverlayLoading(alias, activity)
    }

    // ==== Banner Collapsed ====
    @JvmStatic
    fun showBannerCollapsed(activity: Activity, alias: String, layoutName: String, timeReload: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip showBannerCollapsed for $alias")
            return
        }
        // timeReload is passed through unchanged. The Activity is used both for the network check
        // and by AdsManager.
        AdsManager.showBannerCollapsed(alias, activity, layoutName, timeReload)
    }

    @JvmStatic
    fun expandBannerCollapsed(alias: String, activity: Activity, timeCollapsed: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip expandBannerCollapsed for $alias")
            return
        }
        // The Activity is used here only for the network check. AdsManager receives just the alias
        // and timeCollapsed.
        AdsManager.expandBannerCollapsed(alias, timeCollapsed)
    }

    @JvmStatic
    fun hideBannerCollapsed(alias: String) {
        // Leaves bannerCollapseMap untouched, so isBannerCollapseEnabled keeps its last value.
        AdsManager.hideBannerCollapsed(alias)
    }

    // ==== Auto Rotate Banner ====
    @JvmStatic
    fun startAutoRotateBanner(activity: Activity, alias: String, layoutName: String, timeReload: Int) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip startAutoRotateBanner for $alias")
            return
        }
        // Same network gate as the other show methods, then delegation with timeReload unchanged.
        AdsManager.startAutoRotateBanner(alias, activity, layoutName, timeReload)
    }
    @JvmStatic
    fun hideAutoRotateBanner(alias: String) {
        AdsManager.hideAutoRotateBanner(alias)
    }

    @JvmStatic
    fun openAdInspector(activity: Activity, alias: String) {
        if (!NetworkUtils.isInternetAvailable(activity)) {
            Logger.w("AdsBridge", "⚠️ No internet — skip openAdInspector for $alias")
            return
        }
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise posts
        // it there.
        activity.runOnUiThread {
            MobileAds.openAdInspector(activity) { error ->
                if (error != null) {
                    Logger.e("AdsBridge", "❌ Ad Inspector launch failed: $error")
                    // Inspector results are forwarded through the alias's callback directly rather
                    // than through the AdsManager listener. A null error message is sent as
                    // "unknown error".
                    unityCallbacks[alias]?.invoke("onAdInspectorFailed", error.message ?: "unknown error")
                } else {
                    Logger.d("AdsBridge", "✅ Ad Inspector launched successfully for alias=$alias")
                    unityCallbacks[alias]?.invoke("onAdInspectorOpened", "success")
                }
            }
        }
    }

    // --- Cleanup ---
    @JvmStatic
    fun clear(alias: String, activity: Activity) {
        // AdsManager state is cleared first, then all five maps. Any later event for this alias
        // finds no callback and is dropped.
        AdsManager.clearAll(alias)
        unityCallbacks.remove(alias)
        readyMap.remove(alias)
        readyAllMap.remove(alias)
        overlayStatusMap.remove(alias)
        bannerCollapseMap.remove(alias)
        Logger.d("AdsBridge", "🗑 Cleared alias=$alias (all maps removed)")
    }
}
