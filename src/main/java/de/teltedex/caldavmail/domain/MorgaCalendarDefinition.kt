/*
 * Holds a calendar definition and round-trips its name through a tagged two-field CollectionFields
 * payload, validating the tag, name and revision on decode.
 */
package de.teltedex.caldavmail.domain

/**
 * dirty defaults to true only when revision is 0, so a definition without a stored revision counts
 * as unsynced.
 */
data class MorgaCalendarDefinition(val id: String, val name: String, val revision: Long = 0, val version: Long = 1, val dirty: Boolean = revision == 0L) {
    val sourceId: String get() = morgaCalendarSourceId(id)
    internal fun encode() = CollectionFields.encode("calendar-source-v1", name)
    companion object {
        internal fun decode(id: String, payload: String, revision: Long = 0): MorgaCalendarDefinition {
            val f = CollectionFields.decode(payload)
            require(f.size == 2 && f[0] == "calendar-source-v1" && f[1].length in 1..200 && f[1].isNotBlank() && revision >= 0) { "Ungültiger MOrga-Kalender." }
            // version is left at its default of 1, and dirty follows the given revision.
            return MorgaCalendarDefinition(id, f[1], revision)
        }
    }
}
