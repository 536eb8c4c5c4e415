/*
 * Reads the user's account membership on the IO dispatcher and keeps only its plan and role in a
 * domain object.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.accountMembership(session: MorgaCloudSession): MorgaAccountMembership =
    withContext(Dispatchers.IO) {
        val membership = getAccountMembership(session.accessToken, session.userId)
        MorgaAccountMembership(
            plan = membership.plan(),
            role = membership.role()
        )
    }
