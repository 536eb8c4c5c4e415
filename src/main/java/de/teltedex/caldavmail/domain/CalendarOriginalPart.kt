/*
 * Holds one chunk's byte size and its digest string, both checked by the manifest.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalPart(val size: Int, val digest: String)
