/*
 * Defines the calendar-mail operations a gateway must supply: parsing a sender's raw message into
 * a signal, paging through a mail folder by cursor, applying a signal to an event, and finding or
 * removing events. The cancellation lookups return an empty list by default, while confirmed and
 * remembered removal throw unless a gateway overrides them.
 */
package de.teltedex.caldavmail.domain

interface CalendarMailGateway {
    fun parse(sender: String, raw: String?): CalendarMailSignal
    suspend fun scan(account: AccountDraft, folder: String, cursor: String?): CalendarMailPage
    suspend fun apply(
        account: AccountDraft,
        event: CalendarEvent,
        signal: CalendarMailSignal,
    )

    /**
     * The default ignores the from and to bounds and finds nothing.
     */
    suspend fun cancellationCandidates(
        account: AccountDraft,
        calendar: CalendarCollection,
        from: Long,
        to: Long,
    ): List<CalendarEvent> = emptyList()

    /**
     * A recurrence id and its time zone may be null alongside the uid.
     */
    suspend fun find(
        account: AccountDraft,
        calendar: CalendarCollection,
        uid: String,
        recurrenceId: String?,
        recurrenceTimeZone: String?,
    ): List<CalendarEvent>

    suspend fun standaloneCancellationCandidates(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
    ): List<CalendarEvent> = emptyList()

    /** Only resource-bound gateways support this; the default throws. */
    suspend fun removeConfirmed(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    ): Unit = error("Confirmed cancellation requires a resource-bound gateway")

    /** Only resource-bound gateways support this; the default throws. */
    suspend fun removeRemembered(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    ): Unit = error("Remembered cancellation requires a resource-bound gateway")

    /**
     * Has no default, so every implementation must provide plain removal.
     */
    suspend fun remove(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    )
}
