package de.teltedex.caldavmail.ui

/** One banner line: its key and its title. */
data class NotesDueBannerEntry(val key: NotesDueBannerKey, val title: String)
