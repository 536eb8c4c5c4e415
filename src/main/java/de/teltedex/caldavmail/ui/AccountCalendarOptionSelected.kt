package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey

/**
 * Makes [option] the calendar that [draft]'s new events and invitations go to (the account's
 * linked calendar). The holders come as AccountCalendarOptionSelection keeps them: the open
 * choice menu, which closes, then the form's invitation calendar URL and its new-event calendar
 * account, which take the choice so a later test-and-save of the form keeps it. The choice is
 * stored at once through [onAccountSettingsUpdate], on the stored account.
 */
@Suppress("UNCHECKED_CAST")
internal fun accountCalendarOptionSelected(
    option: AccountCalendarOption,
    menuOpen: MutableState<*>,
    invitationCalendarUrl: MutableState<*>,
    newEventCalendarAccount: MutableState<*>,
    draft: AccountDraft,
    onAccountSettingsUpdate: Function2<*, *, *>,
) {
    (menuOpen as MutableState<Boolean>).value = false
    (invitationCalendarUrl as MutableState<String>).value = option.calendar.url
    (newEventCalendarAccount as MutableState<String>).value = option.accountEmail
    (onAccountSettingsUpdate as (String, (AccountDraft) -> AccountDraft) -> Unit)(draft.accountKey()) { stored ->
        stored.copy(
            defaultNewEventCalendarAccountEmail = option.accountEmail,
            defaultNewEventCalendarUrl = option.calendar.url,
            defaultInvitationCalendarUrl = option.calendar.url,
        )
    }
}
