/*
 * Shows a preloaded native ad in a panel window over the current activity, with an optional
 * countdown before a close button appears. start records the activity, layout name and delay, then
 * showAdOnce takes the first ad unit's preloaded ad and displayOverlay inflates it, binds it and
 * adds it to the WindowManager on the UI thread. The isRunning, isPaused and isForeground flags
 * are shared by the public calls, the countdown runnable and the activity lifecycle callbacks,
 * which halt the countdown on pause, restart it on resume and stop on destroy. stop removes the
 * window, drops pending ticks and destroys the ad.
 */
package com.zalnevik.aar.ads.core.display.overlay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.zalnevik.aar.R
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.ads.callback.AdCallbackListener
import com.zalnevik.aar.ads.core.AdsManager
import com.zalnevik.aar.ads.core.ui.AdViewBinder
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.zalnevik.aar.ads.model.Environment
import com.zalnevik.aar.utils.Logger
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Registers itself with the Application at construction, so unregister must be called to drop that
 * registration.
 */
internal class OverlayTimeDisplayer(
    private val callback: AdCallbackListener,
    private val app: Application,
    private val alias: String
) : Application.ActivityLifecycleCallbacks {

    /**
     * Resolved on first use; with no config for the alias the empty list makes showAdOnce return
     * without showing anything.
     */
    private val config: AndroidNAConfig by lazy {
        AdsManager.getConfig(alias) ?: AndroidNAConfig(emptyList())
    }

    /**
     * timeClose is in milliseconds; timeLeftSec is the remaining whole seconds, shared by the tick
     * loops in displayOverlay and onActivityResumed.
     */
    private var timeClose: Long = 0
    private var timeLeftSec: Int = 0
    private var handler: Handler? = null

    private var isRunning: Boolean = false
    private var isForeground: Boolean = true
    private var isPaused: Boolean = false

    private var currentActivity: Activity? = null
    private var overlayContainer: FrameLayout? = null

    private var currentAd: NativeAd? = null
    private var layoutName: String = ""

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    /**
     * The early return needs both a running state and an attached window, so a start during a
     * pending add or after hide goes through again.
     */
    fun start(activity: Activity, layoutName: String, timeClose: Long) {
        if (isRunning && overlayContainer != null) {
             Logger.d("⚠️OverlayTime", "Overlay đang hiển thị, bỏ qua lần start mới alias=$alias")
             return
        }

        // The pause of an earlier activity does not hold for a new one.
        if (activity != currentActivity) isForeground = true
        currentActivity = activity
        this.layoutName = layoutName
        this.timeClose = timeClose
        this.isRunning = true
        this.isPaused = false

        showAdOnce()
    }

    /**
     * Leaves isRunning true and keeps currentAd, and the countdown halts because each tick checks
     * isPaused.
     */
    fun hide() {
        this.isPaused = true
        callback.onAdOverlayClosed()
        hideOverlay()
    }

    /**
     * Only the first ad unit id is used and nothing is loaded here; without a preloaded ad the
     * displayer stops.
     */
    private fun showAdOnce() {
        if (!isRunning || !isForeground || isPaused) return
        val activity = currentActivity ?: return
        if (config.adUnitIds.isEmpty()) return

        val adUnit = config.adUnitIds.first()
        val preloadedAd = AdsManager.getPreloader(alias)?.preloadedAds?.get(adUnit)

        if (preloadedAd != null) {
            currentAd = preloadedAd
            displayOverlay(preloadedAd, adUnit)
        } else {
            stop() // Overlay không có flow load mới, cần preload
        }
    }

    private fun displayOverlay(ad: NativeAd, adUnit: String) {
        val activity = currentActivity ?: return

        // Flags are checked again inside the runnable because stop or hide may run between posting
        // and running; an existing window is just made visible.
        activity.runOnUiThread(Runnable {
            if (!isRunning || isPaused) return@Runnable
            if (overlayContainer != null) {
                overlayContainer?.visibility = View.VISIBLE
                return@Runnable
            }

            val resolvedLayoutRes = AdsActivityBridge.resolveLayout(activity, layoutName)

            val root = LayoutInflater.from(activity).inflate(resolvedLayoutRes, null)
            // A layout whose root is not a NativeAdView returns with no callback and leaves
            // isRunning true.
            val adView = root as? NativeAdView ?: return@Runnable

            when (AdsActivityBridge.environment) {
                Environment.DEBUG -> {
                    // Hiển thị mock cho môi trường DEBUG
                    AdViewBinder.bindMock(adView)
                }
                else -> {
                    AdViewBinder.bind(ad, adView)
                }
            }

            val closeBtn = adView.findViewById<View>(R.id.ad_close_button)
            val timeText = adView.findViewById<TextView>(R.id.txt_time_count)

            closeBtn?.visibility = View.GONE

            // Removes the ad from the preloaded map by the first unit key before destroying it;
            // currentAd is null by the time stop runs, so stop's removal by value is skipped.
            closeBtn?.setOnClickListener {
                val adUnitToRemove = config.adUnitIds.firstOrNull()
                if (adUnitToRemove != null) {
                    val preloader = AdsManager.getPreloader(alias)
                    preloader?.preloadedAds?.remove(adUnitToRemove)
                }
                currentAd?.destroy()
                currentAd = null
                stop()
                callback.onAdOverlayClosed()
            }

            // With 5000 ms, timeLeftSec is 5: the first tick shows 5 at once, later ticks show 4,
            // 3, 2 and 1 a second apart, and the tick after that finds 0 and shows the close
            // button. Below 1000 ms the value is 0 and the first tick shows the button at once.
            if (timeClose > 0) {
                handler = Handler(Looper.getMainLooper())
                timeLeftSec = (timeClose / 1000).toInt()
                timeText?.visibility = View.VISIBLE
                timeText?.text = timeLeftSec.toString()
                closeBtn?.visibility = View.GONE
                handler?.post(object : Runnable {
                    override fun run() {
                        if (!isRunning || isPaused) return
                        if (timeLeftSec > 0) {
                            timeText?.let {
                                it.text = (timeLeftSec--).toString()
                            }
                            handler?.postDelayed(this, 1000)
                        } else {
                            timeText?.visibility = View.GONE
                            closeBtn?.visibility = View.VISIBLE
                        }
                    }
                })
            } else {
                timeText?.visibility = View.GONE
                closeBtn?.visibility = View.VISIBLE
            }

            // For a 2400 px tall screen the panel is 1080 px high.
            val percent = 0.45f
            val screenHeight = activity.resources.displayMetrics.heightPixels
            val fixedHeight = (screenHeight * percent).toInt()

            // Matching ignores case and checks "bottom" first, so a name containing both words
            // goes to the bottom.
            val gravityPosition = when {
                layoutName.contains("bottom", true) -> Gravity.BOTTOM
                layoutName.contains("top", true) -> Gravity.TOP
                else -> Gravity.CENTER
            }

            val wrapper = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    fixedHeight
                )
                addView(adView)
            }

            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // FLAG_NOT_FOCUSABLE keeps key input with the activity beneath the panel.
            val params = WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fixedHeight,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT
            ).apply {
                this.gravity = gravityPosition
                // A top panel is pushed down by the status bar height so it sits below the bar.
                if (gravityPosition == Gravity.TOP) y = getStatusBarHeight(activity)
            }

            // overlayContainer is set only after addView succeeds; a failure stops without any
            // callback.
            try {
                wm.addView(wrapper, params)
                overlayContainer = wrapper
                callback.onAdDisplayed(adUnit)
                callback.onAdOverlayDisplayed()

                AdsActivityBridge.setOverlayOrBannerStatus(alias, true)

            } catch (e: Exception) {
                stop()
            }
        })
    }

    private fun getStatusBarHeight(activity: Activity): Int {
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 0 when the framework dimension is not found.
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun pause() {
        isPaused = true
    }

    /**
     * Removal runs on the UI thread, so overlayContainer still holds the old view right after this
     * returns; removal errors are swallowed so the container and status are reset anyway.
     */
    private fun hideOverlay() {
        overlayContainer?.let { overlay ->
            currentActivity?.runOnUiThread {
                try {
                    (currentActivity?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.removeViewImmediate(overlay)
                } catch (_: Exception) {}
                overlayContainer = null

                AdsActivityBridge.setOverlayOrBannerStatus(alias, false)
            }
        }
    }

    fun stop() {
        isRunning = false
        isPaused = false
        // pause sets isPaused again right after it was cleared, so queued displayOverlay runnables
        // and ticks exit.
        pause()
        hideOverlay()
        // Pending ticks go, so a later start runs one countdown, and the ad leaves the preloaded
        // map before it is destroyed, as on the close button.
        handler?.removeCallbacksAndMessages(null)
        currentAd?.let { ad -> AdsManager.getPreloader(alias)?.preloadedAds?.values?.remove(ad) }
        currentAd?.destroy()
        currentAd = null
    }

    fun unregister() {
        app.unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * Only the tracked activity counts; timeLeftSec keeps its value so the countdown can continue
     * on resume.
     */
    override fun onActivityPaused(activity: Activity) {
        if (activity == currentActivity) {
            isForeground = false
            pause()
        }
    }

    /**
     * Clears both foreground and pause flags and starts a fresh tick loop from timeLeftSec; old
     * callbacks are removed first so only one loop runs. With 3 seconds left at pause, the first
     * tick shows 3 immediately.
     */
    override fun onActivityResumed(activity: Activity) {
        if (activity == currentActivity) {
            isForeground = true
            isPaused = false
            overlayContainer?.visibility = View.VISIBLE

            if (isRunning && timeLeftSec > 0) {
                if (handler == null) {
                    handler = Handler(Looper.getMainLooper())
                }

                // Views are looked up from the window container; with no container they are null
                // and the loop only counts the seconds down.
                val timeText = overlayContainer?.findViewById<TextView>(R.id.txt_time_count)
                val closeBtn = overlayContainer?.findViewById<View>(R.id.ad_close_button)

                handler?.removeCallbacksAndMessages(null)

                handler?.post(object : Runnable {
                    override fun run() {
                        if (!isRunning || isPaused) return
                        if (timeLeftSec > 0) {
                            timeText?.let {
                                it.text = (timeLeftSec--).toString()
                            }
                            handler?.postDelayed(this, 1000)
                        } else {
                            timeText?.visibility = View.GONE
                            closeBtn?.visibility = View.VISIBLE
                        }
                    }
                })
            }
        }
    }

    /**
     * Stopping here keeps the window and ad from outliving the activity they were attached to.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (activity == currentActivity) stop()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
