/*
 * Creates a new device contact from a vCard in the given source and returns the stored contact
 * paired with the card read back from it. It returns null when the source cannot link,
 * WRITE_CONTACTS is not granted, or a step yields nothing. SIM sources take the SIM insert path;
 * other sources are written as raw contacts with transfer metadata.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AndroidDeviceAddressBook.createLinkedContactIo(source: DeviceContactSource, card: VCardDocument): Pair<DeviceAddressContact, VCardDocument>? = withContext(Dispatchers.IO) {
    val context = AndroidStorageEnvironment.applicationContext()
    if (!source.canLink || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) return@withContext null
    val resolver = context.contentResolver
    if (source.isSim) {
        // SIM inserts need API 31 or later, and the source must still be among the SIM sources
        // read now, so a removed SIM is refused before writing.
        if (Build.VERSION.SDK_INT < 31 || readSimSources(resolver).none { it.key == source.key }) return@withContext null
        // A card that has no SIM form aborts before anything is inserted.
        val uri = insertSimContact(resolver, source, card.simTransferCard() ?: return@withContext null)
        // SIM record ids must be positive and fit into an Int
        val id = ContentUris.parseId(uri).takeIf { it in 1L..Int.MAX_VALUE } ?: return@withContext null
        return@withContext readLinkedSimResult(resolver, source, id.toInt())
    }
    // The stored contact is read back, so the returned card shows what the provider kept rather
    // than the input card.
    val id = writeRawDeviceCard(resolver, null, source, null, card.linkedAndroidTransferCard(), includeTransferMetadata = true)
    val target = createdRawContact(resolver, source, id) ?: return@withContext null
    target to readTransferredRawDeviceCard(resolver, target)
}
