package de.teltedex.caldavmail.domain

import android.accounts.AccountManager
import android.os.Build

internal fun linkedSourceContactsIo(
    source: DeviceContactSource
): List<DeviceAddressContact> {
    // Sources that cannot link are rejected before any query runs.
    if (!source.canLink) throw ContactSourceUnavailable()
    val context = AndroidStorageEnvironment.applicationContext()
    val resolver = context.contentResolver
    if (source.isSim) {
        // SIM contacts are read only on Android 12 and newer; older releases throw instead of
        // returning an empty list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw ContactSourceUnavailable()
        }
        return readSimSourceContacts(resolver, source).map { it.contact }
    }
    val arguments = mutableListOf<String>()
    // The same arguments list goes to both calls, so the selection and its parameters stay paired.
    val selection = rawContactAccountSelection(source, arguments)
    return readContactSources(
        resolver,
        AccountManager.get(context),
        extraSelection = selection,
        extraArgs = arguments
    )
        .asSequence()
        .filter { (contactId, _) -> contactId.toLong() > 0L }
        .flatMap { (_, values) -> values.asSequence() }
        .filter {
            // Keeps only entries from exactly this source that no published book claims.
            it.value.key == source.key && it.publishedBookId == null
        }
        .map {
            // Each remaining raw entry becomes its own contact with the ID "raw:<rawId>" and a
            // single source.
            DeviceAddressContact(
                "raw:${it.rawId}",
                "",
                setOf(it.value),
                rawId = it.rawId,
                writable = it.writable
            )
        }
        .toList()
}
