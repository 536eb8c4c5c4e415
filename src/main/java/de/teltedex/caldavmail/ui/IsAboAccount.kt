/*
 * True only when a stored cloud session exists with plan "abo".
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

internal suspend fun isAboAccount(): Boolean {
    val session = defaultMorgaCloudSessionStore().load() ?: return false
    return session.accountPlan == "abo"
}
