/*
 * Keeps the app's privacy choices in memory and exposes them to the ad code. Child direction is a
 * volatile field; do-not-sell and user consent are state flows that readers observe.
 */
package com.elvelin.inventory.navidad.a11.privacy

import com.elvelin.sirius.api.Privacy
import com.elvelin.sirius.api.UserConsent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds what the app sets through [Privacy]; thread-safe, and usable before init. */
class A11PrivacyServiceImpl : A11PrivacyService, Privacy {
    /**
     * Volatile so a value set on one thread is seen by ad requests that read it on another.
     */
    @Volatile
    private var childDirected: Boolean? = null
    private val doNotSell = MutableStateFlow<Boolean?>(null)
    private val userConsent = MutableStateFlow<UserConsent?>(null)

    override fun isChildDirected(): Boolean? = childDirected

    override fun getDoNotSell(): StateFlow<Boolean?> = doNotSell

    override fun getUserConsent(): StateFlow<UserConsent?> = userConsent

    override fun setDoNotSell(enabled: Boolean) {
        doNotSell.value = enabled
    }

    override fun setChildDirected(enabled: Boolean) {
        childDirected = enabled
    }
}
