/*
 * Pairs an account plan string with a list of MorgaDavCredential values.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavAccess(
    val accountPlan: String,
    val credentials: List<MorgaDavCredential>
)
