package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.newCalendarRecordId

/**
 * Keeps settings sections as closed by default without letting every nested tree stay open. Selecting
 * one clears descendant memory, so reopening a parent always begins at its top level.
 */
class SettingsDisclosureGroup {
    /**
     * Makes header keys unique, so nested groups with equal section names never collide.
     */
    private val identity = newCalendarRecordId()
    var openSection: String? by mutableStateOf(null)
        private set
    var children: SettingsDisclosureGroup? by mutableStateOf(null)
        private set

    internal fun headerKey(section: String): String = "settings-header:$identity:$section"

    fun open(section: String?) {
        // Reopening the current section keeps its children.
        if (section == openSection) return
        // Each newly opened section starts with an empty nested group. Closing drops it.
        children = if (section != null) SettingsDisclosureGroup() else null
        openSection = section
    }

    fun toggle(section: String) {
        open(if (section == openSection) null else section)
    }
}
