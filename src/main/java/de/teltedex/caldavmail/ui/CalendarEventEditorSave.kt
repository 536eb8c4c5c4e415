package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MorgaCloudController

/**
 * One answer to an invitation shown in the calendar ([respond]): what is answered and how, the
 * services it goes through, and the calendar screen's states it updates, so the answer and the
 * screen's own saves share the stores, the error fields and the reload.
 */
internal class CalendarEventEditorSave(
    val original: CalendarEvent,
    val answer: InvitationAnswer,
    val comment: String,
    val notifyOrganizer: Boolean,
    val replyOption: CalendarSeriesReplyOption,
    val occurrences: List<CalendarEvent>,
    val option: AccountCalendarOption,
    val draft: CalendarEventDraft,
    val accounts: List<AccountDraft>,
    val noInvitationAccountText: String,
    val localCalendarMailFailureText: String,
    val calendarI18n: MorgaI18n,
    val cloudController: MorgaCloudController,
    val messageSender: AccountMessageSender,
    val eventStore: CalendarEventStore,
    val mutationQueue: CalendarMutationQueue,
    val canvasDayPreload: Boolean,
    val selectedIds: Set<String>,
    val preloadWindow: CalendarWindow,
    val events: MutableState<List<CalendarEvent>>,
    val eventsRevision: MutableState<Long>,
    val loadError: MutableState<String?>,
    val eventDraft: MutableState<CalendarEventDraft?>,
    val calendarMutationRequest: MutableState<Int>,
    val eventSaveError: MutableState<String?>,
    val calendarMailError: MutableState<String?>,
    val calendarMailNotices: MutableState<Set<String>>,
    val showSeriesReplies: MutableState<Boolean>,
    val savingEvent: MutableState<Boolean>,
)
