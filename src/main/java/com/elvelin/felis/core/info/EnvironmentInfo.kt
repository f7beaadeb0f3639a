package com.elvelin.felis.core.info

import android.content.Context
import android.os.Build
import java.util.Locale

/** What the backend requests tell about the app and the device. */
class EnvironmentInfo(context: Context) {
    val appVersionName: String = context.packageManager
        .getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** The app's id at the backend: its application id. */
    val backendAppId: String = context.packageName

    /** The device's country, from its locale. */
    val countryCode: String = Locale.getDefault().country

    val deviceInfo = DeviceInfo(
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        model = Build.MODEL.orEmpty(),
        osSdk = Build.VERSION.SDK_INT,
    )

    data class DeviceInfo(val osVersion: String, val model: String, val osSdk: Int)
}
