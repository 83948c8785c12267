/*
 * Tests AdPreloader directly, with callbacks that append to the shared events list, on AdsTest's
 * activity. batch clears the events, preloads a config, idles, and keeps only batch-level events.
 * The tests check which batch result fires, that ids already loading or loaded are skipped, and
 * that a full-screen close resets the states so the next batch loads again.
 */
package com.zalnevik.aar

import com.zalnevik.aar.ads.core.load.AdPreloader
import com.zalnevik.aar.ads.model.AdState
import com.zalnevik.aar.ads.model.AndroidNAConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdPreloaderTest : AdsTest() {
    private fun preloader() = AdPreloader(
        onLoaded = { events += "loaded $it" }, onFailed = { unit, _ -> events += "failed $unit" },
        onAdDisplayable = { events += "displayable" }, onAllFailed = { events += "allFailed" },
        onAllSuccess = { events += "allSuccess" }, onFullScreenClosed = { events += "fullScreenClosed" }
    )

    private fun batch(preloader: AdPreloader, vararg ids: String): List<String> {
        events.clear()
        preloader.preloadAll(game, AndroidNAConfig(ids.toList()))
        idle()
        // Per-unit lines have a space, such as "loaded u1", and are dropped; "allSuccess" has none
        // and is kept.
        return events.filter { " " !in it }
    }

    @Test
    fun aBatchThatAllLoadsAllFailsOrPartlyLoads() {
        assertEquals(listOf("allSuccess", "displayable"), batch(preloader(), unit1, unit2))
        // A batch where every ad fails gets no displayable event.
        assertEquals(listOf("allFailed"), batch(preloader(), "bad", "worse"))
        assertEquals(listOf("displayable"), batch(preloader(), unit1, "bad"))
    }

    @Test
    fun loadingAndLoadedIdsAreSkippedAndTheCacheJudgesAnEmptyBatch() {
        val preloader = preloader()
        preloader.preloadOne(game, unit1)
        // The second call comes while the first is still loading, so it is skipped and only one
        // "loaded" follows.
        preloader.preloadOne(game, unit1)
        idle()
        assertEquals(listOf("loaded $unit1", "displayable"), events)
        batch(preloader, unit1, unit2)
        // unit1 is already loaded, so only unit2 loads in this batch.
        assertEquals(listOf("loaded $unit2"), events.filter { it.startsWith("loaded") })
        // Every id is already loaded, so the batch succeeds without loading anything.
        assertEquals(listOf("allSuccess"), batch(preloader, unit1, unit2))
        // An empty batch on a fresh preloader reports allFailed.
        assertEquals(listOf("allFailed"), batch(preloader()))
    }

    @Test
    fun aFullScreenCloseResetsTheStatesSoTheNextBatchLoadsAgain() {
        val preloader = preloader()
        batch(preloader, unit1, "bad")
        preloader.notifyFullScreenClosed()
        // After the close, no ad is kept and every state is FAILED.
        assertTrue(preloader.preloadedAds.isEmpty() && preloader.adStates.values.all { it == AdState.FAILED })
        assertEquals("fullScreenClosed", events.last())
        batch(preloader, unit1, "bad")
        // With the states reset, unit1 loads again and "bad" fails again.
        assertEquals(listOf("loaded $unit1", "failed bad", "displayable"), events)
    }
}
