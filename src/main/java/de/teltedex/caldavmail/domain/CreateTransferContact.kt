/*
 * Writes a vCard as a new contact in the given source and returns the card as read back from
 * storage, or null without WRITE_CONTACTS or when reading back fails. Unlike linked creation, it
 * skips the canLink and SIM-listing checks and returns no contact handle.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidDeviceAddressBook.createTransferContactIo(source: DeviceContactSource, card: VCardDocument): VCardDocument? = withContext(Dispatchers.IO) {
    val context = AndroidStorageEnvironment.applicationContext()
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) return@withContext null
    val resolver = context.contentResolver
    if (source.isSim) {
        if (Build.VERSION.SDK_INT < 31) return@withContext null
        val uri = insertSimContact(resolver, source, card)
        val saved = readSimRecord(resolver, uri) ?: return@withContext null
        // A SIM record holds only a name and a phone number, so a blank name falls back to the
        // number: name "" with phone "123" gives a card named "123".
        return@withContext VCardDocument.create(saved.first.ifBlank { saved.second }, phone = saved.second)
    }
    val id = writeRawDeviceCard(resolver, null, source, null, card, includeTransferMetadata = true)
    val target = createdRawContact(resolver, source, id) ?: return@withContext null
    readTransferredRawDeviceCard(resolver, target)
}
