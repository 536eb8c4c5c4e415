/*
 * Icon identifiers the UI can request, as plain constants with no attached data or behavior.
 */
package de.teltedex.caldavmail.ui

enum class MorgaIcon {
    FOLDER,
    MOVE_TO_FOLDER,
    COPY_TO_FOLDER,
    DELETE,
    MAIL,
    CALENDAR,
    NOTES_TASKS,
    SETTINGS,
    SELECT,
    FILTER,
    SEARCH,
    CLOSE,
    SHARE,
    ATTACHMENT,
    PHONE,
    MAP_PIN,
    REFRESH,
}
