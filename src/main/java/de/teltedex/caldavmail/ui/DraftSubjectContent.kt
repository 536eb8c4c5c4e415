/*
 * Supplies the subject text of an outbox draft as content for a row.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import de.teltedex.caldavmail.domain.MailDraft

/**
 * Blank subjects fall back to the translated placeholder, and longer text stops at two lines with
 * an ellipsis.
 */
private fun draftSubjectContent(draft: MailDraft): @Composable RowScope.() -> Unit = {
    Text(draft.subject.ifBlank { tr("outbox.no_subject") }, overflow = TextOverflow.Ellipsis, maxLines = 2)
}
