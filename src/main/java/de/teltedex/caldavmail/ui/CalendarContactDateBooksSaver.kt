/*
 * Persists each emitted set of contact date books as one comma-joined UI preference value.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.PreferencesStore

import kotlinx.coroutines.flow.FlowCollector

internal class CalendarContactDateBooksSaver(
    private val preferencesStore: PreferencesStore,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val booksToSave = value
        preferencesStore.saveUiValue(
            "calendar-contact-date-books",
            booksToSave.sorted().joinToString(","),
        )
    }
}
