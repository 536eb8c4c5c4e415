/*
 * Holds one account as listed and updated through the cloud administration requests.
 */
package de.teltedex.caldavmail.domain

data class MorgaAdminAccount(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
    val plan: String,
    val verifiedActive: Boolean,
)
