/*
 * Returns the saved cloud session's user id, or null without a session.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

private suspend fun loadCloudUserId(): String? = defaultMorgaCloudSessionStore().load()?.userId
