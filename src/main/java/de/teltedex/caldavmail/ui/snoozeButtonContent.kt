package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The label of a banner's snooze button. */
@Composable
internal fun snoozeButtonContent() {
    Text(tr("calendar.snooze"))
}
