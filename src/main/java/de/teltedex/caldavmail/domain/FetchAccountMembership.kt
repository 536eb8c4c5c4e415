package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the blocking client call on the IO dispatcher; client failures propagate unchanged.
 */
suspend fun AndroidMorgaCloudService.accountMembership(session: MorgaCloudSession): MorgaAccountMembership =
    withContext(Dispatchers.IO) {
        val membership = client.getAccountMembership(session.accessToken, session.userId)
        MorgaAccountMembership(
            plan = membership.plan(),
            role = membership.role()
        )
    }
