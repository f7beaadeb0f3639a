package com.elvelin.inventory.api.core

/** How a banner view is sized in its container; [widthDp] and [heightDp] tell the size an adaptive ad took. */
enum class BannerAdSizes {
    NORMAL, FIT_PARENT, MAX_ADAPTIVE;

    var heightDp: Int = 0
    var widthDp: Int = 0
}
