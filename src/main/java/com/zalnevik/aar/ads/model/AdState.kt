/*
 * The load state that AdPreloader's adStates keeps for each ad unit.
 */
package com.zalnevik.aar.ads.model

enum class AdState { LOADING, LOADED, FAILED }
