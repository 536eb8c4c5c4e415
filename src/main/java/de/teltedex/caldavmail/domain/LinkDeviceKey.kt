/*
 * Derives a device key from the Android secure ID and returns null when that ID is blank or the
 * fixed ID below. Otherwise it passes an encoded form through importedVCardUid.
 */
package de.teltedex.caldavmail.domain

import android.provider.Settings

internal fun linkDeviceKeyIo(): String? {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    // Blank IDs and this fixed ID cannot identify the device.
    val device = Settings.Secure.getString(
        resolver,
        Settings.Secure.ANDROID_ID
    ).takeUnless { it.isNullOrBlank() || it == "9774d56d682e549c" }
    // A rejected ID yields null, so callers must handle a missing key.
    return device?.let {
        importedVCardUid(
            CollectionFields.encode("contact-link-device", it)
        )
    }
}
