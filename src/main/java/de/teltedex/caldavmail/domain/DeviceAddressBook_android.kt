/*
 * Reads and writes device contacts through the Android contacts provider and the SIM phonebook
 * provider. SIM sources use keys of the form "sim:<subscription>", and SIM records use
 * "sim:<subscription>:<record>". Each SIM record read gets a snapshot key derived from the device
 * ID, its lookup key, name and number, and readSimCard recomputes it to reject records that
 * changed after listing. Raw contact reads map each contact ID to the account sources of its raw
 * contacts, and channel reads collect email and phone values. Queries over ID sets are split into
 * batches of at most 400 placeholders.
 */
package de.teltedex.caldavmail.domain

import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ContentValues
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.provider.Settings
import android.provider.SimPhonebookContract.ElementaryFiles
import android.provider.SimPhonebookContract.ElementaryFiles.EF_ADN
import android.provider.SimPhonebookContract.SimRecords
import android.telephony.PhoneNumberUtils

private const val SIM_KEY_PREFIX = "sim:"

fun defaultDeviceAddressBook(): DeviceAddressBook =
    AndroidDeviceAddressBook

/**
 * Returns null when the provider yields no cursor or no row for the record. The document's UID is
 * the contact's snapshot key, so readSimCard on the same unchanged record computes the same key.
 */
internal fun readLinkedSimResult(
    resolver: ContentResolver,
    source: DeviceContactSource,
    record: Int
): Pair<DeviceAddressContact, VCardDocument>? {
    // A source key "sim:3" gives subscription 3; a non-numeric remainder makes toInt throw.
    val uri = SimRecords.getItemUri(source.key.removePrefix(SIM_KEY_PREFIX).toInt(), EF_ADN, record)
    val (name, phone) = readSimRecord(resolver, uri) ?: return null
    // The device ID is part of the snapshot key, so identical records on different devices get
    // different keys.
    val deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty()
    val contact = simContact(deviceId, source, record, name, phone)
    val document = VCardDocument.create(contact.name, phone = phone, uid = checkNotNull(contact.snapshotKey)).validate()
    return contact to document
}

/**
 * Re-reads the record the contact points at and fails if it is gone, or if the recomputed snapshot
 * key differs from the stored one, for example after its name was edited on the SIM.
 */
internal fun readSimCard(resolver: ContentResolver, contact: DeviceAddressContact): VCardDocument {
    val (subscriptionId, record) = simContactLocation(contact)
    val uri = SimRecords.getItemUri(subscriptionId, EF_ADN, record)
    val deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty()
    val (name, phone) = readSimRecord(resolver, uri) ?: error("Der SIM-Kontakt ist nicht mehr verfügbar.")
    val snapshotKey = simSnapshotKey(deviceId, contact.lookupKey, name, phone)
    if (snapshotKey != contact.snapshotKey) error("Der SIM-Kontakt hat sich geändert. Bitte die Liste aktualisieren.")
    // A blank SIM name falls back to the number as display name, matching simContact.
    return VCardDocument.create(name.ifBlank { phone }, phone = phone, uid = snapshotKey).validate()
}

// Lookup keys of SIM contacts have the form "sim:<subscription>:<record>".
internal fun simContactLocation(contact: DeviceAddressContact): Pair<Int, Int> {
    // With limit 2, "sim:2:15" splits into "2" and "15", giving (2, 15). A key without a second
    // colon yields one part, and destructuring then throws.
    val (subscription, record) = contact.lookupKey.removePrefix(SIM_KEY_PREFIX).split(':', limit = 2)
    return subscription.toInt() to record.toInt()
}

internal fun insertSimContact(resolver: ContentResolver, source: DeviceContactSource, card: VCardDocument): android.net.Uri {
    val uri = SimRecords.getContentUri(source.key.removePrefix(SIM_KEY_PREFIX).toInt(), EF_ADN)
    // single() throws unless the card has exactly one TEL value. A null insert result raises an
    // error carrying the message key.
    return resolver.insert(uri, simValues(card.displayName, card.values("TEL").single())) ?: error("contacts.sim_edit_failed")
}

/**
 * Only the first row is read. Null columns become empty strings.
 */
