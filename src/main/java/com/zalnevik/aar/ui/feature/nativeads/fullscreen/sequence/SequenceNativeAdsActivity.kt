/*
 * Replaces the base activity's display with a timed sequence. Each step is posted on the base
 * handler, so the base close() cancels any step still pending. Every ad except the last reports
 * onAdClosed when its time ends; the last closes the screen.
 */
package com.zalnevik.aar.ui.feature.nativeads.fullscreen.sequence

import com.zalnevik.aar.ads.core.display.sequence.SequenceAdDisplayer
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.zalnevik.aar.ui.feature.nativeads.fullscreen.single.SingleNativeAdFullScreenActivity
import com.google.android.gms.ads.nativead.NativeAd

/** The alias's preloaded ads one after another, each for its entry of "durations"; the screen closes after the last. */
class SequenceNativeAdsActivity : SingleNativeAdFullScreenActivity() {
    override fun show(ads: List<Pair<String, NativeAd>>, layout: Int) {
        val adUnits = ads.map { it.first }
        // Null when the intent has no durations extra.
        val durations = intent.getIntArrayExtra("durations")?.map { it.toLong() }
        SequenceAdDisplayer(listener).start(container, layoutInflater, AndroidNAConfig(adUnits), ads.map { it.second }, layout, durations) { index, duration, total, onNext ->
            handler.postDelayed({
                // A step that is not last reports its own unit closed and moves on to the next
                // one.
                if (index < total - 1) {
                    listener.onAdClosed(adUnits[index])
                    onNext()
                } else {
                    // For the last index this sublist holds one unit: with total 3 and index 2 it
                    // is [u3], which close reports before finishing.
                    close(adUnits.subList(index, total))
                }
            }, duration)
        }
    }
}
