package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEventStoreSnapshot

/**
 * Defaults give no snapshot, no failure, and a retry that does nothing.
 */
data class CalendarStorageRead(
    val snapshot: CalendarEventStoreSnapshot? = null,
    val failure: Exception? = null,
    val retry: () -> Unit = {},
)
