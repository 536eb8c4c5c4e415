/*
 * Holds a document text with per-key field sets, a membership-changed flag, four string maps of
 * native state and per-key participation edits.
 */
package de.teltedex.caldavmail.domain

class DavCalendarKeptDocumentRecipe(
    val text: String,
    val fields: Map<String, Set<String>>,
    val membershipChanged: Boolean,
    val nativeTargets: Map<String, String>,
    val nativeBefore: Map<String, String>,
    val nativeCreates: Map<String, String>,
    val participationEdits: Map<String, DavCalendarParticipationEdit>,
) {
    /**
     * Prints only the class name, so the text and maps never appear in string output.
     */
    override fun toString(): String = "DavCalendarKeptDocumentRecipe"
}
