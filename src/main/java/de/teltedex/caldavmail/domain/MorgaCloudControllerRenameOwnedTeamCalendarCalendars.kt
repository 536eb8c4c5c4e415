package de.teltedex.caldavmail.domain

/**
 * Rejects any feed that is not a verified team calendar whose owner is the current session user.
 */
private suspend fun MorgaCloudController.renameOwnedTeamCalendar(
    expected: TeamCalendarFeed,
    name: String,
): TeamCalendarFeed = withAuthentication { session, key ->
    require(
        expected.kind == "team" &&
            expected.role == "owner" &&
            !expected.unverified &&
            expected.ownerId == session.userId,
    )
    // Editor and calendars both rename with the trimmed name, so the two paths cannot disagree on
    // whitespace.
    withTeamOriginalActor(
        session,
        key,
        expected.id,
        editor = { it.rename(expected, name.trim()) },
        calendars = { it.rename(expected, name.trim()) },
    )
}
