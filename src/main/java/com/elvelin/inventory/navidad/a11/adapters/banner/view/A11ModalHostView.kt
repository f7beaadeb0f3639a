package com.elvelin.inventory.navidad.a11.adapters.banner.view

import android.content.Context
import android.widget.FrameLayout
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.api.a11.A11MrecSize
import com.elvelin.inventory.api.a11.A11ModalAdSize
import kotlin.math.roundToInt

/** The view the app places on screen and an MREC or banner is shown in. */
class A11ModalHostView(context: Context) : FrameLayout(context) {

    /** A fixed size keeps its room even before an ad is in; an adaptive one takes the size of its ad. */
    fun applyAdSize(size: A11ModalAdSize) {
        val (widthDp, heightDp) = when (size) {
            A11MrecSize -> 300 to 250
            A11BannerAdSize.Standard -> 320 to 50
            is A11BannerAdSize.AnchoredAdaptive, is A11BannerAdSize.InlineAdaptive -> 0 to 0
        }
        val density = resources.displayMetrics.density
        minimumWidth = (widthDp * density).roundToInt()
        minimumHeight = (heightDp * density).roundToInt()
    }
}
