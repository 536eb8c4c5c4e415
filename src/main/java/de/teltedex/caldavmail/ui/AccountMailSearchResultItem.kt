/*
 * Draws one mail search hit as a tappable row of three text lines followed by a divider; tapping
 * anywhere in the row hands the hit back through onOpen.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountMailSearchHit

/** One search hit: sender, subject (bold while unread) and the folder it was found in. */
@Composable
fun AccountMailSearchResultItem(
    hit: AccountMailSearchHit,
    onOpen: (AccountMailSearchHit) -> Unit,
) {
    // The padding comes after clickable, so the padded space is part of the tap target.
    Column(Modifier.fillMaxWidth().clickable { onOpen(hit) }.padding(vertical = 8.dp)) {
        // A blank sender name shows the address instead; each line is cut with an ellipsis.
        Text(hit.message.senderName.ifBlank { hit.message.senderAddress }, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            hit.message.subject.ifBlank { tr("outbox.no_subject") },
            fontWeight = if (hit.message.isRead) FontWeight.Normal else FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(hit.mailbox.displayName, style = MaterialTheme.typography.bodySmall)
    }
    // Placed outside the column, so the divider is not part of the tap area.
    HorizontalDivider()
}
