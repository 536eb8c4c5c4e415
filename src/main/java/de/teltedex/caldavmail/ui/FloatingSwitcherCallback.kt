package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

/**
 * Shows or hides the floating switcher and closes the menu the choice was made in; the visibility
 * state is the one rememberMobileSwitcherVisibility saves.
 */
internal fun floatingSwitcherCallback(
    floatingSwitcherVisibleState: MutableState<Boolean?>,
    featureMenuExpandedState: MutableState<Boolean>,
): (Boolean) -> Unit = { visible ->
    floatingSwitcherVisibleState.value = visible
    featureMenuExpandedState.value = false
}
