package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteTask

/**
 * The notes' tasks and reminders as agenda entries: one per page and per item that is a task or
 * carries a reminder (a page's key has an empty item id, its path is the page title). A done task
 * is DONE, an open one DUE once its reminder time has passed and UPCOMING before or without one;
 * other reminders are REMINDERS. [openTaskCount] caps the open tasks without a date (0: no cap),
 * so a backlog of undated tasks does not fill the agenda.
 */
internal fun agendaEntries(documents: List<NoteDocument>, openTaskCount: Long): List<AgendaEntry> {
    val now = System.currentTimeMillis()
    fun category(task: Boolean, done: Boolean, stamp: Long) = when {
        task && done -> AgendaCategory.DONE
        task && stamp in 1..now -> AgendaCategory.DUE
        task -> AgendaCategory.UPCOMING
        else -> AgendaCategory.REMINDERS
    }
    val entries = documents.flatMap { page ->
        val own = if (page.task != null || page.reminder > 0) {
            listOf(AgendaEntry(page.id to "", page.title, page.title, page.reminder, category(page.task != null, page.task == NoteTask.DONE, page.reminder), page.reminderAccount))
        } else {
            emptyList()
        }
        own + page.elements.filter { it.isTask || page.checklist || it.reminder > 0 }.map { item ->
            AgendaEntry(page.id to item.id, item.text, page.title, item.reminder, category(item.isTask || page.checklist, item.checked, item.reminder), item.reminderAccount)
        }
    }
    var undatedOpen = 0L
    return entries.filter { entry ->
        entry.stamp > 0 || entry.category == AgendaCategory.DONE || openTaskCount == 0L || ++undatedOpen <= openTaskCount
    }
}
