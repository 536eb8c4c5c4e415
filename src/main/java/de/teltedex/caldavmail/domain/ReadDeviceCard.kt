/*
 * Loads a device contact as a vCard in one of three ways: through the raw-contact reader when a
 * raw id exists, through the SIM reader on Android 12+ for "sim:" lookup keys, or else through the
 * system vCard export, which is size-capped, normalized and tagged with ANDROID_ID.
 */
package de.teltedex.caldavmail.domain

import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings

import de.teltedex.caldavmail.protocol.DeviceVCardConverter

import kotlin.text.Charsets

internal suspend fun cardIo(contact: DeviceAddressContact): VCardDocument {
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    contact.rawId?.let { return readRawDeviceCard(resolver, contact) }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        contact.lookupKey.startsWith("sim:")
    ) {
        return readSimCard(resolver, contact)
    }
    val uri = Uri.withAppendedPath(
        ContactsContract.Contacts.CONTENT_VCARD_URI,
        contact.lookupKey
    )
    val text = resolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { reader ->
        buildString {
            val buffer = CharArray(8_192)
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                // The cap is checked before appending, so the text never exceeds 4,000,000 chars,
                // and at 3,995,000 chars a further 8,192-char read fails.
                require(length + count <= 4_000_000) { "vCard ist zu groß." }
                append(buffer, 0, count)
            }
        }
    } ?: error("Android-Kontakt konnte nicht geöffnet werden.")
    // A missing or blank ANDROID_ID becomes a null scope.
    val deviceScope = Settings.Secure.getString(
        resolver,
        Settings.Secure.ANDROID_ID
    )?.takeIf(String::isNotBlank)
    return deviceContactCard(DeviceVCardConverter.normalize(text), contact, deviceScope)
}
