/*
 * Pairs a reminder key with its page title and path text.
 */
package de.teltedex.caldavmail.domain

data class NotesReminderEntry(val key: NotesReminderKey, val pageTitle: String, val path: String)