internal fun readSimRecord(resolver: ContentResolver, uri: android.net.Uri): Pair<String, String>? =
    resolver.query(uri, arrayOf(SimRecords.NAME, SimRecords.PHONE_NUMBER), null, null, null)?.use { cursor ->
        if (!cursor.moveToFirst()) return null
        Pair(cursor.getString(0).orEmpty(), cursor.getString(1).orEmpty())
    }

internal fun simValues(name: String, phone: String): ContentValues {
    // Separators are stripped before the dialable check, so "+49 (30) 123-45" is stored as
    // "+493012345". The name is trimmed.
    val number = phone.filterNot { it.isWhitespace() || it in "-()." }
    require(number.isNotEmpty() && number.all { PhoneNumberUtils.isDialable(it) }) { "contacts.sim_invalid_number" }
    return ContentValues().apply {
        put(SimRecords.NAME, name.trim())
        put(SimRecords.PHONE_NUMBER, number)
    }
}

/**
 * The local account with blank type and name maps to "phone". All other accounts encode all three
 * parts.
 */
fun rawContactSourceKey(type: String, name: String, dataSet: String): String =
    if (type.isBlank() && name.isBlank()) "phone" else CollectionFields.encode(type, name, dataSet)

/**
 * Returns a fragment that starts with " AND " for appending to a selection, and pushes one bound
 * argument per non-empty part. Empty parts match NULL or ''. A key decoding to ("t", "n", "") adds
 * two arguments and a NULL-or-empty test on the data set.
 */
fun rawContactAccountSelection(source: DeviceContactSource, args: MutableList<String>): String {
    val parts = if (source.key == "phone") List(3) { "" } else CollectionFields.decode(source.key)
    // zip would silently drop columns for a key that decodes to fewer than three parts.
    require(parts.size == 3)
    val columns = listOf(RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME, RawContacts.DATA_SET)
    // For "phone" only type and name are constrained, so any data set matches.
    return columns.take(if (source.key == "phone") 2 else 3).zip(parts).joinToString("") { (column, value) ->
        if (value.isEmpty()) " AND ($column IS NULL OR $column='')" else " AND $column=?".also { args += value }
    }
}

/**
 * A null set means no ID filter: one pass with an empty fragment. Otherwise 1000 IDs give batches
 * of 400, 400 and 200, and an empty set gives no batches.
 */
internal fun contactIdFilters(column: String, ids: Set<Long>?): List<Pair<String, List<String>>> =
    if (ids == null) listOf("" to emptyList()) else ids.chunked(400).map { batch ->
        " AND $column IN (${batch.joinToString(",") { "?" }})" to batch.map(Long::toString)
    }

/**
 * A SIM whose records cannot be read contributes no contacts instead of failing the whole list.
 */
internal fun readSimContacts(resolver: ContentResolver): List<SimContact> =
    readSimSources(resolver).flatMap { source ->
        try {
            readSimSourceContacts(resolver, source)
        } catch (_: ContactSourceUnavailable) {
            emptyList()
        }
    }

/**
 * Only subscriptions that report an ADN file are listed, deduplicated and sorted. Labels are "SIM"
 * for one subscription, otherwise "SIM 1", "SIM 2" by sorted position.
 */
internal fun readSimSources(resolver: ContentResolver): List<DeviceContactSource> {
    val subscriptions = resolver.query(
        ElementaryFiles.CONTENT_URI,
        arrayOf(ElementaryFiles.SUBSCRIPTION_ID, ElementaryFiles.EF_TYPE),
        null,
        null,
        null
    )?.use { cursor ->
        buildList {
            while (cursor.moveToNext()) if (cursor.getInt(1) == EF_ADN) add(cursor.getInt(0))
        }
    }.orEmpty().distinct().sorted()
    return subscriptions.mapIndexed { index, id ->
        DeviceContactSource(SIM_KEY_PREFIX + id, if (subscriptions.size == 1) "SIM" else "SIM ${index + 1}", isSim = true)
    }
}

