/*
 * Keeps each alias's config, listener, preloader and on-screen ad windows in process-wide maps,
 * and puts native ads on the activity's window as overlays, a loading screen and banners. Every
 * event goes out through a Forward that looks up the alias's listener only when the event fires,
 * so the preloader and the timers always report to the listener set last. show and remove own the
 * shown map and the overlay-or-banner status. after keeps one pending main-thread task per alias
 * and kind, and remove cancels that task. A config must be set before preloadMultipleNativeAds,
 * and ads preloaded before any show call, or nothing appears.
 */
package com.zalnevik.aar.ads.core

import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import com.zalnevik.aar.R
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.ads.callback.AdCallbackListener
import com.zalnevik.aar.ads.core.display.overlay.OverlayTimeDisplayer
import com.zalnevik.aar.ads.core.load.AdPreloader
import com.zalnevik.aar.ads.core.ui.AdViewBinder
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.zalnevik.aar.ads.model.Environment
import com.zalnevik.aar.ads.model.NativeAdsInfo
import com.zalnevik.aar.utils.Logger
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/** Per alias: the config, the listener, the AdPreloader, and the overlays and banners on screen. */
object AdsManager {
    /**
     * These kinds form the second half of every shown and timers key. COLLAPSE only ever keys a
     * timer, never a view.
     */
    private const val OVERLAY = "overlay"
    private const val LOADING = "loading"
    private const val BANNER = "banner"
    private const val COLLAPSE = "collapse"
    private const val ROTATE = "rotate"

    /**
     * Read by getPreloadedAds for ordering and by preloadMultipleNativeAds for the ids to load.
     */
    private val configs = mutableMapOf<String, AndroidNAConfig>()
    /**
     * Read at event time by Forward, never captured, so replacing an entry redirects events
     * already wired up.
     */
    private val listeners = mutableMapOf<String, AdCallbackListener>()
    private val preloaders = mutableMapOf<String, AdPreloader>()
    /**
     * One per alias, created by the first showOverlayTime.
     */
    private val timeDisplayers = mutableMapOf<String, OverlayTimeDisplayer>()

    // By (alias, kind): the view on the activity's window and the ad unit it shows, and its timer.
    private val shown = mutableMapOf<Pair<String, String>, Pair<NativeAdView, String>>()
    /**
     * At most one pending task per key; after replaces it and remove cancels it.
     */
    private val timers = mutableMapOf<Pair<String, String>, Runnable>()
    /**
     * All timers run on the main thread, the same thread on which the views are added and removed.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /** Hands each event to the listener registered for the alias at the time of the event. */
    private class Forward(private val alias: String) : AdCallbackListener {
        /**
         * Looked up on every call; with no listener registered, the event is dropped.
         */
        private val listener get() = listeners[alias]
        override fun onAdLoaded(adUnit: String) { listener?.onAdLoaded(adUnit) }
        override fun onAdFailedToLoad(adUnit: String, error: String) { listener?.onAdFailedToLoad(adUnit, error) }
        override fun onAdOpened(adUnit: String) { listener?.onAdOpened(adUnit) }
        override fun onAdClosed(adUnit: String) { listener?.onAdClosed(adUnit) }
        override fun onAdClicked(adUnit: String) { listener?.onAdClicked(adUnit) }
        override fun onAdDisplayed(adUnit: String) { listener?.onAdDisplayed(adUnit) }
        override fun onPaidAdImpressionEvent(info: NativeAdsInfo) { listener?.onPaidAdImpressionEvent(info) }
        override fun onAdDisplayable() { listener?.onAdDisplayable() }
        override fun onAllAdsFailed() { listener?.onAllAdsFailed() }
        override fun onAllAdsSuccess() { listener?.onAllAdsSuccess() }
        override fun onAllPaidAdImpressionEvent(infos: Array<NativeAdsInfo>) { listener?.onAllPaidAdImpressionEvent(infos) }
        override fun onAdFullScreenDisplayed() { listener?.onAdFullScreenDisplayed() }
        override fun onAdFullScreenClosed() { listener?.onAdFullScreenClosed() }
        override fun onAdOverlayDisplayed() { listener?.onAdOverlayDisplayed() }
        override fun onAdOverlayClosed() { listener?.onAdOverlayClosed() }
        override fun onBannerCollapsed() { listener?.onBannerCollapsed() }
    }

