/*
 * Holds a display name and email address offered as a contact suggestion.
 */
package de.teltedex.caldavmail.domain

data class ContactSuggestion(val displayName: String, val emailAddress: String)
