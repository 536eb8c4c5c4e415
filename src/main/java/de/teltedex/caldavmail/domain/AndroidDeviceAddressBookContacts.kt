/*
 * Builds the device address book list from Android system contacts for an optional search text,
 * merging each aggregate contact with its raw-contact sources and SIM card entries. It first
 * queries the aggregate rows, then loads sources, email and phone channels, and name parts,
 * limited to the found contact ids when a search is given. SIM entries that duplicate an aggregate
 * through a SIM mirror account are folded into that aggregate as variants. Remaining SIM entries
 * that match the search are appended after the aggregates.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.accounts.AccountManager
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

/** Liest Android-Systemkontakte über ContactsContract ohne externe Library. */
internal suspend fun androidDeviceAddressBookContacts(search: String): List<DeviceAddressContact> {
    val context = AndroidStorageEnvironment.applicationContext()
    // Without READ_CONTACTS this throws a SecurityException whose message is the key
    // contacts.android_permission, before any query runs.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        throw SecurityException("contacts.android_permission")
    }

    val normalizedSearch = search.trim()
    // A blank search lists every contact, while a non-blank one appends the trimmed text as a path
    // segment to the filter URI.
    val uri = if (normalizedSearch.isBlank()) {
        ContactsContract.Contacts.CONTENT_URI
    } else {
        ContactsContract.Contacts.CONTENT_FILTER_URI.buildUpon()
            .appendPath(normalizedSearch)
            .build()
    }

    val projection = arrayOf(
        ContactsContract.Contacts.LOOKUP_KEY,
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        ContactsContract.Contacts._ID,
    )
    val contacts = context.contentResolver.query(
        uri,
        projection,
        null,
        null,
        ContactsContract.Contacts.SORT_KEY_PRIMARY,
    )?.use { cursor ->
        buildList<AndroidContactListRow> {
            while (cursor.moveToNext()) {
                // Rows without a usable lookup key are skipped, because that key later identifies
                // the aggregate.
                val lookupKey = cursor.getString(0)?.takeIf(String::isNotBlank) ?: continue
                add(AndroidContactListRow(cursor.getLong(2), lookupKey, cursor.getString(1).orEmpty()))
            }
        }
    } ?: error("Android-Kontakte konnten nicht geladen werden.")
    // Proprietary account sources appear only if they are enabled in this stored UI preference.
    val enabledProprietarySources = decodeProprietaryContactSources(
        defaultPreferencesStore().loadUiValue("android-proprietary-contact-sources"),
    )

    // Bei einer Suche Quellen, Kanäle und Namen nur für die gefundenen Kontakte lesen,
    // statt alle geräteweit zu enumerieren.
    val allContactIds = contacts.map { it.id }.toSet()
    // A null id set makes the helper reads cover all contacts; a search limits them to the ids
    // returned above.
    val contactIds = if (normalizedSearch.isBlank()) null else allContactIds
    val accountManager = AccountManager.get(context)
    val rawInfo = readContactSources(context.contentResolver, accountManager, contactIds)
    val (channelsByRaw, channelsByContact) = readContactChannels(context.contentResolver, contactIds)
    val sourceNames = readAndroidContactNames(context.contentResolver, contactIds)
    // SIM contacts are read only on API level S or higher, and any failure falls back to an empty
    // list.
    val simContacts = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        runCatching { readSimContacts(context.contentResolver) }.getOrDefault(emptyList())
    } else {
        emptyList()
    }
    // Entries are grouped by trimmed, lowercased name, or by phone when the name is blank, so that
    // they can be matched to aggregate names.
    val simByName = simContacts.groupBy { it.name.ifBlank { it.phone }.trim().lowercase() }
    // SIM-Spiegel-Dedup: Telefonnummern der Spiegel-Konten — nur wenn SIM-Kontakte vorhanden sind.
    val mirrorContactIds = rawInfo.filterValues { raws -> raws.any { it.simMirror } }
        .keys
    // Mirror phone numbers are queried only when there are both SIM entries and contacts with a
    // SIM mirror source.
    val mirrorPhonesByContact = if (simContacts.isEmpty() || mirrorContactIds.isEmpty()) {
        emptyMap()
    } else {
        readMirrorPhones(context.contentResolver, mirrorContactIds)
    }
    val consumedSimKeys = mutableSetOf<String>()
    val aggregateContacts = contacts.mapNotNull { contact ->
        val simMatches = simByName[contact.name.trim().lowercase()].orEmpty().filter { sim ->
            val number = normalizeSimNumber(sim.phone)
            // A SIM entry matches only if its name key equals the contact's and its normalized
            // number is among that contact's mirror phones.
            number.isNotBlank() && mirrorPhonesByContact[contact.id].orEmpty().contains(number)
        }
        // Bei SIM-Treffer Spiegel-Quellen ausblenden (sonst doppelt); proprietäre Quellen nur, wenn aktiviert.
        // Den SIM-Eintrag bringen die SIM-Treffer als Variante ein.
        val sources = rawInfo[contact.id].orEmpty().filter { raw ->
            !(raw.simMirror && simMatches.isNotEmpty()) &&
                (raw.proprietary == null || raw.proprietary in enabledProprietarySources)
        }
        // A contact that has raw info but no source left after filtering is hidden; one with no
        // raw info at all falls back to its contact-level channels.
        if (sources.isEmpty() && simMatches.isEmpty()) {
            // Alle vorhandenen Quellen herausgefiltert → Kontakt ausblenden.
            if (contact.id in rawInfo) return@mapNotNull null
            return@mapNotNull DeviceAddressContact(
                lookupKey = contact.key,
                name = contact.name,
                providerId = contact.id,
                emails = channelsByContact[contact.id]?.emails.orEmpty(),
                phones = channelsByContact[contact.id]?.phones.orEmpty(),
                nameParts = sourceNames.byContact[contact.id],
            )
        }
        // Each kept source becomes a nameless variant keyed "raw:" plus its raw id, followed by
        // the matched SIM entries.
        val variants = sources.map { raw ->
            DeviceAddressContact(
                lookupKey = "raw:${raw.rawId}",
                name = "",
                sources = setOf(raw.value),
                rawId = raw.rawId,
                writable = raw.writable,
                publishedBookId = raw.publishedBookId,
                publishedContactId = raw.publishedContactId,
                emails = channelsByRaw[raw.rawId]?.emails.orEmpty(),
                phones = channelsByRaw[raw.rawId]?.phones.orEmpty(),
                nameParts = sourceNames.byRaw[raw.rawId],
            )
        } + simMatches.map { it.contact }
        // Recording the matched SIM keys keeps those entries out of the leftover list below.
        consumedSimKeys += simMatches.map { it.contact.lookupKey }
        // The merged contact keeps source order, removes duplicate emails and phones, and takes
        // the first available name parts; duplicate lookup keys are then dropped.
        DeviceAddressContact(
            lookupKey = contact.key,
            name = contact.name,
            sources = variants.flatMapTo(linkedSetOf()) { it.sources },
            providerId = contact.id,
            versions = variants,
            emails = variants.flatMap { it.emails }.distinct(),
            phones = variants.flatMap { it.phones }.distinct(),
            nameParts = variants.firstNotNullOfOrNull { it.nameParts },
        )
    }.distinctBy { it.lookupKey }

    // With an empty search, contains("") is true, so every unmatched SIM entry passes.
    val unmatchedSim = simContacts.filter { simContact ->
        simContact.contact.lookupKey !in consumedSimKeys &&
            (simContact.name.contains(normalizedSearch, true) || simContact.phone.contains(normalizedSearch))
    }
    return aggregateContacts + unmatchedSim.map { simContact -> simContact.contact }

}
