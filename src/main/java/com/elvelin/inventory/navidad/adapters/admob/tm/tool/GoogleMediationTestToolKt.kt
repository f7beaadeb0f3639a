@file:JvmName("GoogleMediationTestToolKt")

package com.elvelin.inventory.navidad.adapters.admob.tm.tool

private const val KEY_ADMOB_TEST_ADS = "admob-test-ads"
