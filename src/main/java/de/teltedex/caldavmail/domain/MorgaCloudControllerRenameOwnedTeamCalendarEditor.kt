package de.teltedex.caldavmail.domain

/**
 * Only a verified team calendar of kind team, owned by the signed-in user, passes; otherwise
 * require throws.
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
    // Both editor and calendars paths get the same trimmed name, so surrounding whitespace is
    // never stored.
    withTeamOriginalActor(
        session,
        key,
        expected.id,
        editor = { it.rename(expected, name.trim()) },
        calendars = { it.rename(expected, name.trim()) },
    )
}
