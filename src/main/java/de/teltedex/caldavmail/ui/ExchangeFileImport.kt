/*
 * Reads a picked vCard file, parses it, imports the contacts into a device source and reports the
 * counts through the status state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.importDeviceVCardFile
import de.teltedex.caldavmail.domain.parseVCardFile

internal suspend fun importExchangeFile(
    provider: DeviceAddressBook,
    source: DeviceContactSource,
    files: ExchangeFiles,
    i18n: MorgaI18n,
    status: MutableState<String?>,
) {
    // Read at most 32 MiB of vCard data.
    val bytes = files.read(ExchangeFileType.VCARD, 33554432) ?: return
    val contacts =
        parseExchangeFile(bytes, i18n.text("contacts.exchange_invalid_file"), ::parseVCardFile)
    val result = importDeviceVCardFile(provider, source, contacts)
    status.value =
        i18n.text(
            "contacts.exchange_imported",
            mapOf("count" to result.imported, "duplicates" to result.duplicates),
        )
    // The unconfirmed note goes on a new line and is added only when at least one contact stayed
    // unconfirmed.
    if (result.unconfirmed > 0) {
        status.value = status.value + "\n" +
            i18n.text(
                "contacts.exchange_device_unconfirmed",
                mapOf("count" to result.unconfirmed),
            )
    }
}
