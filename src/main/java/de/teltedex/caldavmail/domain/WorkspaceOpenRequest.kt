/*
 * Names the section to open, with a sequence number and an optional note page, mail account or
 * mail target.
 */
package de.teltedex.caldavmail.domain

data class WorkspaceOpenRequest(
    val section: AppSection,
    val sequence: Int,
    val notePage: NotePageTarget? = null,
    val mailAccountKey: String? = null,
    val mailTarget: NewMailNotificationTarget? = null,
)
