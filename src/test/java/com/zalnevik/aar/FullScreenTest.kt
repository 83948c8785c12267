/*
 * Each test preloads ads, asks AdsActivityBridge for a full-screen ad screen, launches it and
 * advances the clock with idle. It then checks the headlines shown, when the close button appears
 * and the order of listener events. NativeAd names each ad "Ad " plus the text after the last
 * slash of its unit id, so the ads of unit1 and unit2 show as Ad 1 and Ad 2.
 */
package com.zalnevik.aar

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.example.headlines
import com.zalnevik.aar.ui.feature.nativeads.fullscreen.singletransparent.SingleTransparentNativeAdFullScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FullScreenTest : AdsTest() {
    private fun Activity.shown() = headlines(window.decorView)

    /** The close button appears only after the duration; a click on it closes the screen. */
    private fun closeAfter(screen: Activity, ms: Long) {
        // findViewById returns the first close button in the view tree, so on a screen with
        // several copies of the layout this is the first copy's button; the !! fails the test if
        // there is none.
        val close = screen.window.decorView.findViewById<View>(R.id.ad_close_button)!!
        assertEquals(View.GONE, close.visibility)
        idle(ms)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(screen.isFinishing)
    }

    /**
     * Paid events are dropped because NativeAdView fires one each time an ad is set on a view,
     * which does not follow the screen's own flow.
     */
    private fun screenEvents() = events.filter { "Paid" !in it }

    @Test
    fun singleAdShowsTheFirstAdAndClosesAfterTheDuration() {
        preload()
        AdsActivityBridge.showSingleAd(game, alias, layout, 3000)
        val screen = launch()
        assertEquals(listOf("Ad 1"), screen.shown())
        closeAfter(screen, 3000)
        assertEquals(listOf("onAdFullScreenDisplayed()", "onAdDisplayed($unit1)", "onAdClosed($unit1)", "onAdFullScreenClosed()"), screenEvents())
    }

    @Test
    fun transparentSingleAdIsTranslucentAndEndsAtOnceWithoutAds() {
        preload(unit2)
        AdsActivityBridge.showSingleAdTransparent(game, alias, layout, 1000)
        val screen = launch() as SingleTransparentNativeAdFullScreenActivity
        assertTrue(screen.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent)).getBoolean(0, false))
        assertEquals(listOf("Ad 2"), screen.shown())
        closeAfter(screen, 1000)

        // Only unit2 was preloaded and its ad has already been shown, so this request has no ad,
        // and its activity is finishing as soon as it launches.
        AdsActivityBridge.showSingleAdTransparent(game, alias, layout, 1000)
        assertTrue(launch().isFinishing)
    }

    @Test
    fun allAtTheSameTimeShowsEveryAdWithOneClose() {
        preload()
        AdsActivityBridge.showAllAdsAtSameTime(game, alias, layout, 2000)
        val screen = launch()
        assertEquals(listOf("Ad 1", "Ad 2"), screen.shown())
        val copies = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        closeAfter(screen, 2000)
        // Only the first copy gets a visible close button; the second copy's button stays GONE.
        assertEquals(View.GONE, copies.getChildAt(1).visibilityOf(R.id.ad_close_button))
        assertEquals(listOf("onAdClosed($unit1)", "onAdClosed($unit2)", "onAdFullScreenClosed()"), screenEvents().takeLast(3))
    }

    @Test
    fun sequenceShowsEachAdForItsDurationThenCloses() {
        preload()
        // Only the first ad has a duration. Ad 2 takes over at 1000 ms, the screen is still open
        // at 5000 ms and finishing at 6000 ms, so the ad with no entry lasts more than 4000 ms and
        // at most 5000 ms.
        AdsActivityBridge.showAdsInSequence(game, alias, layout, intArrayOf(1000))
        val screen = launch()
        assertEquals(listOf("Ad 1"), screen.shown())
        idle(1000)
        assertEquals(listOf("Ad 2"), screen.shown())
        idle(4000)
        assertFalse(screen.isFinishing)
        idle(1000)
        assertTrue(screen.isFinishing)
        assertEquals(
            listOf("onAdFullScreenDisplayed()", "onAdDisplayed($unit1)", "onAdClosed($unit1)", "onAdDisplayed($unit2)", "onAdClosed($unit2)", "onAdFullScreenClosed()"),
            screenEvents()
        )
    }
}
