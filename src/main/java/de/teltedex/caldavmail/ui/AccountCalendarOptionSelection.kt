/*
 * Wraps one calendar option with the three states, the draft and the callback, so that a
 * no-argument click handler can pass them all on to accountCalendarOptionSelected.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft

class AccountCalendarOptionSelection(
    val option: AccountCalendarOption,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val draft: AccountDraft,
    val callback: Function2<*, *, *>,
) : () -> Unit {

    override fun invoke() {
        accountCalendarOptionSelected(option, firstState, secondState, thirdState, draft, callback)
    }
}
