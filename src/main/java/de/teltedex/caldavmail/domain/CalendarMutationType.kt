/*
 * Kinds of queued calendar change; the queue codec stores each one by name.
 */
package de.teltedex.caldavmail.domain

enum class CalendarMutationType { SAVE, DELETE, RESPOND, PROPOSE_TIME, MOVE_SERIES, RESPOND_SERIES_OCCURRENCE }
