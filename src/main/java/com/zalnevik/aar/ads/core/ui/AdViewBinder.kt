/*
 * Fills a NativeAdView layout from a Google Mobile Ads NativeAd. bind looks up each asset view by
 * id, registers it on the ad view, and either fills it from the ad or hides it when that asset is
 * null. It attaches the ad only after all of that. bindMock skips the ad entirely: it hides the
 * media slot and shows a local placeholder image.
 */
package com.zalnevik.aar.ads.core.ui

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zalnevik.aar.R
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

object AdViewBinder {
    /**
     * The NativeAd is assigned only after every asset view and the AdChoices view are registered,
     * so the ad view holds the full set of views when it takes the ad.
     */
    fun bind(ad: NativeAd, adView: NativeAdView) {

        // 1. Headline
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        (adView.headlineView as? TextView)?.text = ad.headline

        // 2. MediaView (OPTIONAL)
        adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        val media = ad.mediaContent
        // A null mediaContent hides the media slot. The safe calls let layouts without an ad_media
        // view bind without failing.
        if (media != null) {
            adView.mediaView?.setMediaContent(media)
            adView.mediaView?.visibility = View.VISIBLE
        } else {
            adView.mediaView?.visibility = View.GONE
        }

        // 3. Body (OPTIONAL)
        adView.bodyView = adView.findViewById<TextView>(R.id.ad_body)
        (adView.bodyView as? TextView)?.let {
            // Visibility is set both ways, not just hidden, so a view reused from an ad that
            // lacked a body shows again for one that has it.
            if (ad.body != null) {
                it.text = ad.body
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        // 4. CTA (OPTIONAL)
        adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)
        (adView.callToActionView as? Button)?.let {
            if (ad.callToAction != null) {
                it.text = ad.callToAction
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        // 5. App Icon (OPTIONAL)
        adView.iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)
        // The icon follows the same null-hides rule as the text assets.
        if (ad.icon != null) {
            (adView.iconView as? ImageView)?.setImageDrawable(ad.icon?.drawable)
            adView.iconView?.visibility = View.VISIBLE
        } else {
            adView.iconView?.visibility = View.GONE
        }

        // 6. Advertiser (OPTIONAL)
        adView.advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)

        (adView.advertiserView as? TextView)?.let {
            if (ad.advertiser != null) {
                it.text = ad.advertiser
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        // Replace the container's content with a fresh AdChoicesView
        val adChoicesContainer = adView.findViewById<FrameLayout>(R.id.ad_choices_container)

        adChoicesContainer?.let { container ->
            val adChoicesView = AdChoicesView(adView.context)
            // Clearing first stops repeated binds into the same layout from stacking several
            // AdChoicesView children.
            container.removeAllViews()
            container.addView(adChoicesView)

            adView.adChoicesView = adChoicesView
        }

        // Assign the NativeAd object to the view
        adView.nativeAd = ad
    }

    /** The DEBUG mock: the placeholder image in place of the ad's media. */
    fun bindMock(adView: NativeAdView) {
        // The media slot is hidden so the placeholder image takes its place.
        adView.findViewById<View>(R.id.ad_media)?.visibility = View.GONE
        adView.findViewById<ImageView>(R.id.img_view_demo)?.apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.bg_btn_bg002_01)
        }
    }
}
