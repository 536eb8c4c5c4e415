/*
 * Enumerates the nine outcomes that processing one source contact can have.
 */
package de.teltedex.caldavmail.domain

enum class SourceContactImport {
    IMPORTED,
    MATCHED,
    UPDATED,
    EXPORTED,
    CREATED,
    CREATION_UNCONFIRMED,
    UNCHANGED,
    CONFLICT,
    SKIPPED,
}
