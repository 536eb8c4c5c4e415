package de.teltedex.caldavmail.protocol

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.nodes

/**
 * Shows a saved account's calendars (their eyes on), as the calendar settings do for a connection
 * added there: the month reads the shown calendars only.
 */
internal suspend fun showCalendars(account: AccountDraft) {
    val store = defaultPreferencesStore()
    val ids = account.calendarCollections.map { calendarSelectionId(account.accountKey(), it.url) }
    store.save(store.load().let { it.copy(selectedCalendarIds = it.selectedCalendarIds + ids) })
}

/** The first eye after the text [name] in the calendar settings (its button) if it is described as [description]. */
internal fun eye(name: String, description: String, i18n: MorgaI18n): SemanticsNode? {
    val all = nodes()
    val at = all.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }
    val eyes = listOf(i18n.text("settings.calendar_hide"), i18n.text("settings.calendar_show"))
    val eye = all.drop(at + 1).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it in eyes } }
        ?.takeIf { at >= 0 && description in it.config[SemanticsProperties.ContentDescription] } ?: return null
    return generateSequence(eye) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
}
