/*
 * Lets a user import a calendar file attached to a mail. The attachment picker accepts only a
 * publish-style or method-less, non-actionable invitation with exactly one non-inline calendar
 * file. That attachment is wrapped as an iCalendar exchange file whose reader enforces a byte
 * limit. The dialog hands the file to the shared calendar exchange settings UI, and how the dialog
 * is hosted and closed depends on whether the account settings allow choosing a calendar.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AttachmentSummary
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.defaultPreferencesStore

import java.util.Locale

// Only non-actionable PUBLISH (or method-less) invitations with exactly one calendar attachment can be imported.
internal fun calendarImportAttachment(invitation: CalendarInvitationDetails, attachments: List<AttachmentSummary>): AttachmentSummary? = if (invitation.actionable || invitation.method.trim().uppercase(Locale.ROOT) !in setOf("", "PUBLISH") || invitation.uid.isBlank() || invitation.endEpochMillis < invitation.startEpochMillis) null else attachments.filter { !it.inline && (it.fileName.endsWith(".ics", true) || it.mimeType.substringBefore(';').trim().equals("text/calendar", true)) }.singleOrNull()

// The size limit is checked against the announced size before reading and against the actual bytes afterwards.
internal fun mailCalendarExchangeFile(attachment: AttachmentSummary, tooLargeMessage: String, read: suspend () -> ByteArray): ExternalExchangeFile = ExternalExchangeFile(ExchangeFileType.ICALENDAR, { attachment.fileName }) { limit -> if (attachment.size > 0 && attachment.size > limit) throw IllegalArgumentException(tooLargeMessage); read().also { if (it.size > limit) throw IllegalArgumentException(tooLargeMessage) } }

@Composable
fun MailCalendarImportDialog(attachment: AttachmentSummary, account: AccountDraft, expectedUid: String, read: suspend () -> ByteArray, onClose: () -> Unit, onImported: () -> Unit = {}) {
    // Settings are rebuilt only when the account changes, and the exchange file only when the
    // attachment changes. The file therefore keeps the read lambda and too-large message captured
    // on that attachment's first composition.
    val i18n = LocalMorgaI18n.current; val settings = remember(account) { mailCalendarImportSettings(account) }; val file = remember(attachment) { mailCalendarExchangeFile(attachment, i18n.text("invitation.attachment_too_large"), read) }
    // Local imports follow the setting that sends the device's own calendars to the cloud.
    val syncLocalCalendars by produceState(false) { value = runCatching { defaultPreferencesStore().load().syncLocalCalendarsToCloud }.getOrDefault(false) }
    // Kept as a composable lambda so the same content can fill the AlertDialog text slot or be
    // invoked directly.
    val content = @Composable {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            if (settings.allowSelection) Text(tr("invitation.import_only_help"))
            // onImported runs after every completed import. Without calendar selection, the view
            // closes only when at least one event was imported, so imported = 0 leaves it open;
            // with selection it stays open until onClose.
            CalendarExchangeSettings(syncLocalCalendars = syncLocalCalendars, accounts = settings.accounts, calendars = settings.calendars, externalFile = file, onExternalClose = onClose, initialCalendarId = settings.initialCalendarId, allowCalendarSelection = settings.allowSelection, allowedSourceIds = settings.allowedSourceIds, allowCalDavImport = settings.allowCalDavImport, expectedImportUid = expectedUid, importButtonLabel = tr("invitation.import_calendar"), onImportCompleted = { result ->
                onImported()
                if (!settings.allowSelection && result.imported > 0) onClose()
            }, onLocalImported = {})
        }
    }
    // The AlertDialog has no buttons and ignores back presses and outside taps, so only the
    // exchange UI's own close path, wired to onClose, can end it.
    if (settings.allowSelection) AlertDialog(onDismissRequest = {}, confirmButton = {}, title = { Text(tr("invitation.import_calendar")) }, text = content, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) else content()
}
