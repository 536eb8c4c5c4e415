package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.defaultMorgaCloudController

/**
 * Brings a book that gained imported contacts to its source and to the cloud. [pendingSync] is
 * cleared only after both succeed, so a failed refresh or sync leaves the exchange page's retry.
 */
internal suspend fun synchronizeImport(
    pendingSync: MutableState<BookSelection?>,
    target: BookSelection,
) {
    if (target.book.source != null) {
        target.repository.refresh(target.book)
    }
    if (target.book.synchronized) {
        defaultMorgaCloudController().synchronizeAddressBooks(target.repository)
    }
    pendingSync.value = null
}
