/*
 * Reports an upgrade run: saved entries, per-key verification states, failure messages, and
 * whether the backup was cancelled.
 */
package de.teltedex.caldavmail.domain

data class ContactUpgradeResult(
    val saved: List<String>,
    val verified: Map<String, ContactUpgradeVerification>,
    val failures: Map<String, String>,
    val backupCancelled: Boolean = false,
)
