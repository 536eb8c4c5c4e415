/*
 * Imports a user-chosen iCalendar file into a selected calendar source by one of four routes: the
 * CalDAV account reader, a replacement prompt when a matching mail-invitation family already
 * exists locally, an original-file import into the store, or a plain local-event import. A
 * non-blank expected UID marks the file as a mail invitation, and every route then checks its
 * events against that UID. The work runs in the block given to runExchange together with the busy,
 * status, sync and error states. When a replacement is set, reporting stops so the caller can
 * prompt; otherwise status, callbacks, reminders and cloud sync follow.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarImportResult
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.mailImportFamily
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.getCalendarOriginalsEnabled
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.readCalendarFile
import de.teltedex.caldavmail.domain.readMailCalendarFile
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.inspectCalendarOriginal
import de.teltedex.caldavmail.domain.calendarOriginalDefaultTimeZone
import kotlinx.coroutines.CoroutineScope

// Imports a selected calendar file, either into a CalDAV collection or into the
// local store (optionally synced to the cloud), and then reports the outcome.
internal fun importSelected(
    selected: CalendarFileSource?,
    canUseSources: Boolean,
    replacement: MutableState<CalendarFileReplacement?>,
    externalFile: ExternalExchangeFile?,
    files: ExchangeFiles,
    calDavCalendars: Map<String, Pair<AccountDraft, CalendarCollection>>,
    i18n: MorgaI18n,
    reader: AccountCalendarEventReader,
    expectedImportUid: String,
    store: CalendarEventStore,
    syncLocalCalendars: Boolean,
    accountPlan: String,
    onLocalImported: (String) -> Unit,
    onImportCompleted: (CalendarImportResult) -> Unit,
    allowCalDavImport: Boolean,
    status: MutableState<String?>,
    syncPending: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Returns at once when nothing is selected, sources are unusable or the chosen source does not
    // accept imports.
    val selectedSource = selected?.takeIf { canUseSources && it.canImport } ?: return
    // Cleared before the exchange so that the check after the import branches sees only a
    // replacement set during this run.
    replacement.value = null
    runExchange(scope, busy, status, syncPending, error, i18n) {
        // Files are read with a 32 MiB limit.
        val bytes = externalFile?.read(33_554_432)
            ?: files.read(ExchangeFileType.ICALENDAR, 33_554_432)
            ?: return@runExchange
        // The CalDAV route is taken only when allowed and the source id maps to an account and
        // collection pair; any other source goes to the local store.
        val target = if (allowCalDavImport) calDavCalendars[selectedSource.id] else null
        val result: CalendarImportResult
        var cloudSync = false
        if (target == null) {
            // Combines the sync setting, account plan, session user and the store's cloud user;
            // its enabled flag later decides whether a cloud sync is started.
            val cloud = calendarImportCloudTarget(
                syncLocalCalendars,
                accountPlan,
                { defaultMorgaCloudSessionStore().load()?.userId },
                { store.snapshot().cloudUserId },
                i18n.text("calendar.exchange_sign_in")
            )
            cloudSync = cloud.enabled
            // Parsed only for mail invitations, and the require fails the parse when any event's
            // base UID differs from the expected one.
            val mailPublisher = if (expectedImportUid.isBlank()) null else parseExchangeFile(
                bytes,
                i18n.text("calendar.exchange_invalid_file")
            ) { content ->
                val events = readMailCalendarFile(content)
                require(events.all { calendarBaseUid(it) == expectedImportUid })
                content
            }
            // The existing family is looked up only when the file is a mail invitation; otherwise
            // it is empty and the import goes ahead.
            val mailFamily = mailPublisher?.let {
                store.snapshot().mailImportFamily(selectedSource.id, expectedImportUid)
            }.orEmpty()
            // Deleted family members are ignored, so a family whose members are all deleted
            // imports normally instead of prompting.
            val visibleMailFamily = mailFamily.filterNot { it.deleted }
            if (visibleMailFamily.isNotEmpty()) {
                // mailPublisher is non-null here because the family is only looked up when it is
                // set.
                val imported = readMailCalendarFile(mailPublisher!!)
                replacement.value = (CalendarFileReplacement(
                    target = selectedSource,
                    text = mailPublisher,
                    incoming = imported,
                    oldEvents = visibleMailFamily.map { it.event },
                    expected = mailFamily
                ))
                // Nothing is imported yet; the visible old events are reported as duplicates, for
                // example two visible events give (0, 2, 0).
                result = CalendarImportResult(0, visibleMailFamily.size, 0)
            } else if (getCalendarOriginalsEnabled()) {
                // Reuses the already checked invitation text, or else checks the file with
                // inspectCalendarOriginal in the default time zone.
                val original = mailPublisher ?: parseExchangeFile(
                    bytes,
                    i18n.text("calendar.exchange_invalid_file")
                ) { content ->
                    inspectCalendarOriginal(content, calendarOriginalDefaultTimeZone())
                    content
                }
                result = store.importOriginalCalendarFile(
                    text = original,
                    cloudEligible = cloud.enabled,
                    targetSourceId = selectedSource.id,
                    cloudUserId = cloud.userId.orEmpty(),
                    expectedUid = expectedImportUid
                )
            } else {
                val events = mailPublisher?.let(::readMailCalendarFile) ?: parseExchangeFile(
                    bytes,
                    i18n.text("calendar.exchange_invalid_file"),
                    ::readCalendarFile
                )
                // An invitation in which every event has a recurrence id carries no series master,
                // so it is rejected with a readable message.
                if (mailPublisher != null && events.none { it.recurrenceId.isNullOrBlank() }) {
                    throw IllegalArgumentException(i18n.text("invitation.import_series_missing"))
                }
                result = store.importLocalEvents(
                    events = events,
                    cloudEligible = cloud.enabled,
                    targetSourceId = selectedSource.id,
                    cloudUserId = cloud.userId
                )
            }
        } else {
            val (draft, calendar) = target
            // Checked with the mail reader when a UID is expected and with the general reader
            // otherwise, before the account reader gets the text.
            val original = parseExchangeFile(
                bytes,
                i18n.text("calendar.exchange_invalid_file")
            ) { content ->
                if (expectedImportUid.isBlank()) readCalendarFile(content) else readMailCalendarFile(content)
                content
            }
            val imported = reader.importCalendarFile(draft, calendar, original, expectedImportUid)
            // When the import did not happen, events holds what the collection already has, and a
            // replacement is offered with the existing version.
            if (imported.imported) {
                // A file of several events (no expected UID) confirms each event's family by its own UID.
                imported.events.groupBy { calendarBaseUid(it) }.forEach { (uid, family) ->
                    store.confirmMailCalendarImport(selectedSource.id, selectedSource.name, uid, family)
                }
            } else {
                replacement.value = (CalendarFileReplacement(
                    target = selectedSource,
                    text = original,
                    incoming = readMailCalendarFile(original),
                    oldEvents = imported.events,
                    version = imported.existingVersion
                ))
            }
            // Three imported events give (3, 0, 0), and two existing events that block the import
            // give (0, 2, 0).
            result = CalendarImportResult(if (imported.imported) imported.events.size else 0, if (imported.imported) 0 else imported.events.size, 0)
        }
        // While a replacement is pending, no status message or callback is produced.
        if (replacement.value != null) return@runExchange
        val message = buildString {
            append(i18n.text("calendar.exchange_imported", mapOf("count" to result.imported, "duplicates" to result.duplicates)))
            if (result.conflicts > 0) append('\n').append(i18n.text("calendar.exchange_uid_conflicts", mapOf("count" to result.conflicts)))
        }
        status.value = message
        // A changed source triggers the follow-up work even when no events were imported.
        if (result.imported > 0 || result.sourceChanged) {
            // cloudSync stays false on the CalDAV route, so no cloud sync is started there.
            syncPending.value = cloudSync
            onLocalImported(selectedSource.id)
            scheduleCalendarEventReminders()
            if (syncPending.value) synchronizeImportedEvents(store, syncPending)
        }
        // Called for every import that reaches this point, including ones with zero imported
        // events.
        onImportCompleted(result)
    }
}
