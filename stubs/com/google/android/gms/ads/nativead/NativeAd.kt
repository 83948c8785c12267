/*
 * Stand-in for the native ad classes of Google's Mobile Ads SDK: an ad whose texts are made from
 * its ad unit id, and the views that show it. Showing an ad on a NativeAdView records an
 * impression (a paid event); a click on its call-to-action reaches the loader's AdListener.
 */
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.ResponseInfo

class NativeAd internal constructor(adUnitId: String, internal val listener: AdListener?) {
    val headline = "Ad ${adUnitId.substringAfterLast('/')}"
    val body: String? = "Native ad of unit $adUnitId"
    val callToAction: String? = "Open"
    val advertiser: String? = "Publisher ${adUnitId.substringBefore('/')}"
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    val responseInfo: ResponseInfo? = null
    private var onPaid: ((AdValue) -> Unit)? = null

    fun setOnPaidEventListener(listener: (AdValue) -> Unit) {
        onPaid = listener
    }

    internal fun recordImpression() = onPaid?.invoke(AdValue(1000, "USD", 1))

    fun destroy() {
        onPaid = null
    }

    class Image(val drawable: Drawable?)
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var advertiserView: View? = null
    var mediaView: MediaView? = null
    var adChoicesView: AdChoicesView? = null
    var nativeAd: NativeAd? = null
        set(ad) {
            field = ad
            // The impression and its paid event fire as soon as an ad is set, whether or not the
            // view is on screen; the real SDK records one when the ad view is shown.
            ad?.recordImpression()
            callToActionView?.setOnClickListener { ad?.listener?.run { onAdClicked(); onAdOpened() } }
        }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var content: MediaContent? = null

    fun setMediaContent(content: MediaContent) {
        this.content = content
    }
}

class AdChoicesView(context: Context) : FrameLayout(context)
