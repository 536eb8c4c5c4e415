/*
 * Builds, stores and looks up links between an invitation series in a mail account and the
 * calendar copy it was assigned to. One repository is kept per user id. Lookups and stores need a
 * saved cloud session and synchronize the repository with the cloud, before reading or after
 * writing. Links are built only for invitations with a recurrence id.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

const val CALENDAR_SERIES_LINK_TYPE = "calendar.series-link"

private val calendarSeriesLinkRepositories = mutableMapOf<String, CalendarSeriesLinkRepository>()
private val calendarSeriesLinkRepositoriesMutex = Mutex()

/**
 * getOrPut under the lock keeps one repository per user id even when callers race, and the cache
 * is never cleared.
 */
suspend fun calendarSeriesLinkRepository(userId: String): CalendarSeriesLinkRepository = calendarSeriesLinkRepositoriesMutex.withLock {
    calendarSeriesLinkRepositories.getOrPut(userId) { CalendarSeriesLinkRepository(platformSecureTextStorage(), userId) }
}

suspend fun rememberedSeriesLink(account: AccountDraft, invitation: CalendarInvitationDetails?): CalendarSeriesLink? {
    // Only REQUEST or CANCEL invitations with a recurrence id look up a series; anything else
    // yields null.
    if (invitation == null || invitation.recurrenceId.isBlank() || invitation.method !in setOf("REQUEST", "CANCEL")) return null
    val cloud = defaultMorgaCloudController()
    val savedSession = cloud.loadSavedSession() ?: return null
    val repository = calendarSeriesLinkRepository(savedSession.userId)
    // If the sync fails, null is returned without reading the repository; cancellation is rethrown
    // so coroutine cancellation still propagates.
    try {
        cloud.synchronizeCalendarSeriesLinks(repository)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        return null
    }
    return try {
        repository.matching(accountKey(account), invitation.uid, invitation.organizer)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
}

suspend fun rememberCalendarSeriesLink(userId: String, link: CalendarSeriesLink) {
    val cloud = defaultMorgaCloudController()
    // Throws IllegalStateException when no session is saved or it belongs to another user, so a
    // link is never stored under a user other than the signed-in one.
    check(cloud.loadSavedSession()?.userId == userId)
    val repository = calendarSeriesLinkRepository(userId)
    repository.remember(link)
    // Sync runs after remember so the new link is included; failures from either call reach the
    // caller.
    cloud.synchronizeCalendarSeriesLinks(repository)
}

suspend fun rememberSeriesAssignment(userId: String, link: CalendarSeriesLink?): Boolean {
    if (link == null) return false
    // Any non-cancellation failure, including the session check, becomes false.
    return try {
        rememberCalendarSeriesLink(userId, link)
        true
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }
}

fun calendarAssignmentLink(
    mail: AccountDraft,
    calendar: AccountDraft,
    calendarUrl: String,
    invitation: CalendarInvitationDetails,
    resourceUrl: String,
    targetUid: String,
    targetOrganizer: String,
): CalendarSeriesLink? {
    // The mail account key, invitation uid and organizer identify the series; the other fields say
    // where the assigned copy lives.
    if (invitation.recurrenceId.isBlank() || targetOrganizer.isBlank()) return null
    return CalendarSeriesLink(
        accountKey(mail), invitation.uid, invitation.organizer, calendarUrl,
        resolvedConnectionCredentials(calendar).calendarUsername,
        resourceUrl, targetUid, targetOrganizer,
    )
}

suspend fun calendarAssignmentLink(mail: AccountDraft, invitation: CalendarInvitationDetails, event: CalendarEvent): CalendarSeriesLink? {
    val targets = defaultAccountStore().list().flatMap { account ->
        // Accounts without discovered collections fall back to their main calendar URL.
        account.calendarCollections.ifEmpty { listOf(CalendarCollection(account.calendarUrl, account.emailAddress)) }
            .filter { it.isWritable && calendarSelectionId(accountKey(account), it.url) == event.calendarId }
            .map { account to it.url }
    }
    // Zero or several matching writable collections give null, so an ambiguous calendar id never
    // produces a link.
    val (account, url) = targets.singleOrNull() ?: return null
    return calendarAssignmentLink(
        mail, account, url, invitation, event.resourceId, calendarBaseUid(event), event.organizer,
    )
}

fun CalendarSeriesLink.rememberedOccurrenceAssignment(account: AccountDraft): InvitationOccurrenceAssignment? {
    // The link holds the collection the copy is in: the account's main URL or one it discovered.
    if ((account.calendarCollections.map { it.url } + account.calendarUrl).none { it.trimEnd(*charArrayOf()) == calendarUrl.trimEnd(*charArrayOf()) }
        || resolvedConnectionCredentials(account).calendarUsername != calendarLogin
        || account.defaultNewEventCalendarAccountEmail == "@morga.local"
    ) return null
    // Fields the link does not hold are filled with empty strings and zeros.
    return InvitationOccurrenceAssignment(
        resourceUrl, targetUid, "", 0L, 0L, "", targetOrganizer, rememberedSeries = this,
    )
}
