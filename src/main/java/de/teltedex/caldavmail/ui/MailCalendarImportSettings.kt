/*
 * Describes import choices: offered accounts and calendar options, an optional preselected id,
 * allowed source ids, and selection and CalDAV flags.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft

internal data class MailCalendarImportSettings(
    val accounts: List<AccountDraft>,
    val calendars: List<AccountCalendarOption>,
    val initialCalendarId: String?,
    val allowSelection: Boolean,
    val allowedSourceIds: Set<String>?,
    val allowCalDavImport: Boolean
)
