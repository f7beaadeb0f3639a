package com.elvelin.felis.core.info

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The user id the backend requests carry; null until the app gives one. */
object UidProvider {
    private val current = MutableStateFlow<String?>(null)

    val uid: StateFlow<String?> = current.asStateFlow()

    fun setUid(uid: String?) {
        current.value = uid
    }
}
