/*
 * Reads the installed package's version name, returning a fixed label when it is null or blank.
 */
package de.teltedex.caldavmail.domain

internal fun androidAppVersion(): String {
    val appContext = AndroidStorageEnvironment.applicationContext()
    @Suppress("DEPRECATION")
    return appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        ?.takeIf { it.isNotBlank() }
        ?: "unbekannt"
}
