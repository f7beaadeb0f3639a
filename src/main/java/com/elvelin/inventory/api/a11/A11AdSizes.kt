package com.elvelin.inventory.api.a11

/** The size of an ad shown in a host view. */
sealed class A11ModalAdSize

sealed class A11BannerAdSize : A11ModalAdSize() {
    /** Full width (or [widthDp]), height for the current orientation. */
    data class AnchoredAdaptive(val widthDp: Int?) : A11BannerAdSize()

    /** Inline in content, at most [maxHeightDp] high when given. */
    data class InlineAdaptive(val widthDp: Int?, val maxHeightDp: Int?) : A11BannerAdSize()

    /** The fixed 320x50 banner. */
    data object Standard : A11BannerAdSize()
}

/** The fixed 300x250 medium rectangle. */
data object A11MrecSize : A11ModalAdSize()
