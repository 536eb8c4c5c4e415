package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

// Moved out of LocalContactSourceSettings.2.kt (still excluded) so the CardDAV book actions can use it.
internal suspend fun checkAccount(
    cloud: MorgaCloudController,
    target: BookSelection,
) {
    if (target.repository.scope == "local") return
    val session = cloud.loadSavedSession()
    // A missing saved session also fails this check.
    if (session?.userId != target.repository.scope) {
        throw IllegalStateException("contacts.exchange_account_changed")
    }
}
