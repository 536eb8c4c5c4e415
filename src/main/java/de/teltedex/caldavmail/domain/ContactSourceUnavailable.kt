/*
 * Exception raised when the contact source cannot be reached, carrying a message key.
 */
package de.teltedex.caldavmail.domain

class ContactSourceUnavailable : IllegalStateException("contacts.source_unavailable")
