/*
 * Connects domain-level invitation handling to the protocol-level InvitationResponseService and
 * runs each call on Dispatchers.IO. Both operations convert the account to protocol settings. They
 * map domain enums to protocol enums by constant name, so the names on each side must match or
 * valueOf throws. respond may supply a local calendar writer, logs start, success and failure to
 * the diagnostic service, rethrows protocol conflicts as domain exceptions, and converts the
 * protocol result back into an InvitationAnswerResult.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarOccurrenceAssignmentRequired
import de.teltedex.caldavmail.protocol.CalendarOrganizerConflict
import de.teltedex.caldavmail.protocol.InvitationPostProcess
import de.teltedex.caldavmail.protocol.InvitationResponseService
import de.teltedex.caldavmail.protocol.InvitationResponseStatus
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class JvmAccountInvitationResponder : AccountInvitationResponder {
    /**
     * Builds the cancellation identity from the invitation's uid, sequence, recurrence id and
     * organizer, and returns the service's Boolean result unchanged. A new service instance is
     * created for each call.
     */
    override suspend fun fileCancellation(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        invitation: CalendarInvitationDetails,
        preferences: MailPreferences,
    ): Boolean = withContext(Dispatchers.IO) {
        InvitationResponseService().fileCancellation(
            account.toProtocolSettings(),
            mailboxId,
            messageUid,
            uidValidity,
            InvitationResponseService.CancellationIdentity(
                invitation.uid,
                invitation.sequence,
                invitation.recurrenceId,
                invitation.organizer,
            ),
            InvitationPostProcess.valueOf(preferences.processedInvitationDestination.name),
            preferences.processedInvitationFolder,
        )
    }

    override suspend fun respond(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        answer: InvitationAnswer,
        optionalComment: String,
        preferences: MailPreferences,
        confirmedOrganizerChange: String?,
        confirmedOccurrence: InvitationOccurrenceAssignment?,
        onReplySent: () -> Unit,
        ): InvitationAnswerResult = withContext(Dispatchers.IO) {
        // Accounts whose new events go to the on-device calendar record the response locally.
        val localCalendarWriter = if (account.defaultNewEventCalendarAccountEmail == "@morga.local") {
            val context = currentCoroutineContext()
            // The writer callback is synchronous, so runBlocking is needed to call the suspend
            // functions. Passing the caller's Job makes that blocking coroutine a child of the
            // respond coroutine, so cancelling respond also cancels a local save in progress.
            val parentJob = context[Job]
            InvitationResponseService.LocalCalendarWriter { objectUrl, status ->
                runBlocking(parentJob ?: EmptyCoroutineContext) {
                    // The protocol status is mapped back to InvitationAnswer by name, and the
                    // response is saved to the account's default new-event calendar. Reminders are
                    // rescheduled only after that save completes.
                    saveLocalInvitationResponse(
                        objectUrl!!,
                        account.emailAddress,
                        InvitationAnswer.valueOf(status.name),
                        account.defaultNewEventCalendarUrl,
                    )
                    scheduleCalendarEventReminders()
                }
            }
        } else {
            null
        }
        val diagnostics = defaultDiagnosticService()
        val diagnosticEvent = "invitation.respond"
        val diagnosticDetail = "answer=${answer.name}"
        // The same detail string tags the start, success and error entries, so entries from one
        // call can be matched.
        diagnostics.info("$diagnosticEvent.start", diagnosticDetail, true)
        val result = try {
            // Protocol-level conflicts are translated into their domain counterparts.
            val result = try {
                InvitationResponseService().respond(
                    account.toProtocolSettings(),
                    mailboxId,
                    messageUid,
                    uidValidity,
                    InvitationResponseStatus.valueOf(answer.name),
                    optionalComment,
                    InvitationPostProcess.valueOf(preferences.processedInvitationDestination.name),
                    preferences.processedInvitationFolder,
                    localCalendarWriter,
                    confirmedOrganizerChange,
                    confirmedOccurrence?.toProtocolOccurrenceAssignment(account),
                    { onReplySent() },
                )
            } catch (required: CalendarOccurrenceAssignmentRequired) {
                // Each protocol candidate is copied field by field into an
                // InvitationOccurrenceAssignment, the same type that respond accepts as
                // confirmedOccurrence.
                throw InvitationOccurrenceAssignmentRequired(
                    required.candidates().map { candidate ->
                        InvitationOccurrenceAssignment(
                            resourceUrl = candidate.resourceUrl(),
                            targetUid = candidate.targetUid(),
                            title = candidate.title(),
                            startEpochMillis = candidate.startEpochMillis(),
                            endEpochMillis = candidate.endEpochMillis(),
                            confirmation = candidate.confirmation(),
                            targetOrganizer = candidate.targetOrganizer(),
                            targetSequence = candidate.targetSequence(),
                        )
                    }
                )
            } catch (conflict: CalendarOrganizerConflict) {
                // Carries both the stored organizer and the invitation organizer, plus the
                // confirmation value, out of the protocol layer.
                throw InvitationOrganizerConflict(
                    storedOrganizer = conflict.storedOrganizer(),
                    invitationOrganizer = conflict.invitationOrganizer(),
                    confirmation = conflict.confirmation(),
                )
            }
            // Success is logged only when the service call returned without throwing.
            diagnostics.info("$diagnosticEvent.success", diagnosticDetail, true)
            result
        } catch (error: Throwable) {
            // This outer catch also receives the translated domain exceptions thrown above.
            // Conflicts are therefore logged as errors before they are rethrown unchanged.
            diagnostics.error(diagnosticEvent, error, diagnosticDetail)
            throw error
        }
        // The protocol status name must exist in InvitationAnswer. moved is the service's wasMoved
        // flag.
        InvitationAnswerResult(
            answer = InvitationAnswer.valueOf(result.status.name),
            detail = result.detail,
            moved = result.wasMoved(),
        )
    }
}
