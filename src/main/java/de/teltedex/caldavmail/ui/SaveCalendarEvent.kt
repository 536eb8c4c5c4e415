/*
 * Saves a new or edited calendar event from the editor and updates the screen state afterwards. It
 * first checks the target calendar, the rules for moving between calendars, mail access and the
 * sender account, then builds one event copy, `base`, from the original (or a fresh event) and the
 * edit values. Team calendars are written through `cloudController` with the previous revision,
 * and the team workspace is refreshed. Other calendars are saved through the event store or
 * `persistCalendarEvent`, a moved event is removed from its old calendar, and then mail, cloud
 * sync and a reload of stored events follow. The outcome is reported only through the passed
 * `MutableState` values.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.isLocalSeriesMaster
import de.teltedex.caldavmail.domain.newCalendarRecordId
import de.teltedex.caldavmail.domain.nextTeamSeriesSequence
import de.teltedex.caldavmail.domain.replacingTeamOccurrence
import de.teltedex.caldavmail.domain.scheduleCalendarEventReminders
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
import de.teltedex.caldavmail.domain.supportsMail
import kotlin.math.max

/**
 * Returns nothing; callers see the result through `eventDraft`, `eventSaveError`, `events`,
 * `loadError`, `calendarMailError` and `savingEvent`.
 */
