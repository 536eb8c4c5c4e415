/*
 * Enumerates the four mobile actions that have their own artwork.
 */
package de.teltedex.caldavmail.ui

enum class MobileActionArtwork { OPEN_SWITCHER, COMPOSE_MAIL, SETTINGS, FILTER }
