/*
 * Renders the proposal's date and, unless the event is all-day, time as text fields, plus an error
 * line. It keeps no state of its own: each keystroke builds a new InvitationProposalInput with
 * copy and hands it to onEdit, so the caller must pass that value back for the field to change.
 * The enabled flag and the error flag apply to every field alike.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Editable fields for an invitation proposal: start and end date,
// start and end time rows (hidden for all-day events) and an error text when a key is set.

@Composable
internal fun InvitationProposalFields(
  input: InvitationProposalInput,
  enabled: Boolean,
  onEdit: (InvitationProposalInput) -> Unit,
) {
  // One error key marks all four fields as in error, whichever value caused it.
  val invalid = input.errorKey != null
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      // Each edit copies the nested start or end value with only date or time replaced, then
      // copies the whole input with it; weight(1f) on both fields gives each half the row.
      OutlinedTextField(
        value = input.start.date,
        onValueChange = { onEdit(input.copy(start = input.start.copy(date = it))) },
        label = { Text(tr("Start date")) },
        singleLine = true,
        enabled = enabled,
        isError = invalid,
        modifier = Modifier.weight(1f),
      )
      OutlinedTextField(
        value = input.end.date,
        onValueChange = { onEdit(input.copy(end = input.end.copy(date = it))) },
        label = { Text(tr("End date")) },
        singleLine = true,
        enabled = enabled,
        isError = invalid,
        modifier = Modifier.weight(1f),
      )
    }
    // For all-day events the time rows are left out, but start.time and end.time stay in the input
    // unchanged.
    if (!input.event.allDay) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth(),
      ) {
        OutlinedTextField(
          value = input.start.time,
          onValueChange = { onEdit(input.copy(start = input.start.copy(time = it))) },
          label = { Text(tr("Start time")) },
          singleLine = true,
          enabled = enabled,
          isError = invalid,
          modifier = Modifier.weight(1f),
        )
        OutlinedTextField(
          value = input.end.time,
          onValueChange = { onEdit(input.copy(end = input.end.copy(time = it))) },
          label = { Text(tr("End time")) },
          singleLine = true,
          enabled = enabled,
          isError = invalid,
          modifier = Modifier.weight(1f),
        )
      }
    }
    // The error key goes through tr like the labels, so it is shown as translated text, not raw.
    input.errorKey?.let {
      Text(
        text = tr(it),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.error,
      )
    }
  }
}
