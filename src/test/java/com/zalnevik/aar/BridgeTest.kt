/*
 * Tests AdsActivityBridge end to end through AdsManager and the preloader. It covers environment
 * parsing, config handling, listener replacement, single and batch preloads with their ready
 * flags, reported impressions and clicks, the overlay-or-banner status, layout fallback, the ad
 * inspector and clear. Each test starts from AdsTest's activity and alias, and idles the main
 * looper wherever loads or timers must finish before an assertion.
 */
package com.zalnevik.aar

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.ads.core.AdsManager
import com.zalnevik.aar.ads.model.AndroidNAConfig
import com.zalnevik.aar.ads.model.Environment
import com.zalnevik.aar.example.recorder
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeTest : AdsTest() {
    @Test
    fun environmentIgnoresCaseFallsBackToReleaseAndDebugShowsTheMock() {
        // The name is matched without regard to case.
        AdsActivityBridge.setEnvironment("Staging")
        assertEquals(Environment.STAGING, AdsActivityBridge.environment)
        // An unknown name falls back to RELEASE.
        AdsActivityBridge.setEnvironment("production")
        assertEquals(Environment.RELEASE, AdsActivityBridge.environment)
        // In release, neither flag is set before anything is preloaded.
        assertFalse(AdsActivityBridge.isReady(alias) || AdsActivityBridge.isReadyAll(alias))

        AdsActivityBridge.setEnvironment("debug")
        // In debug, both flags read true with no load at all.
        assertTrue(AdsActivityBridge.isReady(alias) && AdsActivityBridge.isReadyAll(alias))
        preload()
        // timeClose 0: the overlay is checked right after it is shown.
        AdsActivityBridge.showOverlayTime(alias, game, layout, 0)
        idle()
        val overlay = adWindows().single()
        // In debug, the mock image is shown and the ad media is hidden.
        assertEquals(View.VISIBLE, overlay.visibilityOf(R.id.img_view_demo))
        assertEquals(View.GONE, overlay.visibilityOf(R.id.ad_media))
    }

    @Test
    fun createInstanceKeepsTheConfigIgnoresMalformedJsonAndSetsStagingTestDevices() {
        AdsActivityBridge.setEnvironment("staging")
        create(unit1, "bad")
        // Malformed JSON is ignored, so the earlier config stays.
        AdsActivityBridge.setConfigFromUnity(game, alias, "{adUnitIds: [")
        assertEquals(AndroidNAConfig(listOf(unit1, "bad")), AdsManager.getConfig(alias))
        val devices = listOf(R.string.REDMI_NOTE_12_TURBO, R.string.ZTE_BLADE_A55, R.string.EMU_SAMSUNG).map(game::getString)
        // In staging, the test device ids come from these string resources, in this order.
        assertEquals(devices, MobileAds.getRequestConfiguration().testDeviceIds)
    }

    @Test
    fun eventsReachTheListenerRegisteredLast() {
        val first = mutableListOf<String>()
        create(unit1)
        AdsActivityBridge.setUnityCallback(alias, recorder(first))
        // The second registration replaces the first, and the preloader's Forward picks it up.
        AdsActivityBridge.setUnityCallback(alias, recorder(events))
        AdsActivityBridge.preloadOneAd(alias, unit1, game)
        idle()
        assertEquals(listOf("onAdLoaded($unit1)", "onAdDisplayable()"), events)
        assertTrue(first.isEmpty())
    }

    @Test
    fun preloadOneResetsTheFlagsReportsEachResultAndIsSkippedOffline() {
        preload(unit1)
        AdsActivityBridge.markIsReady(alias)
        // The flag clears as soon as the call is made, before the load finishes.
        AdsActivityBridge.preloadOneAd(alias, "bad", game)
        assertFalse(AdsActivityBridge.isReady(alias))
        AdsActivityBridge.preloadOneAd(alias, unit2, game)
        idle()
        // An invalid id reports this error text. The filter drops the displayable and non-onAd
        // events.
        assertEquals(listOf("onAdFailedToLoad(bad, Invalid ad unit ID)", "onAdLoaded($unit2)"), events.filter { it.startsWith("onAd") && "Displayable" !in it })

        AdsActivityBridge.markIsReady(alias)
        // With no active network, the next preload finds no internet.
        shadowOf(game.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        AdsActivityBridge.preloadOneAd(alias, "ca-app-pub-1/3", game)
        idle()
        // The offline call is skipped entirely: the flag stays set and the unit never gets a
        // state.
        assertTrue(AdsActivityBridge.isReady(alias))
        assertFalse("ca-app-pub-1/3" in AdsManager.getPreloader(alias).adStates)
    }

    @Test
    fun preloadAllReportsEachUnitThenTheBatchAndSetsTheReadyFlags() {
        create(unit1, unit2, "bad")
        AdsActivityBridge.preloadAllAds(alias, game)
        idle()
        // A partly loaded batch sets only the single-ad ready flag.
        assertTrue(AdsActivityBridge.isReady(alias))
        assertFalse(AdsActivityBridge.isReadyAll(alias))

        AdsActivityBridge.setUnityCallback(alias, recorder(events))
        AdsActivityBridge.setConfigFromUnity(game, alias, """{"adUnitIds":["$unit1","$unit2"]}""")
        // Resetting the states makes units that are already loaded load and report again.
        AdsManager.getPreloader(alias).resetAllStates()
        AdsActivityBridge.preloadAllAds(alias, game)
        idle()
        // Each unit's event comes first, then the batch result, then displayable.
        assertEquals(listOf("onAdLoaded($unit1)", "onAdLoaded($unit2)", "onAllAdsSuccess()", "onAdDisplayable()"), events)
        assertTrue(AdsActivityBridge.isReadyAll(alias))
    }

    @Test
    fun readyFlagsAreMarkedAndReset() {
        AdsActivityBridge.markIsReady(alias)
        AdsActivityBridge.markAllReady(alias)
        assertTrue(AdsActivityBridge.isReady(alias) && AdsActivityBridge.isReadyAll(alias))
        AdsActivityBridge.resetReady(alias)
        assertFalse(AdsActivityBridge.isReady(alias) || AdsActivityBridge.isReadyAll(alias))
    }

    @Test
    fun impressionsAndClicksOfAShownAdAreReported() {
        preload()
        AdsActivityBridge.showAutoOverlayAtCoordinate(alias, game, layout, 5000, 0f, 0f)
        // The click on the call to action is what the clicked and opened events answer.
        adWindows().single().findViewById<View>(R.id.ad_call_to_action)!!.performClick()
        AdsActivityBridge.preloadOneAd(alias, "ca-app-pub-1/3", game)
        idle()
        // The text form of NativeAdsInfo that the data class prints, as the recorder records it.
        val paid = "NativeAdsInfo(adUnit=$unit1, valueMicros=1000, currencyCode=USD, precisionType=1, mediationAdapter=unknown)"
        // Expected in this order: the paid impression, the click, the open, then the array of paid
        // impressions.
        assertEquals(
            listOf("onPaidAdImpressionEvent($paid)", "onAdClicked($unit1)", "onAdOpened($unit1)", "onAllPaidAdImpressionEvent([$paid])"),
            events.filter { "Paid" in it || "Clicked" in it || "Opened" in it }
        )
    }

    @Test
    fun overlayOrBannerStatusStaysTrueWhileEitherIsOnScreen() {
        preload()
        AdsActivityBridge.showManualOverlayAtCoordinate(alias, game, layout, 5000, 0f, 0f)
        // A timeReload of 0 sets no reload timer.
        AdsActivityBridge.showBannerCollapsed(game, alias, layout, 0)
        AdsActivityBridge.hideOverlay(alias, game)
        // The banner is still up, so the status stays true after the overlay goes.
        assertTrue(AdsActivityBridge.isOverlayOrBannerShowing(alias))
        AdsActivityBridge.hideBannerCollapsed(alias)
        assertFalse(AdsActivityBridge.isOverlayOrBannerShowing(alias))
    }

    @Test
    fun resolveLayoutFallsBackForUnknownNames() {
        // A known name gives its own layout, whatever fallback is passed.
        assertEquals(R.layout.fs_multi_01, AdsActivityBridge.resolveLayout(game, "fs_multi_01", 7))
        // An unknown name falls back to fs_multi_01 by default.
        assertEquals(R.layout.fs_multi_01, AdsActivityBridge.resolveLayout(game, "missing"))
        // An explicit fallback is returned as given.
        assertEquals(7, AdsActivityBridge.resolveLayout(game, "missing", 7))
    }

    @Test
    fun adInspectorOpensOnceTheSdkIsInitialised() {
        create(unit1)
        AdsActivityBridge.setUnityCallback(alias, recorder(events))
        AdsActivityBridge.openAdInspector(game, alias)
        idle()
        // The result arrives through the listener's inspector method, which the proxy records.
        assertEquals(listOf("onAdInspectorOpened(success)"), events)
    }

    @Test
    fun clearEmptiesEveryMapOfTheAlias() {
        preload()
        AdsActivityBridge.markIsReady(alias)
        AdsActivityBridge.setBannerCollapse(alias, true)
        // A rotation with a 1000 ms timer, so clear has a pending task to cancel.
        AdsActivityBridge.startAutoRotateBanner(game, alias, layout, 1000)
        AdsActivityBridge.clear(alias, game)
        // Idling past the rotation interval shows that no tick runs to put a view back.
        idle(1000)
        assertEquals(null, AdsManager.getConfig(alias))
        // getPreloader after clear makes a new preloader, so its ad map starts empty.
        assertTrue(AdsManager.getPreloader(alias).preloadedAds.isEmpty() && adWindows().isEmpty())
        // The ready, status and banner-collapse flags of the alias are all reset too.
        assertFalse(AdsActivityBridge.isReady(alias) || AdsActivityBridge.isOverlayOrBannerShowing(alias) || AdsActivityBridge.isBannerCollapseEnabled(alias))
    }
}
