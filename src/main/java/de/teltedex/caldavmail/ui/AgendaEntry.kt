package de.teltedex.caldavmail.ui

/** A dated agenda entry: an event, reminder or task. */
data class AgendaEntry(
    val key: Pair<String, String>,
    val title: String,
    val path: String,
    val stamp: Long,
    val category: AgendaCategory,
    val account: String = "",
)
