/*
 * Writes an edited vCard back into the one device or SIM source that holds a contact. It returns
 * the card as read back after the write. Each failed precondition returns null instead of
 * throwing.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.SimPhonebookContract

import androidx.core.content.ContextCompat

fun writeLinkedContactIo(
    contact: DeviceAddressContact,
    source: DeviceContactSource,
    before: VCardDocument,
    card: VCardDocument,
): VCardDocument? {
    val context = AndroidStorageEnvironment.applicationContext()
    // A contact linked to several sources, or to a different one, is left untouched.
    if (!contact.canMoveFromDevice() || contact.sources.singleOrNull()?.key != source.key) return null
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) !=
        PackageManager.PERMISSION_GRANTED
    ) return null

    val resolver = context.contentResolver
    return if (source.isSim) {
        if (Build.VERSION.SDK_INT < 31 || !source.canLink) return null
        val (subscription, record) = simContactLocation(contact)
        // The contact's subscription must match the source; for example, subscription 2 needs the
        // key "sim:2".
        if (source.key != "sim:$subscription") return null
        // If the SIM record no longer equals before, it changed elsewhere, so the edit is dropped
        // rather than overwriting it.
        if (readSimCard(resolver, contact) != before) return null
        val transfer = card.simTransferCard() ?: return null
        val uri = SimPhonebookContract.SimRecords.getItemUri(
            subscription,
            SimPhonebookContract.ElementaryFiles.EF_ADN,
            record,
        )
        // The transfer card must hold exactly one TEL value, because single() throws otherwise.
        val values = simValues(transfer.displayName, transfer.values("TEL").single())
        if (resolver.update(uri, values, null, null) != 1) return null
        readLinkedSimResult(resolver, source, record)?.second
    } else {
        if (contact.rawId == null) return null
        writeRawDeviceCard(
            resolver,
            contact,
            source,
            before,
            card.linkedAndroidTransferCard(),
            includeTransferMetadata = true,
            verifySource = true,
        )
        // The return value is the card read back from storage, not the card that was passed in.
        readTransferredRawDeviceCard(resolver, contact)
    }
}
