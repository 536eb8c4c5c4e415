/*
 * Collects per-contact upgrade items; the plan applies only when some item needs writing and no
 * item reports problems.
 */
package de.teltedex.caldavmail.domain

data class ContactUpgradePlan(
    val items: List<ContactUpgradeItem>,
) {
    val canApply: Boolean
        get() = items.any { it.needsWrite } && items.all { it.preview.problems.isEmpty() }
}
