package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.readDeviceContactSources

@Composable
fun LocalContactSourceSettings(
    device: DeviceAddressBook,
    books: List<BookSelection>,
) {
    // The phone's raw-contact accounts (address books) and a per-book assignment to any of them.
    var assignments by remember { mutableStateOf<Map<String, List<ContactSourceLink>>>(emptyMap()) }
    // Empty until reload fills it from the device.
    var sources by remember { mutableStateOf(DeviceContactSources(emptyList())) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var warning by remember { mutableStateOf(false) }
    var migrating by remember { mutableStateOf<ContactSourceChoice?>(null) }
    var migration by remember { mutableStateOf<MigrationChoice?>(null) }
    // Pairs a migration choice with a list of CardDAV origins; null when unset.
    var migrationOrigin by remember { mutableStateOf<Pair<MigrationChoice, List<ContactCardDavOrigin>>?>(null) }
    var status by remember { mutableStateOf("") }
    var checkingOrigin by remember { mutableStateOf<LocalSourceOriginChoice?>(null) }
    var choosing by remember { mutableStateOf<ContactSourceChoice?>(null) }

    // Reads the device's contact sources first, then the configured source links of every book.
    suspend fun reload() {
        val loaded = readDeviceContactSources(device)
        // Keyed by each book's key; if two books share a key, associate keeps the last one's
        // links.
        assignments = books.associate { it.key to it.repository.configuredContactSourceLinks(it.book.id) }
        // Sources are written only after every book's links are read, so if any
        // configuredContactSourceLinks call throws, neither assignments nor sources changes.
        sources = loaded
    }
}
