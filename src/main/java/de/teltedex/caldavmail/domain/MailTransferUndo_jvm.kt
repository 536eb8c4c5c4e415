/*
 * Converts protocol-layer message action results into domain types, and converts transfer targets
 * in both directions so the domain and protocol layers can pass them to each other.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapMessageActionService
import de.teltedex.caldavmail.protocol.MessageActionResult as ProtocolMessageActionResult

/**
 * Private helper shared by both result conversions below; reads the three accessors.
 */
private fun ProtocolMessageActionResult.TransferTarget.toMailTransferTarget(): MailTransferTarget =
    MailTransferTarget(mailboxId(), uidValidity(), uid())

/**
 * Reverse direction, building the protocol target from the domain fields.
 */
fun MailTransferTarget.toProtocolTarget(): ProtocolMessageActionResult.TransferTarget =
    ProtocolMessageActionResult.TransferTarget(mailboxId, uidValidity, uid)

/**
 * A missing transfer target stays null through the safe call.
 */
fun ProtocolMessageActionResult.toMessageActionResult(): MessageActionResult =
    MessageActionResult(
        isRemoved, isRead,
        transferTarget?.toMailTransferTarget(),
    )

/**
 * Counts and failure fields are copied in order; map keys are kept and only each value is
 * converted.
 */
fun ImapMessageActionService.BatchResult.toMailBatchResult(): MailBatchResult =
    MailBatchResult(
        succeeded(),
        failed(),
        lastFailure(),
        uncertain(),
        transferTargets().mapValues { it.value.toMailTransferTarget() },
    )
