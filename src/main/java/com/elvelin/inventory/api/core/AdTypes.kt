/*
 * Lists the ad formats; isAnyOf tests membership in several at once.
 */
package com.elvelin.inventory.api.core

/** The ad formats. */
enum class AdTypes {
    BANNER, INTERSTITIAL, REWARDED, SPLASH, HOT_SPLASH, MREC, NATIVE;

    fun isAnyOf(vararg types: AdTypes): Boolean = this in types
}
