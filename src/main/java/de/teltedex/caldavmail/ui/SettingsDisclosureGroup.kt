package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyListScope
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

/**
 * The lazy-list form: the group keeps one section open at a time, and the content's items follow
 * the header only while its section is the open one.
 */
fun LazyListScope.settingsDisclosure(
    section: String,
    sections: SettingsDisclosureGroup,
    content: LazyListScope.() -> Unit,
) {
    item(key = sections.headerKey(section)) {
        SettingsDisclosureHeader(tr(section), sections.openSection == section) { sections.toggle(section) }
    }
    if (sections.openSection == section) content()
}
