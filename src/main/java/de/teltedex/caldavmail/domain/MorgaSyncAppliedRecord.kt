package de.teltedex.caldavmail.domain

/** Record applied by the server together with its resulting revision. */
data class MorgaSyncAppliedRecord(val type: String, val id: String, val revision: Long)
