/*
 * Identifies a reminder by page id, optional element id and time stamp.
 */
package de.teltedex.caldavmail.domain

data class NotesReminderKey(val pageId: String, val elementId: String?, val stamp: Long)
