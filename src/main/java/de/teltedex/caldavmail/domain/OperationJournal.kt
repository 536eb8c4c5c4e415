/*
 * Suspend store for journal entries: save, list pending, remove by id.
 */
package de.teltedex.caldavmail.domain

interface OperationJournal {
    suspend fun save(entry: JournalEntry)
    suspend fun pendingEntries(): List<JournalEntry>
    suspend fun remove(id: String)
}