    /**
     * Replaces any earlier config of the alias.
     */
    @Suppress("UNUSED_PARAMETER")
    fun setConfig(alias: String, config: AndroidNAConfig, context: Context) {
        configs[alias] = config
    }

    fun getConfig(alias: String): AndroidNAConfig? = configs[alias]

    /**
     * Replaces the alias's listener. Forwards already handed out pick up the new one on their next
     * event.
     */
    fun setAdCallbackListener(alias: String, listener: AdCallbackListener) {
        listeners[alias] = listener
    }

    /**
     * Returns a new Forward on each call, never null.
     */
    fun getAdCallbackListener(alias: String): AdCallbackListener = Forward(alias)

    /**
     * One preloader per alias, made on first use and made again after clearAll. Its callbacks go
     * through a Forward, so they follow listener changes.
     */
    fun getPreloader(alias: String): AdPreloader = preloaders.getOrPut(alias) {
        val f = Forward(alias)
        AdPreloader(
            f::onAdLoaded, f::onAdFailedToLoad, f::onAdClicked, f::onAdOpened, f::onAdClosed,
            f::onPaidAdImpressionEvent, f::onAdDisplayable, f::onAllAdsFailed, f::onAllAdsSuccess,
            f::onAllPaidAdImpressionEvent, f::onAdFullScreenDisplayed, f::onAdFullScreenClosed
        )
    }

    /** The alias's preloaded ads as (ad unit, ad), in the order of its config ids, then any other. */
    fun getPreloadedAds(alias: String): List<Pair<String, NativeAd>> {
        val ads = getPreloader(alias).preloadedAds
        // Config ids come first, then any others; duplicates are dropped and ids without an ad are
        // skipped. For example, ids [u1, u2] with ads {u2, u3} give [(u2, ad), (u3, ad)].
        return (configs[alias]?.adUnitIds.orEmpty() + ads.keys).distinct().mapNotNull { id -> ads[id]?.let { id to it } }
    }

    fun preloadOne(alias: String, adUnitId: String, activity: Activity) {
        getPreloader(alias).preloadOne(activity, adUnitId)
    }

    fun preloadMultipleNativeAds(alias: String, activity: Activity) {
        // Without a config, it only logs a warning and loads nothing.
        val config = configs[alias] ?: return Logger.w("AdsManager", "⚠️ No config for alias=$alias")
        getPreloader(alias).preloadAll(activity, config)
    }

    // --- Overlays ---
    fun showManualOverlayAtCoordinate(alias: String, activity: Activity, layoutName: String, timeShow: Int, xDp: Float, yDp: Float) {
        // If show put nothing up, nothing more happens. If the layout has no close button, the
        // overlay stays up with no click handler and no timer.
        val closeBtn = showAtCoordinate(alias, activity, layoutName, xDp, yDp)?.findViewById<View>(R.id.ad_close_button) ?: return
        // A click removes the overlay and destroys its ad.
        closeBtn.setOnClickListener { closeOverlayAd(alias, activity) }
        // show hid the button; it appears after timeShow ms.
        after(alias, OVERLAY, timeShow) { closeBtn.visibility = View.VISIBLE }
    }

    fun showAutoOverlayAtCoordinate(alias: String, activity: Activity, layoutName: String, timeShow: Int, xDp: Float, yDp: Float) {
        showAtCoordinate(alias, activity, layoutName, xDp, yDp) ?: return
        // Closes the overlay and destroys its ad after timeShow ms, with no click needed.
        after(alias, OVERLAY, timeShow) { closeOverlayAd(alias, activity) }
    }

