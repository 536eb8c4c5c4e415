/*
 * Applies a reviewed calendar file replacement once the user confirms it. First it checks that the
 * review still matches the selected source. Then, inside runExchange, it writes to the CalDAV
 * server when the target has a server calendar and CalDAV import is allowed, and to the local
 * store otherwise. Both paths end with the same status, reminder and callback steps.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.CalendarImportResult
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import kotlinx.coroutines.CoroutineScope

/**
 * Confirms the reviewed replacement: the file replaces the stored copies of its events in the
 * calendar it was reviewed for, on the CalDAV server (against the version the review saw) or in
 * the local store. The replacement is taken before running, so a second confirm does nothing.
 */
internal fun calendarExchangeSettingsReplaceSelected(
    selected: CalendarFileSource?,
    replacement: MutableState<CalendarFileReplacement?>,
    canUseSources: Boolean,
    calDavCalendars: Map<String, Pair<AccountDraft, CalendarCollection>>,
    reader: AccountCalendarEventReader,
    expectedImportUid: String,
    store: CalendarEventStore,
    syncLocalCalendars: Boolean,
    accountPlan: String,
    i18n: MorgaI18n,
    onLocalImported: (String) -> Unit,
    onImportCompleted: (CalendarImportResult) -> Unit,
    allowCalDavImport: Boolean,
    status: MutableState<String?>,
    syncPending: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val reviewed = replacement.value ?: return
    // Nothing happens, and the review stays open, when sources are unusable or the selection
    // changed since the review; only a matching target reaches the clearing below.
    val target = selected?.takeIf { canUseSources && it.id == reviewed.target.id } ?: return
    replacement.value = null
    runExchange(scope, busy, status, syncPending, error, i18n) {
        // A calendar known to CalDAV still goes to the local store while allowCalDavImport is
        // false.
        val calDav = calDavCalendars[target.id].takeIf { allowCalDavImport }
        var cloudSync = false
        val result = if (calDav != null) {
            val replaced = reader.replaceCalendarFile(calDav.first, calDav.second, reviewed.text, expectedImportUid, reviewed.version)
            store.confirmMailCalendarImport(target.id, target.name, expectedImportUid, replaced.events)
            // Every replaced event counts as imported and none as a duplicate, so four events on
            // the server give a status of 4 imported, 0 duplicates.
            CalendarImportResult(replaced.events.size, 0, 0)
        } else {
            val cloud = calendarImportCloudTarget(
                syncLocalCalendars,
                accountPlan,
                { defaultMorgaCloudSessionStore().load()?.userId },
                { store.snapshot().cloudUserId },
                i18n.text("calendar.exchange_sign_in"),
            )
            // Only the local path can turn this on, so the CalDAV path never starts
            // synchronizeImportedEvents.
            cloudSync = cloud.enabled
            store.replaceMailCalendarFile(reviewed.text, expectedImportUid, reviewed.expected, target.id, cloud.enabled, cloud.userId.orEmpty())
        }
        status.value = i18n.text("calendar.exchange_imported", mapOf("count" to result.imported, "duplicates" to result.duplicates))
        // This is set before the sync starts, which also receives syncPending, so the pending
        // state shows while it runs.
        syncPending.value = cloudSync
        onLocalImported(target.id)
        scheduleCalendarEventReminders()
        if (cloudSync) synchronizeImportedEvents(store, syncPending)
        onImportCompleted(result)
    }
}
