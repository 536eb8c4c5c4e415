package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.readDeviceContactSources

/**
 * Fills the state of the local contact source settings page; every action there ends with it.
 */
internal suspend fun reload(
    device: DeviceAddressBook?,
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    sources: MutableState<DeviceContactSources?>,
) {
    // Reads the device's contact sources first, then the configured source links of every book.
    run {
        val loaded = device.readDeviceContactSources()
        // Keyed by each book's key; if two books share a key, associate keeps the last one's
        // links.
        assignments.value = books.associate { it.key to it.repository.configuredContactSourceLinks(it.book.id) }
        // Sources are written only after every book's links are read, so if any
        // configuredContactSourceLinks call throws, neither assignments nor sources changes.
        sources.value = loaded
    }
}
