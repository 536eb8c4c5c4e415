/*
 * Pairs a book selection with the contact source link assigned to it.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink

data class SourceAssignment(
    val target: BookSelection,
    val link: ContactSourceLink,
)
