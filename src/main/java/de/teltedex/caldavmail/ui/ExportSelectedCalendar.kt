/*
 * Exports one calendar source as an iCalendar file. Sources whose id is mapped to a CalDAV account
 * are read through the account reader, and all others come from the local store. The result is
 * written to a .ics file with a filtered name, and the outcome is reported through the shared
 * status state. Store export and byte encoding run on the Default dispatcher.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportSelectedCalendar(
    calDavCalendars: Map<String, Pair<AccountDraft, CalendarCollection>>,
    source: CalendarFileSource,
    reader: AccountCalendarEventReader,
    i18n: MorgaI18n,
    files: ExchangeFiles,
    store: CalendarEventStore,
    status: MutableState<String?>,
) {
    // A CalDAV source exports with its paired account draft and collection; any other id falls
    // back to the store.
    val calDav = calDavCalendars[source.id]
    val result = if (calDav != null) {
        reader.exportCalendar(calDav.first, calDav.second)
    } else {
        withContext(Dispatchers.Default) { store.exportCalendarFile(source.id) }
    }
    // Empty results write no file and only set the empty message.
    if (!result.hasContent) {
        status.value = i18n.text("calendar.exchange_empty")
        return
    }
    // File name: keep letters, digits, space, '-' and '_', replace the rest, cap at 80 characters.
    val baseName = source.name.map { character ->
        if (character.isLetterOrDigit() || character in " -_") character else '_'
    }.joinToString("").trim().take(80).ifBlank { "MOrga" }
    // With baseName, "Team/Plan" becomes "Team_Plan", and an all-space name trims to blank and
    // falls back to "MOrga".
    val bytes = withContext(Dispatchers.Default) {
        result.icalendar.encodeToByteArray()
    }
    val exported = files.write(ExchangeFileType.ICALENDAR, "$baseName.ics", bytes)
    // Status changes only when write returns true; otherwise the previous message stays.
    if (exported) {
        status.value = i18n.text("calendar.exchange_exported", mapOf("count" to result.eventCount))
    }
}
