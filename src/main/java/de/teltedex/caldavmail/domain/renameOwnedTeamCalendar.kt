package de.teltedex.caldavmail.domain

/**
 * Renames a team calendar this account owns, for every member. Calendars kept as team originals
 * rename through the originals editor (MorgaCloudControllerRenameOwnedTeamCalendar.kt, left out
 * of the build until the originals compile); this renames the calendars the cloud keeps as plain
 * records, which until then are all of them. The name the caller showed goes along, so a rename
 * from another device meanwhile fails instead of being overwritten.
 */
internal suspend fun MorgaCloudController.renameOwnedTeamCalendar(
    expected: TeamCalendarFeed,
    name: String,
): TeamCalendarFeed = withAuthentication { session, key ->
    require(
        expected.kind == "team" &&
            expected.role == "owner" &&
            !expected.unverified &&
            expected.ownerId == session.userId &&
            expected.originalSource == null &&
            name.isNotBlank(),
    )
    service.renameTeamCalendar(session, key, expected.id, expected.name, name.trim())
    readTeamCalendarFeeds(session, key, listOf(expected.id), emptyList()).single { it.id == expected.id }
}
