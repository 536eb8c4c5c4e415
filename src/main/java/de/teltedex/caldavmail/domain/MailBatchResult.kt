/*
 * Reports a batch outcome as succeeded, failed and uncertain id sets, plus the last exception and
 * any transfer targets.
 */
package de.teltedex.caldavmail.domain

data class MailBatchResult(
    val succeeded: Set<String>,
    val failed: Set<String>,
    val lastFailure: Exception?,
    val uncertain: Set<String> = emptySet(),
    val transferTargets: Map<String, MailTransferTarget> = emptyMap(),
)