    private fun showAtCoordinate(alias: String, activity: Activity, layoutName: String, xDp: Float, yDp: Float): NativeAdView? {
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels and truncates: 16dp at density 2.0 is 32px, measured from the
        // top-left because of the TOP|START gravity.
        val params = windowParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START, (xDp * density).toInt(), (yDp * density).toInt())
        return show(alias, OVERLAY, activity, layoutName, params)
    }

    @Suppress("UNUSED_PARAMETER")
    fun hideOverlayAd(alias: String, activity: Activity) {
        // Takes the view down but, unlike closeOverlayAd, leaves the ad in the preloader, so it
        // can be shown again.
        remove(alias, OVERLAY)
    }

    @Suppress("UNUSED_PARAMETER")
    fun closeOverlayAd(alias: String, activity: Activity) {
        // When nothing is shown there is nothing to destroy. Otherwise the ad leaves the
        // preloader, so it is not shown again.
        val adUnit = remove(alias, OVERLAY) ?: return
        getPreloader(alias).preloadedAds.remove(adUnit)?.destroy()
    }

    fun showOverlayTime(alias: String, activity: Activity, layoutName: String, timeClose: Int) {
        // The displayer is built with the application on first use and is reused by later calls,
        // whatever activity they pass.
        timeDisplayers.getOrPut(alias) { OverlayTimeDisplayer(Forward(alias), activity.application, alias) }
            .start(activity, layoutName, timeClose.toLong())
    }

    @Suppress("UNUSED_PARAMETER")
    fun hideOverlayTime(alias: String, activity: Activity) {
        timeDisplayers[alias]?.hide()
    }

    fun showOverlayLoading(alias: String, activity: Activity, layoutName: String, timeClose: Int) {
        // A full-screen window that removes itself after timeClose ms.
        show(alias, LOADING, activity, layoutName, windowParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)) ?: return
        after(alias, LOADING, timeClose) { remove(alias, LOADING) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun hideOverlayLoading(alias: String, activity: Activity) {
        remove(alias, LOADING)
    }

    // --- Banners ---
    fun showBannerCollapsed(alias: String, activity: Activity, layoutName: String, timeReload: Int) {
        // The banner starts collapsed, with its media hidden, until expandBannerCollapsed reveals
        // it.
        val view = show(alias, BANNER, activity, layoutName, bannerParams()) ?: return
        view.findViewById<View>(R.id.ad_media)?.visibility = View.GONE
        // getValue cannot miss here, because show has just stored the entry. A timeReload of 0 or
        // less means no reload.
        if (timeReload > 0) reloadBanner(alias, activity, shown.getValue(alias to BANNER).second, timeReload)
    }

    /** Every timeReload ms, a fresh ad for the unit through the alias's AdPreloader, bound in place of the old one. */
    private fun reloadBanner(alias: String, activity: Activity, adUnit: String, timeReload: Int) {
        // The chain stops when remove(alias, BANNER) cancels the pending task.
        after(alias, BANNER, timeReload) {
            // Schedules the next reload before loading, so the chain continues whether or not this
            // load calls back.
            reloadBanner(alias, activity, adUnit, timeReload)
            val preloader = getPreloader(alias)
            preloader.loadAd(activity, adUnit) { ad ->
                preloader.preloadedAds.put(adUnit, ad)?.destroy()
                // If the banner was taken down while loading, the ad is kept in the preloader but
                // not bound.
                val view = shown[alias to BANNER]?.first ?: return@loadAd
                val media = view.findViewById<View>(R.id.ad_media)
                // The media's visibility is saved before binding and restored after, so a
                // collapsed banner stays collapsed.
                val mediaVisibility = media?.visibility ?: View.GONE
                AdViewBinder.bind(ad, view)
                media?.visibility = mediaVisibility
                getAdCallbackListener(alias).onAdDisplayed(adUnit)
            }
        }
    }

    fun expandBannerCollapsed(alias: String, timeCollapsed: Int) {
        // With no banner, or no media view in it, there is nothing to expand.
        val media = shown[alias to BANNER]?.first?.findViewById<View>(R.id.ad_media) ?: return
        media.visibility = View.VISIBLE
        // The media hides again after timeCollapsed ms, reporting onBannerCollapsed, only when
        // banner collapse is enabled; otherwise it stays open.
        if (AdsActivityBridge.isBannerCollapseEnabled(alias)) after(alias, COLLAPSE, timeCollapsed) {
            media.visibility = View.GONE
            getAdCallbackListener(alias).onBannerCollapsed()
        }
    }

    fun hideBannerCollapsed(alias: String) {
        remove(alias, BANNER)
        // COLLAPSE has no view, so this only cancels a pending re-collapse.
        remove(alias, COLLAPSE)
    }

    fun startAutoRotateBanner(alias: String, activity: Activity, layoutName: String, timeReload: Int) {
        fun showAt(index: Int) {
            // Re-reads the preloaded ads on every tick. An empty list ends the rotation, because
            // this return leaves showAt.
            val ads = getPreloadedAds(alias).ifEmpty { return }
            // The index wraps: with 3 ads, tick 4 shows ads[1]. show replaces the previous rotate
            // view.
            show(alias, ROTATE, activity, layoutName, bannerParams(), ads[index % ads.size])
            // With a timeReload of 0 or less, one ad is shown and it never rotates.
            if (timeReload > 0) after(alias, ROTATE, timeReload) { showAt(index + 1) }
        }
        showAt(0)
    }

    fun hideAutoRotateBanner(alias: String) {
        remove(alias, ROTATE)
    }

    fun clearAll(alias: String) {
        (shown.keys + timers.keys).filter { it.first == alias }.forEach { remove(alias, it.second) }
        timeDisplayers.remove(alias)?.run { stop(); unregister() }
        // The next getPreloader for this alias makes a new, empty preloader.
        preloaders.remove(alias)?.clearAll()
        configs.remove(alias)
        listeners.remove(alias)
    }

    // --- The shared helpers of overlays and banners ---
    private fun bannerParams() = windowParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)

    /**
     * A panel window that never takes focus, so key input stays with the game's window. It is
     * translucent, so the transparent parts of the ad show the game beneath.
     */
    private fun windowParams(width: Int, height: Int, gravity: Int, x: Int = 0, y: Int = 0) = WindowManager.LayoutParams(
        width, height, x, y, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
    ).also { it.gravity = gravity }

    /**
     * Inflates the layout, binds the ad (the mock image in DEBUG) and puts it on the activity's
     * window in place of the alias's view of this kind. With no ad preloaded, or a layout whose
     * root is not a NativeAdView, nothing is shown.
     */
    private fun show(
        alias: String, kind: String, activity: Activity, layoutName: String, params: WindowManager.LayoutParams,
        ad: Pair<String, NativeAd>? = getPreloadedAds(alias).firstOrNull()
    ): NativeAdView? {
        // Checked before inflating, so with no ad the old view of this kind stays on screen.
        if (ad == null) return null
        // A layout whose root is not a NativeAdView also returns here, before the old view is
        // taken down.
        val view = activity.layoutInflater.inflate(AdsActivityBridge.resolveLayout(activity, layoutName), null) as? NativeAdView ?: return null
        // Taking the old view down first keeps one view per alias and kind, and also cancels that
        // view's timer.
        remove(alias, kind)
        if (AdsActivityBridge.environment == Environment.DEBUG) AdViewBinder.bindMock(view) else AdViewBinder.bind(ad.second, view)
        // The close button and the countdown start hidden; the callers and timers that need them
        // reveal them.
        view.findViewById<View>(R.id.ad_close_button)?.visibility = View.GONE
        view.findViewById<View>(R.id.txt_time_count)?.visibility = View.GONE
        activity.windowManager.addView(view, params)
        // The ad unit is stored with the view so that remove can return it.
        shown[alias to kind] = view to ad.first
        val listener = getAdCallbackListener(alias)
        listener.onAdDisplayed(ad.first)
        // Only overlay and loading windows count as overlays; banners report just onAdDisplayed.
        if (kind == OVERLAY || kind == LOADING) listener.onAdOverlayDisplayed()
        AdsActivityBridge.setOverlayOrBannerStatus(alias, true)
        return view
    }

    /** Takes the alias's view of this kind off the window and stops its timer; returns its ad unit. */
    private fun remove(alias: String, kind: String): String? {
        // The timer is cancelled even when no view is shown, which is how COLLAPSE timers get
        // stopped.
        timers.remove(alias to kind)?.let(handler::removeCallbacks)
        val (view, adUnit) = shown.remove(alias to kind) ?: return null
        (view.context as Activity).windowManager.removeViewImmediate(view)
        // The status stays true while any other kind of the alias is still shown. With an overlay
        // and a banner up, removing the overlay leaves it true.
        AdsActivityBridge.setOverlayOrBannerStatus(alias, shown.keys.any { it.first == alias })
        if (kind == OVERLAY || kind == LOADING) getAdCallbackListener(alias).onAdOverlayClosed()
        return adUnit
    }

    private fun after(alias: String, kind: String, ms: Int, block: () -> Unit) {
        val task = Runnable {
            // The task drops its own key before running, so block can schedule the next task under
            // the same key, as the reloads and the rotation do.
            timers.remove(alias to kind)
            block()
        }
        // A task already pending under this key is cancelled, leaving at most one per alias and
        // kind.
        timers.put(alias to kind, task)?.let(handler::removeCallbacks)
        handler.postDelayed(task, ms.toLong())
    }
}
