package com.zalnevik.aar.ads.model

/** One paid impression of a native ad, as its paid event reports it. */
data class NativeAdsInfo(
    val adUnit: String,
    val valueMicros: Long,
    val currencyCode: String,
    val precisionType: Int,
    val mediationAdapter: String
)
