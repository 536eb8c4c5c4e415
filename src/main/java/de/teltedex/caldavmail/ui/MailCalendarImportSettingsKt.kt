/*
 * Branches on the account's default new-event calendar account key: "@morga.local" yields only a
 * preselected calendar file source id with no accounts or options, and any other value yields
 * CalDAV calendar options whose ids come from calendarSelectionId.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.InvitationCalendarMode
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.accountLabel
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.writableInvitationCalendars

/**
 * Computes the calendar choices for importing a calendar from a mail. Local accounts
 * import into a calendar file source; other accounts offer their writable invitation
 * calendars. A chooser is allowed only when the account asks every time.
 */
internal fun mailCalendarImportSettings(account: AccountDraft): MailCalendarImportSettings {
    // askEveryTime clears initialCalendarId and turns on allowSelection in both branches.
    val askEveryTime = account.invitationCalendarMode == InvitationCalendarMode.ASK_EVERY_TIME
    if (account.defaultNewEventCalendarAccountEmail == "@morga.local") {
        // The new-event URL wins; the invitation URL is used only when the new-event URL is blank.
        val configured = account.defaultNewEventCalendarUrl
            .takeIf(String::isNotBlank)
            ?: account.defaultInvitationCalendarUrl
        val target = configured
            .takeIf { it.isNotBlank() && it != "morga://local" }
            ?: defaultCalendarFileSourceId
        return MailCalendarImportSettings(
            accounts = emptyList(),
            calendars = emptyList(),
            initialCalendarId = target.takeUnless { askEveryTime },
            allowSelection = askEveryTime,
            allowedSourceIds = null,
            allowCalDavImport = false
        )
    }
    val selected = account.defaultInvitationCalendarUrl.ifBlank { account.calendarUrl }
    val calendars = writableInvitationCalendars(account)
    // With no writable invitation calendars, an account with no collections but a non-blank
    // calendarUrl gets one collection labelled by accountLabel; otherwise there are no options.
    val sourceCalendars = calendars.ifEmpty {
        if (account.calendarCollections.isEmpty() && account.calendarUrl.isNotBlank()) {
            listOf(CalendarCollection(account.calendarUrl, accountLabel(account)))
        } else {
            emptyList()
        }
    }
    // Option ids use the new-event account key unless it is blank or "@device.local", while
    // accountEmail always uses accountKey(account).
    val targetAccountKey = account.defaultNewEventCalendarAccountEmail
        .takeIf { it.isNotBlank() && it != "@device.local" }
        ?: accountKey(account)
    val options = sourceCalendars.map { calendar ->
        AccountCalendarOption(
            accountEmail = accountKey(account),
            calendar = calendar,
            explicitId = calendarSelectionId(targetAccountKey, calendar.url)
        )
    }
    return MailCalendarImportSettings(
        accounts = listOf(account),
        calendars = options,
        initialCalendarId = options.firstOrNull { it.calendar.url == selected }
            ?.id.takeUnless { askEveryTime },
        allowSelection = askEveryTime,
        allowedSourceIds = options.mapTo(HashSet(), AccountCalendarOption::id),
        allowCalDavImport = true
    )
}
