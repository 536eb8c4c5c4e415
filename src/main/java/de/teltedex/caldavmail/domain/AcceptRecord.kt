package de.teltedex.caldavmail.domain

// Default acceptance check: every decoded record is accepted.
internal suspend fun acceptRecord(record: MorgaSyncRecord, payload: String): Boolean = true
