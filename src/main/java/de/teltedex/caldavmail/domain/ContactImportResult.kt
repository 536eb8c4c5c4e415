package de.teltedex.caldavmail.domain

/** Result of a contact import: [imported] cards were added, [duplicates] were skipped and
 *  [uidConflicts] counts cards whose UID clashed with an existing one. */
data class ContactImportResult(
    val imported: Int,
    val duplicates: Int,
    val uidConflicts: Int,
)
