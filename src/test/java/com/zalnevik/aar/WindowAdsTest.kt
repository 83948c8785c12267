/*
 * Each test preloads ads, calls one AdsActivityBridge entry point, then inspects the ad windows
 * that appear, their layout params and close buttons, and advances the clock with idle to fire
 * timers. The preloader's map of preloaded ads, keyed by unit id, shows whether a show, hide or
 * close used up or destroyed an ad. The recorded events give the listener order.
 */
package com.zalnevik.aar

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.ads.core.AdsManager
import com.zalnevik.aar.example.headlines
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Overlays and banners, which AdsManager puts on the game's window. */
class WindowAdsTest : AdsTest() {
    private fun preloaded() = AdsManager.getPreloader(alias).preloadedAds

    @Test
    fun manualOverlaySitsAtTheCoordinateAndClosesOnItsButton() {
        preload()
        AdsActivityBridge.showManualOverlayAtCoordinate(alias, game, layout, 2000, 10f, 20f)
        val overlay = adWindows().single()
        val params = overlay.layoutParams as WindowManager.LayoutParams
        val density = game.resources.displayMetrics.density
        // Coordinates are given in dp and become window pixels through the screen density,
        // truncated: at density 2.0, 10f and 20f give x 20 and y 40.
        assertEquals(listOf((10 * density).toInt(), (20 * density).toInt()), listOf(params.x, params.y))
        assertTrue(AdsActivityBridge.isOverlayOrBannerShowing(alias))
        val close = overlay.findViewById<View>(R.id.ad_close_button)!!
        assertEquals(View.GONE, close.visibility)
        idle(2000)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertTrue(adWindows().isEmpty())
        // Closing through the button turns isOverlayOrBannerShowing false and takes unit1's ad out
        // of the cache, so it cannot be shown again.
        assertFalse(AdsActivityBridge.isOverlayOrBannerShowing(alias) || unit1 in preloaded())
        assertEquals(listOf("onAdDisplayed($unit1)", "onAdOverlayDisplayed()", "onAdOverlayClosed()"), events.filter { "Paid" !in it })
    }

    @Test
    fun autoOverlayClosesItselfAfterTheTime() {
        preload()
        AdsActivityBridge.showAutoOverlayAtCoordinate(alias, game, layout, 1000, 0f, 0f)
        // At 999 ms the ad is still shown; the overlay closes exactly at its 1000 ms mark.
        idle(999)
        assertEquals(listOf("Ad 1"), headlines())
        idle(1)
        assertTrue(adWindows().isEmpty())
        assertEquals("onAdOverlayClosed()", events.last())
    }

    @Test
    fun hideTakesTheOverlayOffScreenAndCloseAlsoDestroysItsAd() {
        preload()
        AdsActivityBridge.showManualOverlayAtCoordinate(alias, game, layout, 1000, 0f, 0f)
        // Hiding removes the window but keeps unit1's ad in the cache. Closing also removes the
        // window and drops that ad, leaving only unit2.
        AdsActivityBridge.hideOverlay(alias, game)
        assertTrue(adWindows().isEmpty() && unit1 in preloaded())
        AdsActivityBridge.showManualOverlayAtCoordinate(alias, game, layout, 1000, 0f, 0f)
        AdsActivityBridge.closeOverlay(alias, game)
        assertTrue(adWindows().isEmpty())
        assertEquals(setOf(unit2), preloaded().keys)
    }

    @Test
    fun overlayTimeCountsDownToItsCloseButtonAndHides() {
        preload()
        AdsActivityBridge.showOverlayTime(alias, game, layout, 3000)
        val overlay = adWindows().single()
        // The counter starts at the duration in whole seconds: 3000 ms shows 3.
        assertEquals("3", overlay.findViewById<android.widget.TextView>(R.id.txt_time_count)!!.text.toString())
        idle(3100) // its first tick waits for the window's first frame
        assertEquals(View.VISIBLE, overlay.visibilityOf(R.id.ad_close_button))
        AdsActivityBridge.hideOverlayTime(alias, game)
        assertTrue(adWindows().isEmpty())
        assertEquals("onAdOverlayClosed()", events.last())
    }

