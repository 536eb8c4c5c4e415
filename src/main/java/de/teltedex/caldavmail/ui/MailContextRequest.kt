/*
 * Pairs a drag payload with a pointer position and an optional target mailbox.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.geometry.Offset
import de.teltedex.caldavmail.domain.Mailbox

data class MailContextRequest(
    val payload: MailDragPayload,
    val position: Offset,
    val target: Mailbox? = null,
)
