/*
 * Team calendar access roles, each paired with its lowercase wire string.
 */
package de.teltedex.caldavmail.domain

enum class TeamCalendarRole(val wire: String) {
    BUSY("busy"),
    DETAILS("details"),
    EDITOR("editor"),
}
