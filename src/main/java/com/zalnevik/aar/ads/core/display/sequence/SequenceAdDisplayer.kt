/*
 * Shows a list of native ads one at a time in a given container, with the caller deciding when to
 * move on. start stores the inputs and shows the first ad. Each shown ad is reported through
 * onAdChanged together with a step function, and calling that step shows the next ad. Nothing here
 * times the switch, so without onAdChanged the sequence stays on the first ad.
 */
package com.zalnevik.aar.ads.core.display.sequence

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.zalnevik.aar.R
import com.zalnevik.aar.ads.callback.AdCallbackListener
import com.zalnevik.aar.ads.core.ui.AdViewBinder
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

class SequenceAdDisplayer(
    private val callback: AdCallbackListener
) {
    private lateinit var ads: List<NativeAd>
    private lateinit var container: ViewGroup
    private lateinit var inflater: LayoutInflater
    private lateinit var config: AndroidNAConfig
    private var durations: List<Long>? = null
    private var currentIndex = 0
    private var shimmer: View? = null
    private var layoutResId: Int = R.layout.fs_multi_01

    // 回调：当前广告索引、展示时长、总数，以及切换到下一条的函数
    private var onAdChanged: ((index: Int, duration: Long, total: Int, onNext: () -> Unit) -> Unit)? = null

    fun start(
        container: ViewGroup,
        inflater: LayoutInflater,
        config: AndroidNAConfig,
        ads: List<NativeAd>,
        layoutResId: Int,
        durations: List<Long>? = null,
        shimmer: View? = null,
        onAdChanged: ((Int, Long, Int, () -> Unit) -> Unit)? = null
    ) {
        // Assigned before stop() so that stop clears this container. stop also nulls onAdChanged,
        // which is why the new callback is stored only afterwards.
        this.container = container
        stop() // 防止重叠播放
        this.inflater = inflater
        this.config = config
        this.ads = ads
        this.shimmer = shimmer
        this.layoutResId = layoutResId
        this.durations = durations
        this.onAdChanged = onAdChanged
        currentIndex = 0
        showNext()
    }

    private fun showNext() {
        // Past the last ad, or at once for an empty list, nothing is shown and onAdChanged is not
        // called.
        if (currentIndex >= ads.size) return

        container.removeAllViews()
        shimmer?.visibility = View.GONE

        val ad = ads[currentIndex]
        // Ads and ad unit ids are paired by position. With fewer ids than ads this is null, and
        // the displayed and closed callbacks are skipped.
        val adUnit = config.adUnitIds.getOrNull(currentIndex)

        // 每次都按传入的 layoutResId inflate
        val adView = inflater.inflate(layoutResId, container, false)
        // A layout whose root is not a NativeAdView is never added, but onAdChanged below still
        // reports it and lets the sequence advance.
        if (adView is NativeAdView) {
            AdViewBinder.bind(ad, adView)

            container.addView(adView)

            val closeBtn = adView.findViewById<ImageView>(R.id.ad_close_button)
            closeBtn?.visibility = View.GONE

            closeBtn?.setOnClickListener {
                adUnit?.let { callback.onAdClosed(it) }
                container.removeAllViews()
            }

            adUnit?.let { callback.onAdDisplayed(it) }
        }

        // Missing entries fall back to 5000 ms, e.g. durations [3000] over three ads gives 3000,
        // 5000, 5000.
        val duration = durations?.getOrNull(currentIndex) ?: 5000L

        // 通知当前进度，onNext 用于切换到下一条广告
        onAdChanged?.invoke(currentIndex, duration, ads.size) {
            currentIndex++
            showNext()
        }
    }

    fun stop() {
        if (::container.isInitialized) {
            container.removeAllViews()
        }
        currentIndex = 0
        onAdChanged = null
        // 这里不处理 shimmer
    }
}
