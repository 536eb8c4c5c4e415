/*
 * Deletes a contact from the device after a move and returns true only when the deletion goes
 * through. Raw contacts are handed to removeRawDeviceContact. SIM records are deleted only on
 * Android 12 and newer, and only when they still match the snapshot.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.provider.SimPhonebookContract

import androidx.core.content.ContextCompat

internal fun removeTransferredContactIo(
    contact: DeviceAddressContact,
    snapshot: DeviceContactMoveSnapshot
): Boolean {
    if (!contact.canMoveFromDevice()) return false
    val context = AndroidStorageEnvironment.applicationContext()
    // Without WRITE_CONTACTS the function reports false and attempts no delete.
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_CONTACTS
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        return false
    }
    val resolver = context.contentResolver
    // Contacts without a raw ID are treated as SIM records below.
    if (contact.rawId != null) {
        return removeRawDeviceContact(resolver, contact, snapshot)
    }
    if (
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        !contact.canMoveFromSim()
    ) {
        return false
    }
    val (subscriptionId, sourceId) = simContactLocation(contact)
    // Only delete the SIM record if it still matches the snapshot.
    if (readSimCard(resolver, contact).properties != snapshot.card.properties) {
        return false
    }
    // The record is addressed inside the EF_ADN file of its subscription.
    val uri = SimPhonebookContract.SimRecords.getItemUri(
        subscriptionId,
        SimPhonebookContract.ElementaryFiles.EF_ADN,
        sourceId
    )
    // Only exactly one deleted row counts as success, so zero rows report false.
    return resolver.delete(uri, null, null) == 1
}
