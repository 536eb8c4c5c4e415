package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

/** Cloud user id from the saved Morga session, or null. */
suspend fun cloudUserIdFromSession(): String? =
    defaultMorgaCloudSessionStore().load()?.userId