internal fun readSimSourceContacts(resolver: ContentResolver, source: DeviceContactSource): List<SimContact> {
    val deviceId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID).orEmpty()
    val uri = SimRecords.getContentUri(source.key.removePrefix(SIM_KEY_PREFIX).toInt(), EF_ADN)
    val projection = arrayOf(SimRecords.RECORD_NUMBER, SimRecords.NAME, SimRecords.PHONE_NUMBER)
    // Both a provider IllegalArgumentException and a null cursor are reported as
    // ContactSourceUnavailable.
    val cursor = try {
        resolver.query(uri, projection, null, null, null)
    } catch (_: IllegalArgumentException) {
        throw ContactSourceUnavailable()
    } ?: throw ContactSourceUnavailable()
    return cursor.use {
        buildList {
            while (cursor.moveToNext()) {
                val name = cursor.getString(1).orEmpty()
                val phone = cursor.getString(2).orEmpty()
                add(
                    SimContact(
                        name = name,
                        phone = phone,
                        contact = simContact(deviceId, source, cursor.getInt(0), name, phone)
                    )
                )
            }
        }
    }
}

/**
 * A blank number leaves the phones list empty, and a blank name displays the number.
 */
private fun simContact(deviceId: String, source: DeviceContactSource, record: Int, name: String, phone: String) =
    DeviceAddressContact("${source.key}:$record", name.ifBlank { phone }, setOf(source), simSnapshotKey(deviceId, "${source.key}:$record", name, phone), simName = name, phones = listOf(phone).filter { it.isNotBlank() })

// Changes whenever the SIM record content changes, so stale list entries can be detected.
private fun simSnapshotKey(deviceId: String, lookupKey: String, name: String, phone: String): String =
    importedVCardUid(CollectionFields.encode(deviceId, lookupKey, name, phone))

/**
 * Keeps digits and + * #, so "+49 (30) 12-3" becomes "+4930123".
 */
internal fun normalizeSimNumber(number: String): String = number.filter { it.isDigit() || it in "+*#" }

/**
 * Contacts without phone rows are absent from the map. Numbers are normalized and deduplicated per
 * contact.
 */
internal fun readMirrorPhones(resolver: ContentResolver, contactIds: Set<Long>): Map<Long, Set<String>> =
    buildMap<Long, MutableSet<String>> {
        contactIds.chunked(400).forEach { chunk ->
            resolver.query(
                Phone.CONTENT_URI,
                arrayOf(Phone.CONTACT_ID, Phone.NUMBER),
                "${Phone.CONTACT_ID} IN (${chunk.joinToString(",") { "?" }})",
                chunk.map(Long::toString).toTypedArray(),
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    getOrPut(cursor.getLong(0)) { mutableSetOf() }.add(normalizeSimNumber(cursor.getString(1).orEmpty()))
                }
            }
        }
    }

