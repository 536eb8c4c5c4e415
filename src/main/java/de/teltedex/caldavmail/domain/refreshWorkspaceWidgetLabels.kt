package de.teltedex.caldavmail.domain

/**
 * Redraws every section's widgets after the language or the time zone changed, since their labels
 * and texts depend on both. Sections without a widget provider return at once.
 */
suspend fun refreshWorkspaceWidgetLabels() {
    AppSection.entries.forEach { section -> refreshWorkspaceWidget(section) }
}
