/*
 * Swipe outcome, chosen from exactly two constants: deleting or toggling read.
 */
package de.teltedex.caldavmail.domain

enum class MailSwipeAction { DELETE, TOGGLE_READ }
