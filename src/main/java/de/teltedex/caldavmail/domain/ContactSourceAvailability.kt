/*
 * Enumerates the four availability states of a contact source.
 */
package de.teltedex.caldavmail.domain

enum class ContactSourceAvailability {
    AVAILABLE,
    OTHER_DEVICE,
    PERMISSION_REQUIRED,
    UNAVAILABLE,
}
