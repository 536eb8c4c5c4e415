/*
 * Draws the mobile workspace menu for a fixed section. It turns the shared switcher-visibility and
 * menu-expanded states, plus the focus manager and keyboard, into remembered callbacks for
 * MobileWorkspaceMenu.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController

import de.teltedex.caldavmail.domain.AppSection

internal class WorkspaceMenuContent(
    private val section: AppSection,
    private val floatingSwitcherVisibleState: MutableState<Boolean?>,
    private val featureMenuExpandedState: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onSectionChange: (AppSection) -> Unit
) {
    @Composable
    operator fun invoke(color: Color) {
        // An unset visibility counts as visible.
        val floatingSwitcherVisible = floatingSwitcherVisibleState.value ?: true
        // The lambda is kept until a different state object is passed in. The inner callback from
        // floatingSwitcherCallback is built anew on each visibility change.
        val onFloatingSwitcherVisibilityChange: (Boolean) -> Unit = remember(
            floatingSwitcherVisibleState,
            featureMenuExpandedState
        ) {
            { visible -> floatingSwitcherCallback(floatingSwitcherVisibleState, featureMenuExpandedState)(visible) }
        }
        // Section selection goes through sectionChangeCallback with the focus manager and
        // keyboard. It is remembered until any of those three inputs changes.
        val selectSection: (AppSection) -> Unit = remember(focusManager, keyboard, onSectionChange) {
            { nextSection -> sectionChangeCallback(focusManager, keyboard, onSectionChange)(nextSection) }
        }
        MobileWorkspaceMenu(section, color, floatingSwitcherVisible, onFloatingSwitcherVisibilityChange, selectSection)
    }
}
