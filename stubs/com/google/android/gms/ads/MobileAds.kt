/*
 * Stand-in for Google's Mobile Ads SDK (not served by Maven Central): only the members this
 * library calls. It never touches a network: an ad unit id of the form ca-app-pub-<digits>/<digits>
 * loads an ad made from that id, any other id fails as an invalid id.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    private var initialized = false
    private var configuration = RequestConfiguration(emptyList())

    @JvmStatic
    fun initialize(context: Context, listener: (Boolean) -> Unit) {
        initialized = true
        listener(initialized)
    }

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    @JvmStatic
    fun getRequestConfiguration() = configuration

    /** The inspector opens only once the SDK is initialised. */
    @JvmStatic
    fun openAdInspector(context: Context, listener: (AdError?) -> Unit) {
        listener(if (initialized) null else AdError(3, "MobileAds is not initialized"))
    }
}

class RequestConfiguration(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds = emptyList<String>()
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int)

class ResponseInfo(val mediationAdapterClassName: String?)

class MediaContent

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
}

class AdLoader private constructor(
    private val adUnitId: String,
    private val onNativeAd: ((NativeAd) -> Unit)?,
    private val listener: AdListener?
) {
    /** Answers later on the main looper, as the SDK answers after its request. */
    fun loadAd(request: AdRequest) {
        // The request is ignored here, while the real AdLoader sends it, with any targeting it
        // carries, to the ad server; only the form of the unit id decides the outcome.
        Handler(Looper.getMainLooper()).post {
            if (adUnitId.matches(Regex("ca-app-pub-\\d+/\\d+"))) onNativeAd?.invoke(NativeAd(adUnitId, listener))
            else listener?.onAdFailedToLoad(LoadAdError(1, "Invalid ad unit ID"))
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var onNativeAd: ((NativeAd) -> Unit)? = null
        private var listener: AdListener? = null
        fun forNativeAd(onNativeAd: (NativeAd) -> Unit) = apply { this.onNativeAd = onNativeAd }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(adUnitId, onNativeAd, listener)
    }
}
