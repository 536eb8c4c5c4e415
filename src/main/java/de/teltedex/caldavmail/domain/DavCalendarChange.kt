/*
 * Describes one assert, insert, update or delete on a calendar table, with selection arguments,
 * values, back references and an optional expected count.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarChange(
    val table: DavCalendarTable,
    val kind: DavCalendarChangeKind,
    val selection: String = "",
    val arguments: List<String> = emptyList(),
    val values: Map<String, String?> = emptyMap(),
    val backReferences: Map<String, Int> = emptyMap(),
    val expectedCount: Int? = null,
)
