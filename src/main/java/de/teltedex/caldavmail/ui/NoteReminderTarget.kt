/*
 * Points a reminder at a whole note page, or at one of its elements when elementId is set.
 * applyReminder returns a copy with the stamp applied, or the page unchanged if matches() fails. A
 * stamp of 0 also resets the dismissed reminder.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteTask

data class NoteReminderTarget(
    val pageId: String,
    val elementId: String = "",
) {
    fun matches(page: NoteDocument?): Boolean {
        if (page == null || page.id != pageId) return false
        // An empty elementId targets the page itself, so only a nonempty id has to exist among the
        // page's elements.
        if (elementId.isNotEmpty() && page.elements.none { it.id == elementId }) return false
        return true
    }

    fun applyReminder(
        page: NoteDocument,
        stamp: Long,
        isTask: Boolean,
        account: String,
    ): NoteDocument {
        if (!matches(page)) return page
        if (elementId.isEmpty()) {
            return page.copy(
                reminder = stamp,
                task = if (isTask) page.task ?: NoteTask.OPEN else null,
                reminderAccount = if (isTask || stamp > 0) account else "",
                dismissedReminder = if (stamp == 0L) 0 else page.dismissedReminder
            )
        }
        return page.copy(elements = page.elements.map { item ->
            if (item.id != elementId) return@map item
            item.copy(
                checked = item.checked && (page.checklist || isTask && item.isTask),
                reminder = stamp,
                reminderAccount = if (stamp > 0 || isTask || page.checklist) account else "",
                isTask = isTask && !page.checklist,
                dismissedReminder = if (stamp == 0L) 0 else item.dismissedReminder
            )
        })
    }
}
