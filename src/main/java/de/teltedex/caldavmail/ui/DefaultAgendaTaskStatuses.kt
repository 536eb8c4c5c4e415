package de.teltedex.caldavmail.ui

/** Until the user filters, the agenda lists tasks of every status. */
internal val defaultAgendaTaskStatuses: Set<AgendaTaskStatus> = AgendaTaskStatus.entries.toSet()
