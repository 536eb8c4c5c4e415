package de.teltedex.caldavmail.domain

enum class ContactUpgradeVerification {
    LOCAL,
    SERVER,
    PENDING,
    NORMALIZED_TO_V3,
    ;

    /** The text key the upgrade result shows for a contact in this state. */
    val messageKey: String get() = "contacts.upgrade_" + name.lowercase()
}
