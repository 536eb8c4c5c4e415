/*
 * Holds a recovery status with optional fingerprint and receipts; teamReceipt and epochClosed may
 * be left out.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavRecoveryStatus(
    val status: String,
    val fingerprint: String?,
    val receipt: MorgaDavOperationReceipt?,
    val teamReceipt: MorgaDavTeamReceipt? = null,
    val epochClosed: Boolean = false,
)
