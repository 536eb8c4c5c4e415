/*
 * Compose pieces for contact source dialogs: a handler that records a chosen device contact
 * source, a close button, and a dialog asking which CardDAV address book a source belongs to. The
 * dialog keeps the typed URL in one remembered state that the text field writes and the OK button
 * reads. Every assign path (a listed book or the typed URL) hands one string to onAssign, while
 * the other button calls onUnknown or falls back to onDismiss.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.DeviceContactSource

/**
 * Clears the link-after-question flag first, then stores the chosen source, so both state changes
 * land in the same frame.
 */
internal fun onAvailableSourceChosen(
    available: DeviceContactSource,
    linkAfterQuestion: MutableState<Boolean>,
    originChoice: MutableState<DeviceContactSource?>,
) {
    linkAfterQuestion.value = false
    originChoice.value = available
}

/**
 * Closes the linked contact sources dialog; disabled while a session is busy.
 */
@Composable
internal fun linkedContactSourcesDismissButton(
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
) {
    TextButton(
        onClick = onDismiss,
        enabled = !busy.value,
        content = { Text(tr("ui.close")) },
    )
}

/**
 * Asks which CardDAV address book a contact source belongs to. The known address books are
 * offered as buttons; an address book URL can also be typed in.
 */
@Composable
fun CardDavOriginDialog(
    sourceLabel: String,
    origins: List<ContactCardDavOrigin>,
    onDismiss: () -> Unit,
    onUnknown: (() -> Unit)?,
    unknownLabel: String = "contacts.carddav_origin_unknown",
    onAssign: (String) -> Unit,
) {
    // Remembered so the typed text survives recomposition; it starts empty, which keeps the OK
    // button disabled until something is typed.
    val url = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { cardDavOriginConfirmButton(onAssign, url) },
        dismissButton = { cardDavOriginUnknownButton(onUnknown, onDismiss, unknownLabel) },
        title = { Text(tr("contacts.carddav_origin_title")) },
        text = {
            Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                Text(tr("contacts.carddav_origin_question", "book" to sourceLabel))
                // An empty origins list swaps the prompt for the no-books message, while the URL
                // field stays available.
                Text(
                    tr(
                        if (origins.isEmpty()) "contacts.carddav_origin_no_books"
                        else "contacts.carddav_origin_choose_book"
                    )
                )
                for (candidate in origins) {
                    // Picking a listed book assigns its collection at once, without needing OK.
                    TextButton(onClick = { onAssign(candidate.collection) }) {
                        Text(candidate.label)
                    }
                }
                // Each edit writes back to url, so the OK button's enabled check reruns on the
                // next recomposition.
                OutlinedTextField(
                    value = url.readUrl(),
                    onValueChange = { url.writeUrl(it) },
                    label = { Text(tr("contacts.carddav_origin_url")) },
                )
            }
        },
    )
}

/**
 * Assigns the typed-in address book URL; enabled only when a URL has been entered.
 */
@Composable
private fun cardDavOriginConfirmButton(
    onAssign: (String) -> Unit,
    url: MutableState<String>
) {
    // The URL is passed untrimmed; whitespace-only input such as "  " counts as blank and keeps OK
    // disabled.
    TextButton(
        onClick = { onAssign(url.readUrl()) },
        enabled = url.readUrl().isNotBlank(),
        content = { Text(tr("ui.ok")) },
    )
}

/**
 * Always enabled; with onUnknown null, clicking simply dismisses, still showing the unknownLabel
 * text.
 */
@Composable
private fun cardDavOriginUnknownButton(
    onUnknown: (() -> Unit)?,
    onDismiss: () -> Unit,
    unknownLabel: String
) {
    TextButton(
        onClick = onUnknown ?: onDismiss,
        enabled = true,
        content = { Text(tr(unknownLabel)) },
    )
}

private fun MutableState<String>.readUrl(): String = this.value

private fun MutableState<String>.writeUrl(v: String) {
    this.value = v
}
