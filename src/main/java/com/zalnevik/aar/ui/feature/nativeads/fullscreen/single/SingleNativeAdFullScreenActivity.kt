/*
 * Shows the alias's preloaded ads full screen. It reads the alias, mode, layout and duration
 * extras, takes the ads from AdsManager, tells the preloader the full screen is up, and binds the
 * ads into a vertical container. A countdown then reveals the close button. close cancels
 * everything posted on the handler, reports the units closed, tells the preloader and finishes.
 * Subclasses override show and reuse container, handler, listener and close.
 */
package com.zalnevik.aar.ui.feature.nativeads.fullscreen.single

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import com.zalnevik.aar.R
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.ads.core.AdsManager
import com.zalnevik.aar.ads.core.ui.AdViewBinder
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * The alias's first preloaded ad over the whole screen (mode "single"), or every preloaded ad at
 * once (mode "all"), in the layout named by the extra "layout". The close button appears once
 * "duration" ms have passed, counted down in txt_time_count.
 */
open class SingleNativeAdFullScreenActivity : Activity() {
    /**
     * Empty when the extra is missing.
     */
    protected val alias by lazy { intent.getStringExtra("alias").orEmpty() }
    /**
     * A Forward, so events reach whichever listener the alias has when they fire.
     */
    protected val listener by lazy { AdsManager.getAdCallbackListener(alias) }
    /**
     * Shared with subclasses; close() clears every callback posted on it.
     */
    protected val handler = Handler(Looper.getMainLooper())
    /**
     * Set only when there are ads to show, before show runs.
     */
    protected lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ads = AdsManager.getPreloadedAds(alias)
        // With no ads, the activity finishes at once without notifying the preloader of a full
        // screen.
        if (ads.isEmpty()) return finish()
        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(container)
        AdsManager.getPreloader(alias).notifyFullScreenDisplayed()
        show(ads, AdsActivityBridge.resolveLayout(this, intent.getStringExtra("layout").orEmpty()))
    }

    /**
     * Mode "all" shows every ad; any other mode shows only the first.
     */
    protected open fun show(ads: List<Pair<String, NativeAd>>, layout: Int) {
        val shownAds = if (intent.getStringExtra("mode") == "all") ads else ads.take(1)
        val views = shownAds.mapNotNull { (adUnit, ad) ->
            (layoutInflater.inflate(layout, container, false) as? NativeAdView)?.also {
                AdViewBinder.bind(ad, it)
                // Each view gets height 0 with weight 1, so the ads share the height equally:
                // three ads get a third each.
                container.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                // Reported only for views that inflated as a NativeAdView; other layouts are
                // skipped.
                listener.onAdDisplayed(adUnit)
            }
        }
        // One close for the whole screen: the other copies show neither countdown nor button.
        views.drop(1).forEach { countDown(it, 0, View.GONE) }
        // When no view could be made, the screen closes at once and reports no unit.
        val first = views.firstOrNull() ?: return close(emptyList())
        // The button reports every unit shown, not only the first.
        first.findViewById<View>(R.id.ad_close_button)?.setOnClickListener { close(shownAds.map { it.first }) }
        // Milliseconds become whole seconds, truncated: 5000 gives 5 and 1500 gives 1. Under 1000
        // gives 0, and the close button is visible at once.
        countDown(first, intent.getIntExtra("duration", 0) / 1000)
    }

    /**
     * Starting from 3: "3" shows with the button hidden, then "2" and "1" follow a second apart,
     * and at 0 the counter hides and the button takes closeVisibility.
     */
    private fun countDown(view: View, secondsLeft: Int, closeVisibility: Int = View.VISIBLE) {
        view.findViewById<TextView>(R.id.txt_time_count)?.apply {
            text = secondsLeft.toString()
            visibility = if (secondsLeft > 0) View.VISIBLE else View.GONE
        }
        view.findViewById<View>(R.id.ad_close_button)?.visibility = if (secondsLeft > 0) View.GONE else closeVisibility
        if (secondsLeft > 0) handler.postDelayed({ countDown(view, secondsLeft - 1) }, 1000)
    }

    protected fun close(adUnits: List<String>) {
        // Dropping the pending ticks and sequence steps first keeps any of them from running after
        // finish.
        handler.removeCallbacksAndMessages(null)
        adUnits.forEach(listener::onAdClosed)
        // The test shows this clears the preloaded ads, marks every state FAILED and reports
        // fullScreenClosed.
        AdsManager.getPreloader(alias).notifyFullScreenClosed()
        finish()
    }
}
