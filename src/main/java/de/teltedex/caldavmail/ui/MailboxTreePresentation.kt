/*
 * Pairs the mailbox tree rows to show with a toggle callback that takes a String.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow

class MailboxTreePresentation(val rows: List<MailboxTreeRow>, val toggle: (String) -> Unit)
