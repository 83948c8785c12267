/*
 * Drives the bridge the way the Unity game would, under Robolectric. It builds a started host
 * activity, creates one alias from the ids property, registers a printing listener and preloads.
 * It then makes the one show call named by the show property and prints the ad headlines left on
 * screen. recorder turns every listener call into a line of text through a dynamic proxy, and
 * headlines walks the view tree of every window. The main looper is idled after each stage so
 * posted loads, timers and activity starts run before the next stage reads their results.
 */
package com.zalnevik.aar.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.zalnevik.aar.R
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.ads.callback.AdCallbackListener
import com.google.gson.Gson
import java.lang.reflect.Proxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A listener that records every event as "name(arguments)" and hands it to [onEvent]. */
fun recorder(events: MutableList<String>, onEvent: (String) -> Unit = {}) =
    Proxy.newProxyInstance(AdCallbackListener::class.java.classLoader, arrayOf(AdCallbackListener::class.java)) { _, method, args ->
        val event = method.name + args.orEmpty().joinToString(", ", "(", ")") { if (it is Array<*>) it.contentToString() else "$it" }
        // Every interface method goes through this handler, default ones included, so
        // onAdInspectorOpened is recorded too. An array argument prints its elements, giving for
        // example onAllPaidAdImpressionEvent([NativeAdsInfo(...)]).
        events += event
        onEvent(event)
    } as AdCallbackListener

/** The headlines of the ads on every window of the app. */
fun headlines(view: View? = null): List<String> = when (view) {
    // With no view given, starts from the root view of every window, which covers the activity and
    // the panels that AdsManager adds to it.
    null -> WindowManagerGlobal.getInstance().windowViews.flatMap { headlines(it) }
    is TextView -> if (view.id == R.id.ad_headline && view.isShown) listOf(view.text.toString()) else emptyList()
    is ViewGroup -> (0 until view.childCount).flatMap { headlines(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Plays the Unity game's part under Robolectric (the Android host here), as the game calls the
 * bridge: -Dids=<ad unit ids, comma separated> -Dshow=<the bridge's show call, optional>.
 */
@RunWith(RobolectricTestRunner::class)
class UnityGameExample {
    @Test
    fun play() {
        // A plain Activity, taken through its whole start-up, is the game's activity here.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val alias = "game"
        // Comma-separated ids with blanks dropped: "a,,b" gives [a, b], and a missing property
        // gives an empty list.
        val ids = System.getProperty("ids").orEmpty().split(',').filter { it.isNotBlank() }
        // Release, so ads are bound for real rather than through bindMock.
        AdsActivityBridge.setEnvironment("release")
        // Gson produces the {"adUnitIds":[...]} shape that the config expects.
        AdsActivityBridge.createInstance(game, alias, Gson().toJson(mapOf("adUnitIds" to ids)))
        // The recorded list is thrown away; each event is only printed as it arrives.
        AdsActivityBridge.setUnityCallback(alias, recorder(mutableListOf()) { println("event $it") })
        AdsActivityBridge.preloadAllAds(alias, game)
        // Runs the posted load callbacks so the ads are preloaded before any show call.
        shadowOf(Looper.getMainLooper()).idle()

        // A layout name, which the bridge turns into a layout resource.
        val layout = "fs_multi_01"
        // An empty property stops after preloading. The coordinate and overlay calls take the
        // alias before the activity, unlike the others.
        when (val show = System.getProperty("show").orEmpty()) {
            "" -> return
            "showSingleAd" -> AdsActivityBridge.showSingleAd(game, alias, layout, 5000)
            "showSingleAdTransparent" -> AdsActivityBridge.showSingleAdTransparent(game, alias, layout, 5000)
            "showAllAdsAtSameTime" -> AdsActivityBridge.showAllAdsAtSameTime(game, alias, layout, 5000)
            "showAdsInSequence" -> AdsActivityBridge.showAdsInSequence(game, alias, layout, intArrayOf(3000, 3000))
            "showManualOverlayAtCoordinate" -> AdsActivityBridge.showManualOverlayAtCoordinate(alias, game, layout, 5000, 16f, 32f)
            "showAutoOverlayAtCoordinate" -> AdsActivityBridge.showAutoOverlayAtCoordinate(alias, game, layout, 5000, 16f, 32f)
            "showOverlayTime" -> AdsActivityBridge.showOverlayTime(alias, game, layout, 5000)
            "showOverlayLoading" -> AdsActivityBridge.showOverlayLoading(alias, game, layout, 5000)
            "showBannerCollapsed" -> AdsActivityBridge.showBannerCollapsed(game, alias, layout, 30000)
            "startAutoRotateBanner" -> AdsActivityBridge.startAutoRotateBanner(game, alias, layout, 10000)
            else -> return println("unknown show call: $show")
        }
        // Runs the work that the show call posted.
        shadowOf(Looper.getMainLooper()).idle()
        // Android would start the activity that the bridge asked for.
        shadowOf(game).nextStartedActivity?.let { intent ->
            Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        }
        // Lets the started activity's own posted work, such as its countdown, run.
        shadowOf(Looper.getMainLooper()).idle()
        // Only visible ad_headline views are counted, so hidden copies are left out.
        println("on screen: ${headlines()}")
    }
}
