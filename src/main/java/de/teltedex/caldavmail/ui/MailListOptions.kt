package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Search and list-option state of the mail list.
 */
class MailListOptions {
    /** Whether only messages with attachments are listed. */
    var attachmentsOnly by mutableStateOf(false)
    /** Current list sort. */
    var sort by mutableStateOf(DesktopMailSort())
    /** Active account search, or null when none. */
    var accountSearch: MailAccountSearchRequest? by mutableStateOf(null)
}
