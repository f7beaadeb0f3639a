package com.elvelin.inventory.api.o7.legislation

import com.elvelin.inventory.navidad.a11.privacy.A11PrivacyService
import com.elvelin.sirius.api.UserConsent
import com.elvelin.sirius.api.Vendor

/** The privacy law the user is under. */
enum class JurisdictionZones { GDPR, CCPA, NONE }

/** What a vendor may do for this user; [infoMap] holds "true"/"false" strings by key. */
class VendorInfo(val infoMap: Map<String, Any?>, val isIbaAllowed: Boolean)

/** What is known of the user for a network; a [yearOfBirth] of 0 or less is unknown. */
class LegislationUserData(val yearOfBirth: Int)

/** The privacy a network's SDK reports back; its contents come with the code that reads them. */
class AdapterPrivacy

/** The legislation the networks follow for this user. */
interface LegislationService {
    val jurisdiction: JurisdictionZones
    fun getLegislationUserData(adNetwork: String): LegislationUserData
    fun getVendorInfo(adNetwork: String): VendorInfo
}

/**
 * The legislation that follows from what the app told [privacyService]: the consent's jurisdiction
 * (LGPD is treated as GDPR) and the Google vendor consent. The SDK is told no age.
 */
class PrivacyLegislationService(private val privacyService: A11PrivacyService) : LegislationService {
    override val jurisdiction: JurisdictionZones
        get() = when (privacyService.userConsent.value?.jurisdiction) {
            UserConsent.Jurisdiction.GDPR, UserConsent.Jurisdiction.LGPD -> JurisdictionZones.GDPR
            null -> if (privacyService.doNotSell.value == true) JurisdictionZones.CCPA else JurisdictionZones.NONE
        }

    override fun getLegislationUserData(adNetwork: String) = LegislationUserData(yearOfBirth = 0)

    override fun getVendorInfo(adNetwork: String) = VendorInfo(
        infoMap = emptyMap(),
        isIbaAllowed = privacyService.userConsent.value?.consents?.get(Vendor.GOOGLE_AD_MANAGER.vendorId) == true,
    )
}
