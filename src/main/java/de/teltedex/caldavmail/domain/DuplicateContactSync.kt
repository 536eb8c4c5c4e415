/*
 * An IllegalStateException subtype that carries an existingBook string for callers to report.
 */
package de.teltedex.caldavmail.domain

class DuplicateContactSync(val existingBook: String) : IllegalStateException()
