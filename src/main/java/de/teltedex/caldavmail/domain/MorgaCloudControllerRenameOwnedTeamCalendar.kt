/*
 * Renames a team calendar inside withAuthentication, handing the trimmed name to both actor
 * callbacks.
 */
package de.teltedex.caldavmail.domain

/**
 * Fails with IllegalArgumentException before any rename unless the feed is a verified team
 * calendar whose owner is the session user.
 */
internal suspend fun MorgaCloudController.renameOwnedTeamCalendar(
    expected: TeamCalendarFeed,
    name: String,
): TeamCalendarFeed = withAuthentication { session, key ->
    require(
        expected.kind == "team" &&
            expected.role == "owner" &&
            !expected.unverified &&
            expected.ownerId == session.userId,
    )
    withTeamOriginalActor(
        session,
        key,
        expected.id,
        editor = { it.rename(expected, name.trim()) },
        calendars = { it.rename(expected, name.trim()) },
    )
}
