/*
 * Carries a book selection and an optional set of contact ids to upgrade.
 */
package de.teltedex.caldavmail.ui

data class ContactUpgradeRequest(
    val selection: BookSelection,
    val contactIds: Set<String>? = null,
)
