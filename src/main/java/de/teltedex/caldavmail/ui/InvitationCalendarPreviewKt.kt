/*
 * Gathers the events an invitation preview shows from several sources and reports whether that
 * result is ready and usable. One effect builds the set of visible calendar ids from the accounts,
 * device calendars and stored sources. Once that set is known, a second effect refreshes the
 * agenda and a third rereads stored events whenever the store changes. Team, contact-date and task
 * events are then merged in, and events hidden by cancellations are removed. A readiness check
 * across all sources, backed by a 12-second timeout, sets the ready and failed flags.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.hiddenDeviceCalendarIds
import de.teltedex.caldavmail.domain.morgaCalendarIsVisible
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.visibleDeviceCalendars
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Notified with +1 when an invitation preview enters composition and with -1
 * when it leaves it.
 */
val LocalInvitationPreviewDemand = staticCompositionLocalOf<(Int) -> Unit> { {} }

/**
 * Collects the calendar events an invitation preview shows, together with its
 * ready and failed flags.
 */
@Composable
internal fun rememberInvitationEvents(
    preferences: MailPreferences,
    window: CalendarWindow,
    uid: String?,
): InvitationPreviewData {
    // Remembered once per composition; its changes flow drives the event reads and its current
    // value is passed to the cancellation mask.
    val store = remember { defaultCalendarEventStore() }
    val eventReader = remember { defaultCalendarEventReader() }
    // Each new session revision resets the state keyed on it, so accounts and calendar options are
    // rebuilt after a sign-in change.
    val sessionRevision by morgaCloudSessionChanges.collectAsState()

    // Account list, visible calendar ids and the option failure are re-created
    // when the cloud session changes.
    var accounts by remember(sessionRevision) { mutableStateOf<List<AccountDraft>>(emptyList()) }
    // Null means the options are not computed yet; the refresh and read effects return early while
    // it is null, and agendaSettled stays false.
    var calendarOptions by remember(preferences, sessionRevision) { mutableStateOf<Set<String>?>(null) }
    var accountReadFailed by remember(preferences, sessionRevision) { mutableStateOf(false) }

    val teamWorkspace = LocalTeamCalendarWorkspace.current
    val teamSnapshot = teamWorkspace.read
    val contactDates = LocalContactDateCalendar.current
    val workspaceAgenda = LocalWorkspaceAgenda.current
    val i18n = LocalMorgaI18n.current
    val requestPreview = LocalInvitationPreviewDemand.current
    // Keyed on the callback, so if the provided callback changes, the old one receives -1 before
    // the new one receives +1 and each count stays balanced.
    DisposableEffect(requestPreview) {
        requestPreview(1)
        onDispose { requestPreview(-1) }
    }
    LaunchedEffect(preferences, sessionRevision) {
        try {
            accounts = defaultAccountStore().list()
            val directCalendars = calendarOptions(accounts)
            val deviceGateway = defaultDeviceCalendarGateway()
            // Device calendars are read only when the preference is on and permission is granted;
            // otherwise none are used.
            val deviceCalendars = if (!preferences.includeDeviceCalendars || !deviceGateway.hasPermission()) {
                emptyList()
            } else {
                deviceGateway.calendars()
            }
            val visibleDevice = visibleDeviceCalendars(
                deviceCalendars,
                directCalendars.map { it.accountEmail to it.calendar },
            )
            val physicalDeviceIds = deviceCalendars.map { it.url }
            val hiddenMirrorIds = hiddenDeviceCalendarIds(directCalendars.map { it.accountEmail to it.calendar })
            // Covers both physical device calendars and the hidden mirrors of direct calendars, so
            // that neither is also counted as a stored source.
            val deviceCalendarIds = buildSet {
                for (id in physicalDeviceIds + hiddenMirrorIds) add(calendarSelectionId("@device.local", id))
            }
            val directIds = directCalendars.map { it.id }
            val deviceIds = visibleDevice.map { calendarSelectionId("@device.local", it.url) }
            // Stored sources that belong to device calendars are dropped, and so are team
            // calendars, which arrive through the team workspace below; visible device calendars
            // enter through deviceIds instead.
            val storeCalendarIds = store.knownSources().map { it.url }.filterNot { id ->
                id in deviceCalendarIds || id.startsWith("team-calendar:")
            }
            // Example: direct id a, visible device id d, stored source s and the default file
            // source form four candidates, and only those that morgaCalendarIsVisible accepts for
            // the selected ids remain.
            calendarOptions = (directIds + deviceIds + storeCalendarIds + defaultCalendarFileSourceId)
                .filter { id -> morgaCalendarIsVisible(id, preferences.selectedCalendarIds) }
                .toSet()
            // Device calendars were selected but the calendar permission is missing.
            accountReadFailed = preferences.includeDeviceCalendars &&
                !deviceGateway.hasPermission() &&
                preferences.selectedCalendarIds.any { it.startsWith("@device.local\u001f") }
        } catch (cancellation: CancellationException) {
            // Rethrown so a key change can cancel this effect; otherwise the generic catch would
            // swallow the cancellation and record a failure.
            throw cancellation
        } catch (_: Exception) {
            accountReadFailed = true
            // An empty set rather than null lets the later effects run with no calendars, so the
            // preview can still settle.
            calendarOptions = emptySet()
        }
    }
    // Refresh the team calendars once when the preview opens.
    LaunchedEffect(Unit) {
        try {
            // Runs once per entry into composition and does not repeat when the session changes.
            teamWorkspace.refreshAndAwait()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A failed refresh does not stop the preview.
        }
    }

    // Holds the Boolean that refreshCalendarAgenda returns and stays null until it returns; an
    // exception stores false, which the failed check below counts as a failure.
    var refreshFailed by remember(calendarOptions, window.fromEpochMillis, window.toEpochMillis) { mutableStateOf<Boolean?>(null) }
    // Unlike the refresh, this state is also keyed on uid, so switching invitations clears the
    // shown events.
    var typedEvents by remember(calendarOptions, window.fromEpochMillis, window.toEpochMillis, uid) { mutableStateOf(InvitationPreviewData()) }
    // Also keyed on accounts because the options effect sets accounts before it sets the options.
    LaunchedEffect(calendarOptions, accounts, window.fromEpochMillis, window.toEpochMillis) {
        val refreshIds = calendarOptions ?: return@LaunchedEffect
        refreshFailed = try {
            refreshCalendarAgenda(accounts, eventReader, preferences, refreshIds, window, true)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            false
        }
    }
    LaunchedEffect(calendarOptions, window.fromEpochMillis, window.toEpochMillis, uid) {
        val visibleIds = calendarOptions ?: return@LaunchedEffect
        // collectLatest cancels any read still running when the store changes again; the emitted
        // value is ignored and events are reread for each visible id.
        store.changes.collectLatest {
            typedEvents = try {
                // Ids that calendarSelectionCalendarUrl maps to null contribute no events.
                val selected = visibleIds.flatMap { id ->
                    calendarSelectionCalendarUrl(id)?.let { url -> store.events(url) } ?: emptyList()
                }
                // Overlap test: with a window of 100..200, an event at 200..250 is kept and one at
                // 50..100 is dropped; the uid match ignores case, and a null or blank uid keeps
                // every event.
                InvitationPreviewData(
                    events = selected.filter { event ->
                        event.startEpochMillis <= window.toEpochMillis &&
                            event.endEpochMillis > window.fromEpochMillis &&
                            if (uid.isNullOrBlank()) true else event.uid.equals(uid, ignoreCase = true)
                    },
                    ready = true,
                    failed = false,
                    stored = typedEvents.stored,
                )
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // On a read error the previous events are kept and the result is marked both ready
                // and failed.
                InvitationPreviewData(typedEvents.events, ready = true, failed = true, stored = typedEvents.stored)
            }
        }
    }

    // Team calendar events load off the main thread; a failed load contributes
    // no events.
    val teamIds = teamSnapshot.calendars
        .filter { it.isVisible(preferences.selectedCalendarIds) }
        .map { it.sourceId }
        .toSet()
    val teamNames = teamSnapshot.calendars.associate { it.sourceId to teamCalendarName(it, i18n) }
    // Starts as null, and is recomputed on the Default dispatcher when the team calendars, visible
    // team ids or window change; a failure is kept inside the Result.
    val teamEvents by produceState<Result<List<CalendarEvent>>?>(
        null, teamSnapshot.calendars, teamIds, window.fromEpochMillis, window.toEpochMillis,
    ) {
        value = withContext(Dispatchers.Default) {
            visibleTeamEventsResult(teamSnapshot, teamIds, window, i18n, teamNames)
        }
    }

    // Contact dates appear only when the contact-dates id is selected.
    val contactDateEvents = if (preferences.selectedCalendarIds.contains("morga://contact-dates")) {
        contactDateCalendarEvents(contactDates.dates, window, i18n)
    } else {
        emptyList()
    }

    // Tasks appear only once the workspace notes are loaded; each entry then passes through the
    // per-calendar visibility override, or the preference default where no override exists.
    val taskEvents = workspaceAgenda.notes
        ?.let { notes ->
            taskCalendarEntries(
                notes = notes,
                label = i18n.text("calendar.notes_reminders_tasks"),
                showCompleted = workspaceAgenda.showCompletedCalendarTasks,
                accountLabels = noteReminderAccounts(accounts),
                undatedDay = if (workspaceAgenda.showUndatedCalendarTasks) calendarDayWindow(1, 0) else null,
                showReminders = workspaceAgenda.showCalendarReminders,
            )
        }
        .orEmpty()
        .filter { entry ->
            isTaskCalendarVisible(
                id = entry.event.calendarId,
                defaultVisible = preferences.taskCalendarVisible(),
                overrides = workspaceAgenda.taskCalendarVisibility,
            )
        }
        .map { entry -> entry.event }

    val teamScopeSelected = preferences.selectedCalendarIds.any { it.startsWith("team-calendar:") }
    val contactDateScopeSelected = preferences.selectedCalendarIds.contains("morga://contact-dates") &&
        contactDates.selectedBooks.isNotEmpty()
    // Settled once every source in use has an outcome; the team and contact-date conditions apply
    // only when those scopes are selected.
    val agendaSettled = calendarOptions != null &&
        (typedEvents.ready || typedEvents.failed) &&
        refreshFailed != null &&
        (!teamScopeSelected || teamSnapshot.error != null || (teamSnapshot.loaded && teamEvents != null)) &&
        (!contactDateScopeSelected || contactDates.loaded || contactDates.failed)
    // Bounded wait: a hung refresh must not spin the preview forever.
    // Keyed on user, session and settle state, never on agenda data.
    var previewTimedOut by remember(preferences, window, uid, sessionRevision) { mutableStateOf(false) }
    // When agendaSettled becomes true the pending delay is cancelled, and it restarts if it drops
    // back to false. Because previewTimedOut is not keyed on agendaSettled, once it is set it
    // stays true until preferences, window, uid or session change.
    LaunchedEffect(preferences, window, uid, sessionRevision, agendaSettled) {
        if (!agendaSettled) {
            delay(12_000)
            previewTimedOut = true
        }
    }
    // distinctBy keeps the first event for each calendar, uid and start, so stored events win over
    // team, contact-date and task events that share all three.
    val agendaEvents = (
        typedEvents.events +
            teamEvents?.getOrNull().orEmpty() +
            contactDateEvents +
            taskEvents
    )
        .filterNot { event ->
            workspaceAgenda.cancellations.mask.hides(event, store.changes.value)
        }
        .distinctBy { Triple(it.calendarId, it.uid, it.startEpochMillis) }
    // `failed` marks the preview as unusable: a timeout, an account, refresh or
    // local read error, or a failed team or contact-date source.
    return InvitationPreviewData(
        events = agendaEvents,
        ready = agendaSettled || (previewTimedOut && !agendaSettled),
        failed = when {
            // A timeout counts as a failure only while the agenda is still unsettled; if it
            // settles later, this case no longer applies.
            previewTimedOut && !agendaSettled -> true
            accountReadFailed || typedEvents.failed -> true
            refreshFailed == false -> true
            teamEvents?.isFailure == true -> true
            // Team errors and unverified visible team calendars count only when a team calendar is
            // selected.
            teamScopeSelected && (
                teamSnapshot.error != null || teamSnapshot.calendars.any { it.sourceId in teamIds && it.unverified }
            ) -> true
            contactDateScopeSelected && contactDates.failed -> true
            else -> false
        },
        stored = typedEvents.stored.filterNot { event -> workspaceAgenda.cancellations.mask.hides(event, store.changes.value) },
    )
}
