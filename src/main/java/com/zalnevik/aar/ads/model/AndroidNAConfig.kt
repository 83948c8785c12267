package com.zalnevik.aar.ads.model

/** The ad units of one alias, parsed by Gson from `{"adUnitIds":[...]}`. */
data class AndroidNAConfig(val adUnitIds: List<String>)
