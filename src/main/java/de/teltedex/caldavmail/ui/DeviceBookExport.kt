/*
 * Exports the contacts of one device source as a card file named after the source's label.
 * Contacts come from the provider's linked lookup when the source can link; otherwise the
 * provider's contact list is passed through deviceTransferEntries with the source key. Each
 * contact is turned into a validated card before exportCards runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.canLink
import de.teltedex.caldavmail.domain.deviceTransferEntries

internal suspend fun deviceBookExport(
    provider: DeviceAddressBook,
    source: DeviceContactSource,
    i18n: MorgaI18n,
    files: ExchangeFiles,
    status: MutableState<String>,
) {
    val contacts = if (source.canLink) {
        provider.linkedSourceContacts(source)
    } else {
        deviceTransferEntries(provider.contacts(""), source.key)
    }
    exportCards(
        i18n = i18n,
        files = files,
        status = status,
        fileName = deviceLabel(i18n, source),
        cards = contacts.map { contact ->
            provider.linkedCard(contact).validate()
        },
    )
}
