package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink

/**
 * Pairs a contact source link with the book selection it targets.
 */
internal data class SourceAssignment(
    val target: BookSelection,
    val link: ContactSourceLink,
)