    @Test
    fun overlayTimeEndsWithItsActivityAndShowsAFreshAdOnTheNext() {
        preload()
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // A separate activity hosts this overlay, with duration 0; destroying that activity must
        // remove the window and drop unit1's ad.
        AdsActivityBridge.showOverlayTime(alias, first.get(), layout, 0)
        first.pause().stop().destroy()
        assertTrue(adWindows().isEmpty())
        assertFalse(unit1 in preloaded())
        AdsActivityBridge.preloadOneAd(alias, unit1, game)
        // idle lets the reload requested for unit1 complete, since AdLoader delivers ads on a
        // posted main-looper task.
        idle()
        AdsActivityBridge.showOverlayTime(alias, game, layout, 0)
        assertEquals(listOf("Ad 1"), headlines())
        // One paid event per display of a unit1 ad: the one shown in the destroyed activity and
        // the freshly loaded one.
        assertEquals(2, events.count { it.startsWith("onPaidAdImpressionEvent") })
    }

    @Test
    fun loadingOverlayCoversTheWindowUntilItsTimeOrHide() {
        preload()
        AdsActivityBridge.showOverlayLoading(alias, game, layout, 2000)
        // The loading overlay's window is MATCH_PARENT high, so it covers the game's window. It
        // leaves at 2000 ms, or at once on hideOverlayLoading.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adWindows().single().layoutParams.height)
        idle(2000)
        assertTrue(adWindows().isEmpty())
        AdsActivityBridge.showOverlayLoading(alias, game, layout, 2000)
        AdsActivityBridge.hideOverlayLoading(alias, game)
        assertTrue(adWindows().isEmpty())
    }

    @Test
    fun collapsibleBannerReloadsExpandsAndCollapsesOnlyWithTheSwitch() {
        preload()
        AdsActivityBridge.showBannerCollapsed(game, alias, layout, 10000)
        val banner = adWindows().single()
        assertEquals(Gravity.BOTTOM, (banner.layoutParams as WindowManager.LayoutParams).gravity)
        // Without the switch, expanding leaves the media shown after the 1000 ms. With
        // setBannerCollapse(true), the same call collapses it again at 1000 ms and reports
        // onBannerCollapsed.
        AdsActivityBridge.expandBannerCollapsed(alias, game, 1000)
        idle(1000)
        assertEquals(View.VISIBLE, banner.visibilityOf(R.id.ad_media))

        AdsActivityBridge.setBannerCollapse(alias, true)
        AdsActivityBridge.expandBannerCollapsed(alias, game, 1000)
        idle(1000)
        assertEquals(View.GONE, banner.visibilityOf(R.id.ad_media))
        assertEquals("onBannerCollapsed()", events.last())

        // 10000 is the reload period: 1000 + 1000 + 8000 ms brings the clock to 10000, when
        // unit1's cached ad is replaced by a new object, loaded and then displayed.
        val first = preloaded()[unit1]
        idle(8000)
        assertNotSame(first, preloaded()[unit1])
        assertEquals(listOf("onAdLoaded($unit1)", "onAdDisplayed($unit1)"), events.filter { it.startsWith("onAdLoaded") || it.startsWith("onAdDisplayed") }.takeLast(2))
        AdsActivityBridge.hideBannerCollapsed(alias)
        events.clear()
        idle(10000)
        assertTrue(adWindows().isEmpty() && events.isEmpty())
    }

    @Test
    fun autoRotateBannerShowsEachAdInTurnUntilHidden() {
        preload()
        // Every 1000 ms the banner moves to the next preloaded ad, wrapping from the last back to
        // the first.
        AdsActivityBridge.startAutoRotateBanner(game, alias, layout, 1000)
        assertEquals(listOf("Ad 1"), headlines())
        idle(1000)
        assertEquals(listOf("Ad 2"), headlines())
        idle(1000)
        assertEquals(listOf("Ad 1"), headlines())
        AdsActivityBridge.hideAutoRotateBanner(alias)
        assertTrue(adWindows().isEmpty())
        assertFalse(AdsActivityBridge.isOverlayOrBannerShowing(alias))
    }
}
