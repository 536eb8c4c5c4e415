/*
 * Holds the plan, role and user id of one cloud account membership.
 */
package de.teltedex.caldavmail.domain

data class MorgaAccountMembership(
    val plan: String = "free",
    val role: String = "",
    val userId: String = "",
) {
    /**
     * Only the exact role strings admin or manager pass, so the default empty role fails.
     */
    internal val canOpenAdministration: Boolean
        get() = role == "admin" || role == "manager"
}
