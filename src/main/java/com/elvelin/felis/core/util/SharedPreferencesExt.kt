package com.elvelin.felis.core.util

import android.content.SharedPreferences

/** Reads a Long, giving [defValue] when the key holds a value of another type. */
fun SharedPreferences.getLongSafe(key: String, defValue: Long): Long =
    try {
        getLong(key, defValue)
    } catch (e: ClassCastException) {
        defValue
    }
