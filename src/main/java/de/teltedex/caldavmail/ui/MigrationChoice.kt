/*
 * Holds one migration pick: a contact source, a target book and an optional earlier assignment.
 */
package de.teltedex.caldavmail.ui

data class MigrationChoice(val source: ContactSourceChoice, val target: BookSelection, val previous: SourceAssignment?)
