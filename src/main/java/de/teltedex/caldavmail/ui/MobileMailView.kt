/*
 * Names the three views of the mobile mail screen: list, detail and compose.
 */
package de.teltedex.caldavmail.ui

internal enum class MobileMailView {
    LIST,
    DETAIL,
    COMPOSE,
}
