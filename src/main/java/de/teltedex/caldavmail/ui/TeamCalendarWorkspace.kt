/*
 * Groups calendar read state with a plain refresh, a suspending refresh and a grid-commit handler.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.TeamCalendarGridCommit

class TeamCalendarWorkspace(
    val read: TeamCalendarReadState,
    val refresh: () -> Unit,
    val refreshAndAwait: suspend () -> Unit,
    val applyGridCommit: (TeamCalendarGridCommit) -> Unit,
)
