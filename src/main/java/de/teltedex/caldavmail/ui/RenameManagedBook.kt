package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun renameManagedBook(
    target: BookSelection,
    cloud: MorgaCloudController,
    name: String,
    i18n: MorgaI18n,
    renaming: MutableState<BookSelection?>
) {
    // Non-local books may only be renamed while the signed-in account still owns them.
    check(
        target.repository.scope == "local" ||
            cloud.loadSavedSession()?.userId == target.repository.scope
    ) { i18n.text("contacts.exchange_account_changed") }
    target.repository.rename(target.book, name)
    // Cleared only after rename returns, so a throwing rename keeps this state, while a failing
    // sync below does not restore it.
    renaming.value = null
    syncManagedMorgaBook(cloud, target)
}
