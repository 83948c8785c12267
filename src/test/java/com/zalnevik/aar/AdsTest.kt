/*
 * Base class for the Robolectric tests. Before each test it builds a started activity and sets the
 * release environment; after each test it clears the alias through the bridge. The helpers create
 * the alias from a JSON list of ids, preload with a recording listener, advance the main looper,
 * launch the activity the bridge asked to start, and find ad views on windows.
 */
package com.zalnevik.aar

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.FrameLayout
import com.zalnevik.aar.ads.bridge.AdsActivityBridge
import com.zalnevik.aar.example.recorder
import com.google.android.gms.ads.nativead.NativeAdView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The game's side of every test: an activity, one alias and a listener that records its events. */
@RunWith(RobolectricTestRunner::class)
abstract class AdsTest {
    protected val alias = "alias"
    protected val unit1 = "ca-app-pub-1/1"
    protected val unit2 = "ca-app-pub-1/2"
    protected val layout = "fs_multi_01"
    /**
     * Filled by recorder with lines of the form name(arguments).
     */
    protected val events = mutableListOf<String>()
    protected lateinit var game: Activity

    @Before
    fun startGame() {
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdsActivityBridge.setEnvironment("release")
    }

    /**
     * AdsManager and the bridge keep their maps across tests, so each test clears the alias's
     * config, views, timers and preloader.
     */
    @After
    fun clearAlias() = AdsActivityBridge.clear(alias, game)

    protected fun create(vararg ids: String) =
        AdsActivityBridge.createInstance(game, alias, """{"adUnitIds":[${ids.joinToString { "\"$it\"" }}]}""")

    /** createInstance, the recording listener, preloadAllAds and the stand-in's answers; events start empty. */
    protected fun preload(vararg ids: String = arrayOf(unit1, unit2)) {
        create(*ids)
        AdsActivityBridge.setUnityCallback(alias, recorder(events))
        AdsActivityBridge.preloadAllAds(alias, game)
        idle()
        // Cleared so a test sees only the events that follow the preload.
        events.clear()
    }

    /**
     * Advances the clock by ms and runs what falls due; 0 runs only what is already due.
     */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The activity that the bridge started, launched as Android would. */
    protected fun launch(): Activity {
        val intent = shadowOf(game).nextStartedActivity
        // The class named in the intent is built with that same intent, so its extras reach
        // onCreate.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
    }

    /** The ad views that overlays and banners put on windows, some in a wrapper. */
    protected fun adWindows() = WindowManagerGlobal.getInstance().windowViews
        .mapNotNull { it as? NativeAdView ?: (it as? FrameLayout)?.getChildAt(0) as? NativeAdView }

    /**
     * The view must contain the id, or this throws.
     */
    protected fun View.visibilityOf(id: Int) = findViewById<View>(id)!!.visibility
}
