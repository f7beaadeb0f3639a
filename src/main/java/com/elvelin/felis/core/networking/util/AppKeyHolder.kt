package com.elvelin.felis.core.networking.util

/** The app key given at SDK init; backend requests send it. */
object AppKeyHolder {
    @Volatile
    var appKey: String? = null
}
