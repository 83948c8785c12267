package com.zalnevik.aar.ui.feature.nativeads.fullscreen.singletransparent

import com.zalnevik.aar.ui.feature.nativeads.fullscreen.single.SingleNativeAdFullScreenActivity

/** The single ad screen on the translucent theme that the manifest gives it. */
class SingleTransparentNativeAdFullScreenActivity : SingleNativeAdFullScreenActivity()
