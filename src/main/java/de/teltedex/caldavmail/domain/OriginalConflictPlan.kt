/*
 * Bundles a scope's text, previous reference, optional reusable document, components keyed by a
 * String-String-Boolean triple, and interpretation time zone.
 */
package de.teltedex.caldavmail.domain

internal data class OriginalConflictPlan(
    val scope: OriginalConflictScope,
    val text: String,
    val previous: CalendarOriginalReference,
    val reusable: CalendarOriginalDocument?,
    val components: Map<Triple<String, String, Boolean>, CalendarOriginalComponent>,
    val interpretationTimeZone: String,
)
