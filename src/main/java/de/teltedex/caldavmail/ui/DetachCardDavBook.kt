/*
 * Detaches a contact book from its cloud account, clears the pending-detach state and posts a done
 * status. It then repoints the stored preferred-book and last-viewed-book preferences at the
 * detached book's new key.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.repositoryContactBookKey

internal suspend fun detachCardDavBook(
    selection: BookSelection,
    i18n: MorgaI18n,
    cloud: MorgaCloudController,
    detaching: MutableState<BookSelection?>,
    status: MutableState<String?>,
) {
    // If this throws, nothing below runs and no state or preference changes.
    checkAccount(cloud = cloud, target = selection)
    val book = selection.book
    val detached = selection.repository.detachCardDavFromCloud(book)
    detaching.value = null
    status.value = i18n.text("contacts.detach_cloud_done")
    val preferences = defaultPreferencesStore()
    val newKey = repositoryContactBookKey(selection.repository.scope, detached.id)
    // The last-viewed key is per scope, suffixed with the hex of the scope's encoded bytes.
    val viewedScopeKey = "last-viewed-contact-book-"
        .plus(selection.repository.scope.encodeToByteArray().toHexString())
    // The preferred book may be stored under the selection key or its local-scope form, so both
    // match.
    val oldKeys = setOf(
        selection.key,
        repositoryContactBookKey("local", selection.book.id),
    )
    if (preferences.loadUiValue("preferred-contact-book") in oldKeys) {
        preferences.saveUiValue("preferred-contact-book", newKey)
    }
    if (preferences.loadUiValue(viewedScopeKey) == selection.key) {
        preferences.saveUiValue(viewedScopeKey, newKey)
    }
}
