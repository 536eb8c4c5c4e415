/*
 * Shows the attachment icon button. Its accessibility description is the string returned by tr for
 * the attachment key. The icon is drawn at 24dp, blue while the button is enabled and muted while
 * it is disabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun MailComposeAttachmentButton(
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val label = tr("calendar.add_attachment")
    // The semantics block is remembered with label as its key, so the same lambda is reused across
    // recompositions and is rebuilt only when the label text changes.
    val attachmentSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
        {
            contentDescription = label
        }
    }
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics(properties = attachmentSemantics),
        enabled = enabled,
    ) {
        MorgaSymbol(
            icon = MorgaIcon.ATTACHMENT,
            color = if (enabled) MorgaAppearance.blue else MorgaAppearance.muted,
            modifier = Modifier.size(24.dp),
        )
    }
}
