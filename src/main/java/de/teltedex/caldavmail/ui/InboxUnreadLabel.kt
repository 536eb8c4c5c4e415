package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The inbox's label with its own unread count and, after a "+", the other accounts' count. */
@Composable
fun InboxUnreadLabel(
    label: String,
    counts: InboxUnreadCounts,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight = FontWeight.Normal,
    maxLines: Int = 1,
) {
    Row(modifier) {
        Text(label, Modifier.weight(1f, fill = false), color = color, fontWeight = fontWeight, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
        if (counts.own > 0) Text(counts.own.toString(), Modifier.padding(start = 6.dp), color = color)
        if (counts.others > 0) Text("+${counts.others}", Modifier.padding(start = 4.dp), color = color)
    }
}
