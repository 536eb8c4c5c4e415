package de.teltedex.caldavmail.domain

/**
 * A journal entry for an operation on an aggregate and the steps it has completed.
 */
data class JournalEntry(
    val id: String,
    val operationType: String,
    val aggregateId: String,
    val completedSteps: Set<String>,
    val createdAtEpochMillis: Long,
)