internal suspend fun saveCalendarEvent(
    option: AccountCalendarOption,
    draft: CalendarEventDraft,
    edit: CalendarEventEdit,
    teamRead: TeamCalendarReadState,
    accounts: List<AccountDraft>,
    cloudController: MorgaCloudController,
    teamWorkspace: TeamCalendarWorkspace,
    calendarMailFailureText: String,
    eventStore: CalendarEventStore,
    deviceCalendarGateway: DeviceCalendarGateway,
    mutationQueue: CalendarMutationQueue,
    preferences: MailPreferences,
    localCalendarMailFailureText: String,
    allOptions: List<AccountCalendarOption>,
    calendarI18n: MorgaI18n,
    writableTeamIds: Set<String>,
    teamOccurrenceConflict: String,
    noInvitationAccountText: String,
    activeMailAccountKey: String,
    onPreferencesUpdate: ((MailPreferences) -> MailPreferences) -> Unit,
    eventDraft: MutableState<CalendarEventDraft?>,
    eventSaveError: MutableState<String?>,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
    calendarMailError: MutableState<String?>,
    canvasDayPreload: Boolean,
    selectedIds: Set<String>,
    preloadWindow: CalendarWindow,
    events: MutableState<List<CalendarEvent>>,
    eventsRevision: MutableState<Long>,
    loadError: MutableState<String?>,
    savingEvent: MutableState<Boolean>,
) {
    // Every failed `check`, `require` or `error` below is caught here and shown as
    // `eventSaveError`, and the editor stays open.
    try {
        check(option.calendar.isWritable) { "Dieser Kalender ist schreibgeschützt." }
        val originalOption = draft.original?.let { original -> allOptions.find { it.id == original.calendarId } }
        // A new event (`original == null`) never counts as moving, even if its target calendar
        // differs.
        val moving = draft.original != null && draft.original.calendarId != option.id
        val targetTeam = option.id.startsWith("team-calendar:")
        val currentTeam = draft.original?.calendarId?.startsWith("team-calendar:") == true
        // Events cannot be moved into or out of team calendars.
        check(!moving || !targetTeam && !currentTeam)
        // Moving a CalDAV original fails when the draft scope is SERIES; other origins and scopes
        // pass this check.
        check(
            !moving || draft.original?.origin != CalendarEventOrigin.CALDAV ||
                draft.recurrenceScope != CalendarRecurrenceScope.SERIES,
        ) { "Der Kalenderwechsel einer CalDAV-Serie muss als Serienwechsel bestätigt werden." }
        // True for any MORGA_LOCAL original that has a recurrence id, a rule or recurrence
        // properties, so it covers series masters as well as single occurrences.
        val localException = draft.original?.origin == CalendarEventOrigin.MORGA_LOCAL &&
            (
                !draft.original.recurrenceId.isNullOrBlank() ||
                    !draft.original.recurrenceRule.isNullOrBlank() || draft.original.recurrenceProperties.isNotBlank()
                )
        val moveLocalRecurringSeries = moving && localException
        // A move of a non-recurring local event takes the store's move path only when the target
        // account is "@morga.local"; other targets fall through to a normal save plus a delete.
        val moveLocalSeries = moving && !localException && draft.original?.origin == CalendarEventOrigin.MORGA_LOCAL &&
            option.accountEmail == "@morga.local"
        // A recurring local event may move only as a whole: the scope must be SERIES, the original
        // must be the series master, and the target must be a local calendar.
        check(
            !moveLocalRecurringSeries ||
                draft.recurrenceScope == CalendarRecurrenceScope.SERIES &&
                draft.original != null &&
                isLocalSeriesMaster(draft.original) &&
                option.accountEmail == "@morga.local",
        ) { "Eine lokale Terminserie kann nur als Ganzes in einen lokalen MOrga-Kalender verschoben werden." }
        val shouldSendMail = edit.sendInvitation ||
            edit.updateNotification != CalendarUpdateNotification.NONE
        // Runs before any write, so a refused mail access stops the save itself.
        if (shouldSendMail) requireCalendarMailAccess(cloudController, calendarI18n)
        // True when the target team calendar appears in `teamRead` with an `originalSource`.
        val editingInstance = targetTeam && teamRead.calendars.any {
            it.sourceId == option.id && it.originalSource != null
        }
        // A single occurrence of a team series is written back into its master event.
        val masterForInstance = if (draft.original == null || !targetTeam || editingInstance ||
            draft.original.recurrenceId == null
        ) {
            // There is no master for new events, non-team targets, instance calendars, or
            // originals without a recurrence id.
            null
        } else {
            // If the master cannot be found, the save fails with the conflict text.
            teamEventForEditor(writableTeamIds, teamRead, draft.original)
                ?: error(teamOccurrenceConflict)
        }
        // The occurrence must have been loaded against the master's current etag; a stale etag
        // fails as a conflict.
        check(
            masterForInstance == null ||
                masterForInstance.etag == draft.original?.etag,
        ) { teamOccurrenceConflict }
        // May be null; the case of the address is ignored.
        val account = accounts.firstOrNull {
            supportsMail(it) && it.emailAddress.equals(edit.senderAccountEmail, true)
        }
        // Team mail needs a sender account, and that account must be the organizer of the master
        // (if any) and of the original (when the original's organizer is set).
        check(
            !targetTeam || !shouldSendMail ||
                (
                    account != null &&
                        (
                            masterForInstance == null ||
                                masterForInstance.organizer
                                    .equals(account.emailAddress, true)
                            ) &&
                        (
                            draft.original?.organizer.isNullOrBlank() ||
                                draft.original
                                    ?.organizer?.equals(account.emailAddress, true) == true
                            )
                    ),
        ) { noInvitationAccountText }
        // A new team event takes `draft.newRecordId` (it must not be null), a new local event gets
        // a fresh record id, and other new events start with an empty id. When moving,
        // `resourceId` and `etag` are cleared so the target calendar treats the event as new.
        val base = (draft.original ?: CalendarEvent(if (targetTeam) requireNotNull(draft.newRecordId) else {
            if (option.accountEmail == "@morga.local") {
                newCalendarRecordId()
            } else {
                ""
            }
        }, option.id, "", "", "", edit.startEpochMillis,
            edit.endEpochMillis, "", account?.emailAddress ?: "", emptyList(), 0)).copy(
            calendarId = option.id,
            title = edit.title.trim(),
            description = edit.description.trim(),
            location = edit.location.trim(),
            startEpochMillis = edit.startEpochMillis,
            endEpochMillis = edit.endEpochMillis,
            organizer = draft.original?.organizer?.takeIf(String::isNotBlank) ?: edit.senderAccountEmail,
            attendees = edit.attendees.distinctBy { it.lowercase() },
                sequence = if (draft.original == null) {
                    // New events start at sequence 0.
                    0
                } else if (!targetTeam) {
                    // Edits outside team calendars always raise the sequence by one.
                    draft.original.sequence + 1
                } else if (!shouldSendMail) {
                    // Team edits without mail keep the sequence unchanged.
                    draft.original.sequence
                } else if (masterForInstance != null) {
                    // Takes the higher of the two values, plus one: original 3 and master 5 give
                    // 6.
                    max(draft.original.sequence, masterForInstance.sequence) + 1
                } else {
                    // Team edits that send mail and have no master use `nextTeamSeriesSequence` on
                    // the original.
                    draft.original.nextTeamSeriesSequence()
                },
            recurrenceRule = edit.recurrenceRule.takeUnless { localException && draft.original?.recurrenceId != null },
            recurrenceProperties = if (targetTeam && edit.recurrenceRule.isNullOrBlank() && !editingInstance) {
                ""
            } else {
                // Except for a team target with a blank rule that is not an instance, the
                // original's recurrence properties carry over; new events get an empty string.
                draft.original?.recurrenceProperties
                    .orEmpty()
            },
            reminderMinutes = edit.reminderMinutes,
            sourceName = option.calendar.displayName,
            attachments = edit.attachments,
            resourceId = if (moving) "" else draft.original?.resourceId.orEmpty(),
            etag = if (moving) "" else draft.original?.etag.orEmpty(),
            allDay = edit.allDay,
            optionalAttendees = edit.optionalAttendees.filter { optional ->
                edit.attendees.any { attendee ->
                    attendee.equals(
                        optional,
                        true,
                    )
                }
            }.toSet(),
            showAs = edit.showAs,
            teamTimeBuffers = edit.timeBuffers.takeIf {
                // Time buffers are kept for team targets and for accounts other than
                // "@morga.local" and "@device.local"; otherwise they are null.
                targetTeam || option.accountEmail !in setOf(
                    "@morga.local",
                    "@device.local",
                )
            },
            timeZoneId = edit.allDayTimeZoneId ?: if (targetTeam && !edit.recurrenceRule.isNullOrBlank()) {
                // A recurring team event reuses the original's zone only when the original is a
                // local series master; otherwise it uses the planning zone. An all-day zone always
                // takes precedence.
                draft.original?.takeIf { isLocalSeriesMaster(it) }?.timeZoneId?.let(::calendarTimeZoneId)
                    ?: edit.planningTimeZoneId
            } else {
                // Keeps the original's zone when there is one, so editing does not move the event
                // to another zone.
                draft.original?.timeZoneId
                    ?: edit.planningTimeZoneId
            },
        )
        if (targetTeam) {
            // Edits write back to the original's resource id; new events use `base.uid`.
            val savedRecordId = draft.original?.resourceId ?: base.uid
            // The stored etag of a team event is its positive revision number.
            val previousRevision = if (draft.original != null) {
                // The etag must parse to a number greater than 0, or the save fails; new events
                // pass revision 0.
                requireNotNull(draft.original.etag.toLongOrNull()).also { check(it > 0L) }
            } else {
                0L
            }
            val sharedEvent = if (masterForInstance != null) {
                // Merges the edited occurrence into the master; if that returns null, only `base`
                // is written.
                masterForInstance.replacingTeamOccurrence(
                    requireNotNull(draft.original),
                    base,
                ) ?: base
            } else {
                base
            }
            // The team id is the option id without its "team-calendar:" prefix.
            cloudController.writeTeamCalendarEvent(
                option.id.removePrefix("team-calendar:"),
                savedRecordId,
                previousRevision,
                sharedEvent,
            )
            // The workspace is refreshed before the draft is cleared, so the list shows the
            // written event.
            teamWorkspace.refresh()
            scheduleCalendarEventReminders()
            rememberNewEventCalendar(activeMailAccountKey, onPreferencesUpdate, draft, option.id)
            eventDraft.value = null
            eventSaveError.value = null
            // Mail runs only after the draft and error have been cleared.
            if (shouldSendMail) {
                // Built from `base` and `savedRecordId`, not from the merged master.
                val action = teamCalendarMailAction(
                    account,
                    cloudController,
                    option,
                    base,
                    savedRecordId,
                    edit,
                    draft.original,
                    noInvitationAccountText,
                    messageSender,
                    calendarMailNotices,
                )
                sendCalendarMailAfterSave(calendarMailError, calendarMailFailureText, action)
            }
        } else {
            // Exactly one of three paths runs: local series move, local single-event move, or a
            // normal save to the target calendar.
            val saved = if (moveLocalRecurringSeries) {
                eventStore.moveLocalSeries(requireNotNull(draft.original), base, true)
            } else if (moveLocalSeries) {
                eventStore.moveLocalEvent(requireNotNull(draft.original), base, true)
            } else {
                persistCalendarEvent(
                    deviceCalendarGateway,
                    accounts,
                    mutationQueue,
                    eventStore,
                    preferences,
                    option,
                    base,
                )
            }
            // After a move, remove the event from its previous calendar.
            if (moving && !moveLocalRecurringSeries && !moveLocalSeries && originalOption != null) {
                // The old copy is removed only after the new one has been saved.
                val original = requireNotNull(draft.original)
                // Nothing is sent for a local origin calendar; device events are deleted directly;
                // account calendars queue a delete for sync.
                when (originalOption.accountEmail) {
                    "@morga.local" -> Unit
                    "@device.local" -> deviceCalendarGateway.delete(originalOption.calendar, original)
                    else -> {
                        // If no account matches, the save fails here even though the new copy
                        // already exists.
                        val originalAccount = accounts.firstOrNull {
                            accountKey(it).equals(originalOption.accountEmail, true)
                        }
                            ?: error("Das bisherige Kalenderkonto wurde nicht gefunden.")
                        mutationQueue.enqueueDelete(
                            accountKey(originalAccount),
                            originalOption.calendar,
                            originalOption.id,
                            original,
                        )
                    }
                }
                // The last argument is true for MORGA_LOCAL, false for CALDAV, and true for
                // DEVICE_LOCAL only when the old calendar is synced.
                eventStore.delete(
                    originalOption.id,
                    original,
                    when (original.origin) {
                        CalendarEventOrigin.DEVICE_LOCAL ->
                            originalOption.id in preferences.syncedDeviceCalendarIds

                        CalendarEventOrigin.MORGA_LOCAL -> true
                        CalendarEventOrigin.CALDAV -> false
                    },
                )
            }
            // Uses `saved`, as returned by the store, rather than `base`.
            sendCalendarMailAfterSave(
                calendarMailError,
                localCalendarMailFailureText,
                savedCalendarMailAction(
                    edit,
                    draft,
                    saved,
                    account,
                    noInvitationAccountText,
                    messageSender,
                    calendarMailNotices,
                ),
            )
            // Only local events, and device events in a synced calendar, are pushed to the cloud.
            if (
                saved.origin == CalendarEventOrigin.MORGA_LOCAL ||
                saved.origin == CalendarEventOrigin.DEVICE_LOCAL &&
                option.id in preferences.syncedDeviceCalendarIds
            ) {
                cloudController.synchronizeCalendarEvents(eventStore)
            }
            // Reloads the visible events from the store, so the event list and its revision match
            // what was saved.
            reloadStoredEvents(
                eventStore,
                canvasDayPreload,
                calendarI18n,
                selectedIds,
                preloadWindow,
                events,
                eventsRevision,
                loadError,
            )
            // Sync for queued changes and reminders are scheduled only after the reload.
            scheduleCalendarMutationSync()
            scheduleCalendarEventReminders()
            rememberNewEventCalendar(activeMailAccountKey, onPreferencesUpdate, draft, option.id)
            eventDraft.value = null
            loadError.value = null
            eventSaveError.value = null
        }
    } catch (error: Throwable) {
        eventSaveError.value = safeUiError(error)
    } finally {
        // Runs on success and on failure, so the saving indicator never stays on.
        savingEvent.value = false
    }
}
