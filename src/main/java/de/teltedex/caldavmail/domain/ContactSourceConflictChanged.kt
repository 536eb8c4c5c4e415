/*
 * Thrown as an IllegalStateException whose message is a fixed key.
 */
package de.teltedex.caldavmail.domain

class ContactSourceConflictChanged : IllegalStateException("contacts.source_conflict_changed")
