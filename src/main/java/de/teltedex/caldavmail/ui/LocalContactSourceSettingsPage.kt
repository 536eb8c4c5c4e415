package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudController

/**
 * Settings → Contacts: which device contact sources feed which book, and their migration, over
 * this device's books and the signed-in account's. The MOrga book management that the cloud
 * settings place between the two sections is not part of this tab, so nothing goes there.
 */
@Composable
internal fun LocalContactSourceSettingsPage() {
    val cloud = remember { defaultMorgaCloudController() }
    val revision by addressBookRevision.collectAsState()
    var books by remember { mutableStateOf(emptyList<BookSelection>()) }
    LaunchedEffect(revision) {
        books = runCatching {
            val userId = cloud.loadSavedSession()?.userId
            listOfNotNull(defaultAddressBookRepository(), userId?.let(::defaultAddressBookRepository)).flatMap { repository ->
                repository.books().filter { it.id != "collected-mail-addresses" }.map { BookSelection(repository, it) }
            }.sortedBy { it.book.name }
        }.getOrDefault(books)
    }
    LocalContactSourceSettings(books, cloud, revision) {}
}
