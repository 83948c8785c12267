package com.zalnevik.aar.ui.feature.nativeads.fullscreen.multiple

import com.zalnevik.aar.ui.feature.nativeads.fullscreen.single.SingleNativeAdFullScreenActivity

/** Every preloaded ad of the alias on one screen: the bridge starts it in mode "all". */
class MultipleNativeAdsFullScreenActivity : SingleNativeAdFullScreenActivity()
