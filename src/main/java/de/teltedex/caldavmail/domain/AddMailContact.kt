/*
 * Adds an email-only contact to a device contact source, or returns false when an undeleted raw
 * contact in that source already has the address. The email lookup supplies matching raw ids, then
 * a raw-contacts query limited to the source's account decides whether any of them counts.
 */
package de.teltedex.caldavmail.domain

import android.provider.ContactsContract

import kotlinx.coroutines.sync.withLock

/**
 * The shared lock spans the duplicate check and the write, so two concurrent calls cannot both
 * find no duplicate and add the same address.
 */
internal suspend fun addMailContactIo(
    source: DeviceContactSource,
    email: String,
    name: String
): Boolean = AndroidDeviceAddressBook.mailContactWrite.withLock {
    if (!source.acceptsMailContact()) throw ContactSourceUnavailable()
    // The source must still be among the current writable sources with the same key.
    if (AndroidDeviceAddressBook.writableSources().none { it.key == source.key && it.acceptsMailContact() }) {
        throw ContactSourceUnavailable()
    }
    val address = email.trim()
    require(address.isNotBlank())
    val resolver = AndroidStorageEnvironment.applicationContext().contentResolver
    val existingRawIds = resolver.query(
        ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI.buildUpon()
            .appendPath(address)
            .build(),
        arrayOf(
            ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS
        ),
        null,
        null,
        null
    ).use { cursor ->
        if (cursor == null) throw ContactSourceUnavailable()
        buildSet {
            while (cursor.moveToNext()) {
                val exactAddress = cursor.getString(1)
                // A lookup row is kept only when its stored address, trimmed, equals the input
                // address ignoring case.
                if (address.equals(exactAddress?.trim(), ignoreCase = true)) {
                    add(cursor.getLong(0))
                }
            }
        }
    }
    val accountSelection = ArrayList<String>()
    val baseSelection = rawContactAccountSelection(source, accountSelection)
    val duplicateExists = contactIdFilters(ContactsContract.RawContacts._ID, existingRawIds).any { (filter, ids) ->
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.DELETED}=0$baseSelection$filter",
            (accountSelection + ids).toTypedArray(),
            null
        )?.use { it.moveToFirst() } ?: throw ContactSourceUnavailable()
    }
    if (duplicateExists) {
        false
    } else {
        val card = VCardDocument.create(name.ifBlank { address }, address)
        writeRawDeviceCard(
            resolver,
            null,
            source,
            null,
            card
        )
        true
    }
}
