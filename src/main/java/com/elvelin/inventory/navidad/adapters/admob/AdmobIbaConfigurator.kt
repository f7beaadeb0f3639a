/*
 * Applies AdMob privacy tags and a maximum ad content rating to a request, based on data from the
 * legislation service. setChildDirected branches on the current jurisdiction. Under GDPR it reads
 * vendor-info flags, resolves an under-age-of-consent tag, and writes it to both the extras bundle
 * and the request builder. Elsewhere it sets the child-directed tag, unless the zone is CCPA and a
 * US privacy string is stored. setAdContentRating turns the birth year into an age and picks the
 * most mature rating whose age range contains it. No state is kept between calls; only the passed
 * builder and bundle are changed.
 */
package com.elvelin.inventory.navidad.adapters.admob

import android.content.SharedPreferences
import android.os.Bundle

import com.elvelin.felis.base.logger.internal
import com.elvelin.inventory.api.o7.legislation.JurisdictionZones
import com.elvelin.inventory.api.o7.legislation.VendorInfo
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.admob.payloads.AdmobPayloadData
import com.google.android.gms.ads.RequestConfiguration

import java.util.Calendar

import timber.log.Timber

class AdmobIbaConfigurator(
  private val appServices: AppServices,
  private val adNetwork: String
) {
  companion object {
    /**
     * 0 and 1 are passed to the builder's tag setters as the false and true values.
     */
    private const val LOW_AGE_GATE_LIMIT = 0
    private const val HIGH_AGE_GATE_LIMIT = 1
  }

  /**
   * Entry function to figure jurisdiction and set childDirected accordingly
   * */
  fun setChildDirected(
    sharedPreferences: SharedPreferences,
    isIbaAdapter: Boolean,
    bundle: Bundle,
    requestConfigurationBuilder: RequestConfiguration.Builder
  ) {
    // The zone is read once, so the non-GDPR branch receives the same value the branch was chosen
    // on.
    val jurisdiction = appServices.legislationService.jurisdiction
    when (jurisdiction) {
      JurisdictionZones.GDPR -> setGDPRChildDirected(
        sharedPreferences, isIbaAdapter, requestConfigurationBuilder, bundle
      )
      else -> setNonGDPRChildDirected(
        sharedPreferences, requestConfigurationBuilder,
        isIbaAdapter, jurisdiction
      )
    }
  }

  /**
   * Set AdContentRating from payload to filter AdContent
   * */
  fun setAdContentRating(
    requestConfigurationBuilder: RequestConfiguration.Builder,
    admobPayloadData: AdmobPayloadData
  ) {
    // When the payload has no rating map, nothing is set, not even the default rating.
    admobPayloadData.contentRating?.let { contentRatings ->
      val actualAge =
        appServices.legislationService.getLegislationUserData(adNetwork)
          .yearOfBirth.takeUnless { it <= 0 }?.let {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            currentYear - it
          }
      when {
        // When the age is unknown, the payload's default rating is used if it has one.
        actualAge == null -> {
          admobPayloadData.defaultContentRating?.let { adContentRating ->
            requestConfigurationBuilder.setMaxAdContentRating(adContentRating)
          }
        }
        else -> {
          getAgeValidCategories(contentRatings, actualAge).let { ageValidRatings ->
            val selectedRating = getHighestContentRating(ageValidRatings)
            // The builder is left untouched if no range contains the age or if none of the
            // matching ratings is a known one.
            selectedRating?.let { rating ->
              requestConfigurationBuilder.setMaxAdContentRating(rating)
              Timber.internal("admob").d("AdmobHB setting content rating $rating")
            }
          }
        }
      }
    }
  }

  // Ratings ordered from least to most mature; unknown ratings are ignored
  private fun getHighestContentRating(ageValidCategories: Map<String, List<Int>>): String? {
    // Ratings are listed from least to most mature, and the most mature valid one wins. For
    // example, the keys PG, T and X reduce to T: X is dropped as unknown, and T has index 2
    // against PG's 1.
    val ratingOrder = listOf(
      "G",
      "PG",
      "T",
      "MA"
    )
    return ageValidCategories.keys
      .filter { ratingOrder.contains(it) }
      .maxByOrNull { ratingOrder.indexOf(it) }
  }

  /**
   * Each age range list must hold at least two numbers; the first two are inclusive bounds. For
   * example, [13, 17] matches ages 13 through 17.
   */
  private fun getAgeValidCategories(
    contentRatings: Map<String, List<Int>>,
    actualAge: Int
  ): Map<String, List<Int>> {
    val ageValidCategories = mutableMapOf<String, List<Int>>()
    contentRatings.forEach { (rating, ageRange) ->
      if (IntRange(ageRange[0], ageRange[1]).contains(actualAge)) {
        ageValidCategories[rating] = contentRatings[rating] ?: emptyList()
      }
    }
    return ageValidCategories
  }

  /**
   * The child-directed tag is 1 for non-IBA adapters and 0 for IBA adapters. The exception is CCPA
   * with an IABUSPrivacy_String present in the preferences, where the tag is left unset.
   */
  private fun setNonGDPRChildDirected(
    sharedPreferences: SharedPreferences,
    builderRequest: RequestConfiguration.Builder,
    isIbaAdapter: Boolean,
    jurisdictionZone: JurisdictionZones
  ) {
    val isIabUsPrivacyStringAvailable = sharedPreferences.contains("IABUSPrivacy_String")
    val isChildDirected: Boolean?
    Timber.internal("admob").d(
      """
              setNonGDPRChildDirected()
              jurisdictionZone: $jurisdictionZone,
              isIabUsPrivacyStringAvailable: $isIabUsPrivacyStringAvailable,
              isIbaAdapter: $isIbaAdapter
            """.trimIndent()
    )

    isChildDirected =
      if (jurisdictionZone == JurisdictionZones.CCPA && isIabUsPrivacyStringAvailable) {
        null
      } else {
        isIbaAdapter.not()
      }

    if (isChildDirected == null) {
      Timber.internal("admob").d("isChildDirected flag not set (null)")
      return
    } else {
      Timber.internal("admob").d("isChildDirected: $isChildDirected")
      builderRequest.setTagForChildDirectedTreatment(
        if (isChildDirected) {
          HIGH_AGE_GATE_LIMIT
        } else {
          LOW_AGE_GATE_LIMIT
        }
      )
    }
  }

  /**
   * Vendor-info flags that are missing or not a string count as false.
   */
  private fun setGDPRChildDirected(
    sharedPreferences: SharedPreferences,
    isIBAAdapter: Boolean,
    builderRequest: RequestConfiguration.Builder,
    bundle: Bundle
  ) {
    with(appServices.legislationService.getVendorInfo(adNetwork)) {
      val isIABVendor = getBoolForKey("isIabVendor")
      val isAgeLimitPassed = getBoolForKey("isAdvertisingAgeLimitPassed")
      val isIBAAllowed = isIbaAllowed
      val isSystemOptOut = getBoolForKey("isSystemOptOut")
      val isIabTcfConsentStringAvailable =
        sharedPreferences.contains("IABTCF_TCString")
      Timber.internal("admob").d(
        """
              setGDPRChildDirected()
              isIabTcfConsentStringAvailable: $isIabTcfConsentStringAvailable,
              isSystemOptOut: $isSystemOptOut,
              isIABVendor: $isIABVendor,
              isAgeLimitPassed: $isAgeLimitPassed,
              isIBAAllowed: $isIBAAllowed,
              isIBAAdapter: $isIBAAdapter,
            """.trimIndent()
      )

      val tfua = resolveTfua(
        isSystemOptOut, isIABVendor, isIabTcfConsentStringAvailable,
        isAgeLimitPassed, isIBAAllowed, isIBAAdapter
      )
      Timber.internal("admob").d("tag_for_under_age_of_consent = $tfua")
      // A null result leaves both the bundle and the builder untouched.
      tfua?.let {
        bundle.putBoolean("tag_for_under_age_of_consent", tfua)
        builderRequest.setTagForUnderAgeOfConsent(
          if (tfua) HIGH_AGE_GATE_LIMIT else LOW_AGE_GATE_LIMIT
        )
      }
    }
  }

  /**
   * Branches are checked in order and the first match wins, so moving one changes the result. A
   * true result tags the user as under age, false tags them as not under age, and null leaves the
   * request as is. For example, age passed, IBA allowed, IBA adapter and a non-IAB vendor skip
   * every earlier branch and reach the false branch.
   */
  private fun resolveTfua(
    isSystemOptOut: Boolean,
    isIABVendor: Boolean,
    isIabTcfConsentStringAvailable: Boolean,
    isAgeLimitPassed: Boolean,
    isIBAAllowed: Boolean,
    isIBAAdapter: Boolean
  ) = when {
    // ADD AGE GATE
    isSystemOptOut -> {
      Timber.internal("admob").d("SystemOptOut")
      true
    }
    isIABVendor && !isIabTcfConsentStringAvailable -> {
      Timber.internal("admob").d("IAB consent string not available for IABVendor")
      true
    }
    // ADD AGE GATE
    !isAgeLimitPassed && !isIBAAllowed && !isIBAAdapter -> {
      Timber.internal("admob").d("underAge contextual adapter")
      true
    }
    // AS IS
    !isAgeLimitPassed && isIBAAdapter -> {
      null
    }
    // ADD AGE GATE
    isAgeLimitPassed && !isIBAAllowed && !isIBAAdapter && !isIABVendor -> {
      Timber.internal("admob").d("nonIAB vendor contextual adapter with NO consent")
      true
    }
    // AS IS
    isAgeLimitPassed && !isIBAAllowed && !isIBAAdapter -> {
      Timber.internal("admob").d("IAB vendor contextual adapter with NO consent")
      null
    }
    // AS IS
    isAgeLimitPassed && !isIBAAllowed -> {
      null
    }
    // ADD AGE GATE
    isAgeLimitPassed && !isIBAAdapter && !isIABVendor -> {
      Timber.internal("admob").d("nonIAB vendor contextual adapter with consent")
      true
    }
    // AS IS
    isAgeLimitPassed && !isIBAAdapter -> {
      Timber.internal("admob").d("IAB vendor contextual adapter with consent")
      null
    }
    // NO AGE GATE
    isAgeLimitPassed && !isIABVendor -> {
      Timber.internal("admob").d("nonIAB vendor IBA adapter with consent")
      false
    }
    // AS IS
    isAgeLimitPassed -> {
      Timber.internal("admob").d("IAB vendor IBA adapter with consent")
      null
    }
    else -> {
      null
    }
  }

  /**
   * toBoolean accepts "true" in any letter case; any other string gives false.
   */
  private fun VendorInfo.getBoolForKey(key: String) = (infoMap[key] as? String)?.toBoolean() ?: false
}
