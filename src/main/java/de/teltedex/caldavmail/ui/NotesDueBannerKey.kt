package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesReminderKey

/** Identity of a shown banner line: scope plus the due reminder. */
data class NotesDueBannerKey(val scope: String, val reminder: NotesReminderKey)
