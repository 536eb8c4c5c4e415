/*
 * Which neighbour to prefer when choosing the mail to select after deletion.
 */
package de.teltedex.caldavmail.ui

enum class DesktopMailDeleteDirection {
    NEXT,
    PREVIOUS
}
