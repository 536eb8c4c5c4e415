/*
 * Feeds the shared preview checks from the Android app context. Preview is allowed only for a
 * debuggable build of one package name, and the requested URL comes from the application's
 * meta-data. Both functions return false or null when no context is set.
 */
package de.teltedex.caldavmail.domain

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

fun platformCalendarOriginalPreviewEnabled(): Boolean {
    val application = AndroidStorageEnvironment.context ?: return false
    return calendarOriginalAndroidPreviewAllowed(
        application.packageName,
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
    )
}

fun platformCalendarOriginalPreviewApiRequest(): String? {
    val application = AndroidStorageEnvironment.context ?: return null
    return application.packageManager.getApplicationInfo(
        application.packageName,
        PackageManager.GET_META_DATA,
    ).metaData?.getString("morga.calendarOriginalApiUrl")
}
