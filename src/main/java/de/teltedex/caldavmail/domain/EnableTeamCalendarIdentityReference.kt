/*
 * Forwards each invoke, with session and collection id unchanged, to the held service's
 * enableTeamCalendarIdentity.
 */
package de.teltedex.caldavmail.domain

private class EnableTeamCalendarIdentityReference(
    private val receiver: MorgaCloudService,
) {
    suspend operator fun invoke(session: MorgaCloudSession, collectionId: String): String =
        receiver.enableTeamCalendarIdentity(session, collectionId)
}
