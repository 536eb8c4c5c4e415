/*
 * Packs every value the account settings list needs into an object that can serve as a
 * LazyListScope content lambda. Invoking it passes these values unchanged to
 * accountSettingsLazyContent, with the receiving list scope appended last.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft

import kotlinx.coroutines.CoroutineScope

/**
 * Each constructor value is passed on in declaration order, so reordering, adding or retyping a
 * field must be mirrored in the call inside invoke.
 */
class AccountSettingsListContent(
    val snapshot: MailEditorSnapshot,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val draft: AccountDraft,
    val scope: CoroutineScope,
    val observedState: State<*>,
    val callback: Function2<*, *, *>,
    val i18n: MorgaI18n,
    val flag: Boolean,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        accountSettingsLazyContent(
            snapshot,
            firstState,
            secondState,
            thirdState,
            fourthState,
            draft,
            scope,
            observedState,
            callback,
            i18n,
            flag,
            fifthState,
            sixthState,
            listScope,
        )
    }
}