internal fun readContactSources(
    resolver: ContentResolver,
    accountManager: AccountManager,
    ids: Set<Long>? = null,
    extraSelection: String = "",
    extraArgs: List<String> = emptyList()
): Map<Long, Set<AndroidContactSource>> {
    // An empty set has nothing to look up, while null means all contacts.
    if (ids?.isEmpty() == true) return emptyMap()
    val result = mutableMapOf<Long, MutableSet<AndroidContactSource>>()
    val morgaAccounts = accountManager.getAccountsByType(MORGA_CONTACT_ACCOUNT_TYPE)
    // Maps each account name to its "book-id" user data. It is attached only to raw contacts of
    // that account type.
    val morgaSources = morgaAccounts.associate { it.name to accountManager.getUserData(it, "book-id") }
    val allProjection = arrayOf(
        RawContacts.CONTACT_ID,
        RawContacts.ACCOUNT_TYPE,
        RawContacts.ACCOUNT_NAME,
        RawContacts.DATA_SET,
        RawContacts._ID,
        RawContacts.SOURCE_ID
    )
    // Falls back to the base columns for the remaining batches once the provider rejects the read-only column.
    var projection = allProjection + RawContacts.RAW_CONTACT_IS_READ_ONLY
    contactIdFilters(RawContacts.CONTACT_ID, ids).forEach { (filter, args) ->
        val selection = "${RawContacts.DELETED}=0$extraSelection$filter"
        // No arguments are passed as null rather than an empty array.
        val selectionArgs = (extraArgs + args).toTypedArray().takeIf { it.isNotEmpty() }
        fun query(columns: Array<String>) = resolver.query(RawContacts.CONTENT_URI, columns, selection, selectionArgs, RawContacts._ID)
        val cursor = try {
            query(projection)
        } catch (error: IllegalArgumentException) {
            // Only a rejection naming the read-only column triggers the fallback, and other errors
            // propagate. The reduced projection stays in place for later batches.
            if (error.message?.contains(RawContacts.RAW_CONTACT_IS_READ_ONLY, ignoreCase = true) != true) throw error
            projection = allProjection
            query(projection)
        } ?: if (extraSelection.isNotEmpty()) throw ContactSourceUnavailable() else return@forEach
        cursor.use {
            // After the fallback the column is missing (index -1). Every non-proprietary raw
            // contact then counts as writable.
            val readOnlyColumn = cursor.getColumnIndex(RawContacts.RAW_CONTACT_IS_READ_ONLY)
            while (it.moveToNext()) {
                val type = it.getString(1).orEmpty()
                val account = it.getString(2).orEmpty()
                val dataSet = it.getString(3).orEmpty()
                val proprietary = proprietaryContactSource(type, account)
                val androidSimSlot = androidSimMirrorSlot(account)
                val writable = (readOnlyColumn < 0 || cursor.getInt(readOnlyColumn) == 0) && proprietary == null
                // Order matters: proprietary sources win over SIM mirrors, then the local phone
                // account, then ordinary accounts. Mirror slot 1 is labelled "SIM", and any other
                // slot is labelled "SIM 2".
                val source = when {
                    proprietary != null -> DeviceContactSource(
                        "proprietary:${proprietary.settingId}",
                        proprietary.label,
                        false
                    )
                    androidSimSlot != null -> DeviceContactSource(
                        "sim-mirror:$androidSimSlot",
                        if (androidSimSlot == 1) "SIM" else "SIM 2",
                        false
                    )
                    type.isBlank() && account.isBlank() ->
                        DeviceContactSource("phone", "", writable)
                    else -> {
                        val key = rawContactSourceKey(type, account, dataSet)
                        // Label example: account "a" with data set "d" gives "a · d". A blank
                        // account falls back to the type.
                        val label = listOf(account.ifBlank { type }, dataSet).filter(String::isNotBlank).joinToString(" · ")
                        DeviceContactSource(key, label, writable && !isMorgaPublishedContactType(type))
                    }
                }
                // A contact aggregated from several raw contacts collects one entry per raw
                // contact, keyed by contact ID.
                result.getOrPut(it.getLong(0)) { mutableSetOf() }.add(AndroidContactSource(
                    source,
                    it.getLong(4),
                    writable,
                    androidSimSlot != null,
                    proprietary,
                    if (type == MORGA_CONTACT_ACCOUNT_TYPE) morgaSources[account] else null,
                    it.getString(5)
                ))
            }
        }
    }
    return result
}

/**
 * Returns values keyed by raw contact ID and by aggregate contact ID. The two MIME types are the
 * first selection arguments, followed by the batch IDs.
 */
internal fun readContactChannels(
    resolver: ContentResolver,
    ids: Set<Long>?
): Pair<Map<Long, DeviceContactChannels>, Map<Long, DeviceContactChannels>> {
    val rawResult = mutableMapOf<Long, DeviceContactChannels>()
    val contactResult = mutableMapOf<Long, DeviceContactChannels>()
    contactIdFilters(Data.CONTACT_ID, ids).forEach { (filter, args) ->
        resolver.query(
            Data.CONTENT_URI,
            arrayOf(Data.RAW_CONTACT_ID, Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1),
            "${Data.MIMETYPE} IN (?, ?)$filter",
            (listOf(CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE) + args).toTypedArray(),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Null or blank values are skipped, so they never create an empty channel entry.
                val value = cursor.getString(3)?.takeIf(String::isNotBlank) ?: continue
                val mime = cursor.getString(2)
                rawResult.getOrPut(cursor.getLong(0)) { DeviceContactChannels() }.add(value, mime)
                contactResult.getOrPut(cursor.getLong(1)) { DeviceContactChannels() }.add(value, mime)
            }
        }
    }
    return rawResult to contactResult
}
