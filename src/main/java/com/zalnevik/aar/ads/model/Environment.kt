/*
 * The bridge's environment; in DEBUG, AdsManager binds the mock image instead of the ad.
 */
package com.zalnevik.aar.ads.model

enum class Environment { DEBUG, STAGING, RELEASE }
