package de.teltedex.caldavmail.domain

/**
 * The app's top-level sections. TASKS is the notes and tasks section; MAIL_SETTINGS is the account
 * and mail settings screen, grouped with SETTINGS where the chrome treats both alike.
 */
enum class AppSection {
    MAIL,
    CALENDAR,
    CONTACTS,
    TASKS,
    SETTINGS,
    MAIL_SETTINGS,
}

/**
 * The intent action that opens a section. Widgets and notifications put it on their launch intent,
 * so MainActivity can map it back with workspaceFromWidgetAction.
 */
fun workspaceOpenAction(section: AppSection): String =
    "$MorgaAndroidApplicationId.OPEN_${section.name}"

/**
 * Null for any action that is not one of workspaceOpenAction's, so a plain launch opens nothing.
 */
fun workspaceFromWidgetAction(action: String?): AppSection? =
    AppSection.entries.firstOrNull { workspaceOpenAction(it) == action }

/**
 * A widget is labelled with its section's navigation title, so one key serves both.
 */
fun workspaceWidgetLabelKey(section: AppSection): String = when (section) {
    AppSection.MAIL -> "nav.mail"
    AppSection.CALENDAR -> "nav.calendar"
    AppSection.CONTACTS -> "nav.contacts"
    AppSection.TASKS -> "nav.notes"
    AppSection.SETTINGS -> "menu.settings"
    AppSection.MAIL_SETTINGS -> "nav.mail_settings"
}

