package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult

/**
 * One target's outcome: how many contacts arrived, and, only where there are any, how many stayed
 * behind untransferred and how many were copied but are still in the source.
 */
internal fun transferStatus(i18n: MorgaI18n, result: ContactTransferResult): String =
    listOfNotNull(
        i18n.text("contacts.transfer_completed", mapOf("count" to result.completed)),
        result.retained.takeIf { it > 0 }?.let { i18n.text("contacts.transfer_retained", mapOf("count" to it)) },
        (result.removalPending + result.copiedRemovalUnconfirmed).takeIf { it > 0 }
            ?.let { i18n.text("contacts.transfer_removal_pending", mapOf("count" to it)) },
    ).joinToString("\n")
