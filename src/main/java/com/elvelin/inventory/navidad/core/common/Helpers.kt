package com.elvelin.inventory.navidad.core.common

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import com.elvelin.inventory.api.core.AdTypes
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/** The window's display-cutout mode (a WindowManager.LayoutParams LAYOUT_IN_DISPLAY_CUTOUT_MODE_*); null before API 28. */
fun Activity.getCurrentDisplayCutout(): Int? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) window?.attributes?.layoutInDisplayCutoutMode else null

/** Sets the window's display-cutout mode; null or before API 28 leaves it. */
fun Activity.setDisplayCutout(mode: Int?) {
    if (mode == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
    val window = window ?: return
    window.attributes = window.attributes.apply { layoutInDisplayCutoutMode = mode }
}

object DoubleFormatting {
    /** [value] in plain decimal notation with all its digits, e.g. 0.0015 and not 1.5E-3. */
    fun formatToHighPrecision(value: Double): String = BigDecimal.valueOf(value).toPlainString()
}

/** [px] in density-independent pixels of this device. */
fun getDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).roundToInt()

/** The pairs whose value is not null. */
fun <K, V> mapOfNotNull(vararg pairs: Pair<K, V?>): Map<K, V> =
    pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

/** The latest header-bidding request of each ad type, which hybrid placements name in their requests. */
object RtbRuntimeConfig {
    private val latestRequestIds = ConcurrentHashMap<AdTypes, String>()

    fun getLatestRequestId(adType: AdTypes): String? = latestRequestIds[adType]

    fun setLatestRequestId(adType: AdTypes, requestId: String) {
        latestRequestIds[adType] = requestId
    }
}
