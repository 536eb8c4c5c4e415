/*
 * Editor content as plain text, with an optional HTML version.
 */
package de.teltedex.caldavmail.ui

data class MailEditorBody(
    val text: String,
    val html: String? = null,
)
