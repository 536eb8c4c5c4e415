/*
 * Holds the arguments of one team original write and passes them to a TeamCalendarOriginalEditor
 * when invoked, returning its result.
 */
package de.teltedex.caldavmail.domain

internal class WriteTeamOriginalEditorAction(
    private val id: String,
    private val revision: Long,
    private val event: CalendarEvent?,
    private val occurrence: CalendarEvent?,
    private val participant: String?,
    private val confirmCreate: Boolean,
) {
    suspend operator fun invoke(editor: TeamCalendarOriginalEditor): TeamCalendarOriginalEditResult = editor.write(
        id = id,
        revision = revision,
        event = event,
        occurrence = occurrence,
        participant = participant,
        confirmCreate = confirmCreate,
    )
}
